/*
 * Activity shadow whose getParent reads the framework's mParent field from the real activity by
 * reflection, so a child started inside an ActivityGroup or a TabActivity reports its actual
 * parent. RealActivityGroup and RealTabActivity extend it.
 */
package com.lorvivex.dorneto.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The host's Activity: getParent is the real parent, so a tab's activity sits in its TabActivity. */
@Implements(Activity.class)
public class RealActivityParent extends ShadowActivity {
	@RealObject
	Activity real;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}
}
