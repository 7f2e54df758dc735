package com.lorvivex.dorneto.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ActivityGroup fake so that the tabs' activities really start. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealActivityParent {
}
