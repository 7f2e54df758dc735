/*
 * Robolectric shadow that makes SdkSandboxActivityAuthority.isSdkSandboxActivityIntent always
 * return false, so every intent takes the ordinary activity launch path. It is registered by class
 * name because that class is not in the public SDK.
 */
package com.lorvivex.dorneto.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No intent is an SDK sandbox one here (SDK 35's launch code otherwise needs a system context). */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
