package com.lorvivex.dorneto.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost fake so that the framework's own TabHost runs. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
