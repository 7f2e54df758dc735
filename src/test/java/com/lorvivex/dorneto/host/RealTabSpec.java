package com.lorvivex.dorneto.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabSpec fake so that the framework's own TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
