package com.lorvivex.dorneto.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabActivity fake so that the framework's own code runs. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityParent {
}
