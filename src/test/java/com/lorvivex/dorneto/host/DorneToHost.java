/*
 * Drives the app under Robolectric from the tests. It sets what Android services report: the last
 * GPS fix, the active network and the granted permissions. It also resets statics that survive
 * between tests in one JVM, starts the launcher activity, moves time forward and renders the
 * screen as text or as a PNG. prepareDevice must run before start, as startLocated does, because
 * it stops the timers of the activity that lastTab holds and then clears shared state. run and
 * runUntil sleep real time as well as idling the main looper, so Timers and threads make progress
 * too; advance and idle move only the looper.
 */
package com.lorvivex.dorneto.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvivex.dorneto.DorneToTab;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Robolectric as the app's host: the device it runs on (position, network, permissions), the app's
 * start, the passing of time, and what the screen shows.
 */
public final class DorneToHost {
	private DorneToHost() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device's position as Android's LocationManager knows it; null clears it. */
	public static void setDeviceLocation(Double lat, Double lon) {
		// l stays null when lat is null, so the GPS fix is cleared. lon is unboxed only when lat
		// is non-null, so a non-null lat with a null lon throws NullPointerException.
		Location l = null;
		if (lat != null) {
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setTime(System.currentTimeMillis());
		}
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider gets a fix; the network and passive providers keep whatever they
		// had.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** "NONE", "PS" (mobile) or "WIFI": what Android's ConnectivityManager reports. */
	public static void setNetwork(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any other kind, such as "NONE", leaves both infos disconnected and no network active. A
		// null kind throws here.
		boolean wifi = kind.equals("WIFI"), ps = kind.equals("PS");
		NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo m = ShadowNetworkInfo.newInstance(ps ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				ps ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : ps ? m : null); // null also forgets every network
		// These two calls come after the active one because setting a null active network forgets
		// every network; in the other order, "NONE" would also drop these per-type infos.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
	}

	/**
	 * A device as the app expects it: a new process (Robolectric keeps class statics from test to
	 * test; a process would not), its manifest's permissions granted, a mobile network.
	 */
	public static void prepareDevice() {
		// Runs first so that the last test's Timers stop before the statics below are reset under
		// them.
		endPreviousProcess();
		try {
			// StubServer.clearRecords runs only after a successful start; a start failure stops
			// the test here with its cause attached.
			StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("the stub server needs port 80 of this machine", e);
		}
		StubServer.clearRecords();
		// The fields are reached by name through reflection, so renaming one of them in the app
		// makes this line throw.
		ReflectionHelpers.setStaticField(com.lorvivex.dorneto.DorneToApp.class, "mLoveBusMain", null);
		ReflectionHelpers.setStaticField(com.tencent.mapapi.map.LocationManager.class, "instance", null);
		// The downloads map is cleared in place rather than replaced because MKOfflineMap declares
		// it static final.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(com.baidu.mapapi.map.MKOfflineMap.class, "downloads")
				.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		setNetwork("PS");
	}

	/**
	 * The activity returned by the last start; endPreviousProcess reads it and sets it back to
	 * null.
	 */
	private static DorneToTab lastTab;

	/** Starts the launcher activity as Android does: created, started, resumed, shown. */
	public static DorneToTab start() {
		lastTab = Robolectric.buildActivity(DorneToTab.class).setup().get();
		return lastTab;
	}

	/** The app started at 天安门 with its nearby place chosen as the start. */
	public static DorneToTab startLocated() {
		// The order matters: the device is reset and a fix is set before the activity starts, so
		// the app finds the fix on its first look.
		prepareDevice();
		setDeviceLocation(39.9087, 116.3975);
		DorneToTab tab = start();
		// Moves only the main looper, so just handler posts delayed by up to 2000 ms run; for
		// example, LocationClient's replies, which are posted 500 ms later.
		advance(2000);
		// If no dialog matches, dialog returns null and this line fails. clickOnItem(0) picks the
		// first entry of the dialog's list.
		shadowOf(dialog("请选你的位置或附近最近点")).clickOnItem(0);
		return tab;
	}

	/** Stops the timers of the app the last test started, as the end of its process would. */
	private static void endPreviousProcess() {
		if (lastTab == null)
			return;
		// For each of the three tab tags, the activity's Timer fields are cancelled. Several kinds
		// of RuntimeException are swallowed: a missing activity or field, a null timer, and a
		// field that is not a Timer.
		for (String tag : new String[] { "搜索", "历史", "配置" }) {
			Activity a = lastTab.getLocalActivityManager().getActivity(tag);
			for (String field : new String[] { "mTimer", "m5SecTimer", "m30SecTimer" })
				try {
					((java.util.Timer) ReflectionHelpers.getField(a, field)).cancel();
				} catch (RuntimeException e) {
					// no such activity, timer or field
				}
		}
		// Clearing lastTab makes a second call do nothing until start runs again.
		lastTab = null;
	}

	/** Lets this much time pass, for the app's handlers and for its timers and threads alike. */
	public static void run(long millis) {
		// Steps in 100 ms slices, each a real sleep followed by the same virtual time on the
		// looper, so real-time Timers and looper messages stay in step. The total rounds up:
		// run(250) takes three slices, or 300 ms. Zero or a negative value takes no slice and only
		// idles.
		for (long t = 0; t < millis; t += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Runs whatever the last slice made due at the current clock time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets this much time pass on the main thread only (its handlers, not timers or threads). */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets time pass until the condition holds (the app's threads talk to the stub server). */
	public static void runUntil(java.util.function.BooleanSupplier condition) {
		// The condition is tested before any wait, so one that already holds costs no time. At
		// most 100 rounds of run(100) are made, about 10 s.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			run(100);
		// Tested once more, so a condition that becomes true during the last round still passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("still waiting after 10 s");
	}

	/**
	 * Clicks a button whose action ends the process (System.exit): the exit is stopped and told.
	 */
	public static boolean clickExpectingExit(View button) {
		// The previous manager, which may be null, is restored in finally, so the replacement
		// exists only during this click.
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission lets the app keep running normally, and it also lets the
			// finally block call setSecurityManager again.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Turns System.exit into an exception. Only an exit called on this thread, during
				// the click or the looper run after it, reaches the catch below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			button.performClick();
			idle();
			// false means the click and everything it queued on the looper finished without an
			// exit.
			return false;
		} catch (SecurityException exited) {
			return true;
		} finally {
			System.setSecurityManager(none);
		}
	}

	/** Runs what is due on the main thread now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on top, or null. */
	public static AlertDialog latestDialog() {
		// If the latest dialog is not an AlertDialog, or has been dismissed, this gives null; it
		// does not fall back to an earlier dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The showing dialog with this title, or whose message starts with it; null when none. */
	public static AlertDialog dialog(String title) {
		// Returns the first match in the order the dialogs were shown. String.valueOf turns a null
		// title or message into "null" instead of throwing. For example, a dialog whose message is
		// "abc def" is found by dialog("abc"), but by its title only on an exact match.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && (title.equals(String.valueOf(shadowOf((AlertDialog) d)
					.getTitle())) || String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(title)))
				return (AlertDialog) d;
		return null;
	}

	/**
	 * Builds a text snapshot: a title line of visible title-bar views and the configuration
	 * button's state, the tab labels, the current tab's activity views, every showing AlertDialog
	 * and the latest toast. All four title-bar ids must exist, or findViewById's null makes
	 * t.getVisibility throw.
	 */
	public static String describe(DorneToTab tab) {
		StringBuilder sb = new StringBuilder();
		sb.append("Title:");
		for (int id : new int[] { com.lorvivex.dorneto.R.id.apptitle, com.lorvivex.dorneto.R.id.city,
				com.lorvivex.dorneto.R.id.offline_ratio, com.lorvivex.dorneto.R.id.apk_ratio }) {
			TextView t = (TextView) tab.findViewById(id);
			if (t.getVisibility() == View.VISIBLE)
				sb.append(" [").append(t.getText()).append(t.isEnabled() ? "" : " (disabled)").append("]");
		}
		sb.append(" [configuration").append(tab.findViewById(com.lorvivex.dorneto.R.id.configuration).isEnabled()
				? "" : " (disabled)").append("]\n");
		TabWidget tabs = tab.getTabHost().getTabWidget();
		sb.append("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView t = (TextView) tabs.getChildTabViewAt(i).findViewById(com.lorvivex.dorneto.R.id.tabsText);
			// The current tab is prefixed with "*". With three tabs A, B and C and the second one
			// current, the line reads "Tabs: A *B C".
			sb.append(i == tab.getTabHost().getCurrentTab() ? " *" : " ").append(t.getText());
		}
		sb.append("\n");
		Activity current = tab.getCurrentActivity();
		if (current != null) {
			sb.append("Screen of ").append(current.getClass().getSimpleName()).append(":\n");
			describeViews(current.getWindow().getDecorView(), sb);
		}
		// Every dialog that is still showing is listed, not only the latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				describeDialog((AlertDialog) d, sb);
		// The latest toast ever shown is listed, even if it appeared long before this call.
		if (ShadowToast.getLatestToast() != null)
			sb.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		return sb.toString();
	}

	/**
	 * Walks the tree depth first. A view that is INVISIBLE or GONE is skipped together with all
	 * its children.
	 */
	private static void describeViews(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// The order of the checks matters. EditText and Button are both TextViews, so they are
		// tested before the clickable and plain TextView cases. The map is matched by its
		// class-name prefix after the ViewGroup branch, so it is listed only when it is not a
		// ViewGroup.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describeViews(((ViewGroup) v).getChildAt(i), sb);
		} else if (v instanceof ImageButton) {
			// A visible image button must have an id; with NO_ID, getResourceEntryName throws
			// Resources.NotFoundException.
			sb.append("  image button ").append(v.getResources().getResourceEntryName(v.getId()))
					.append(v.isEnabled() ? "" : " (disabled)").append("\n");
		} else if (v instanceof EditText) {
			EditText e = (EditText) v;
			sb.append("  field ").append(e.getHint()).append(": ").append(e.getText())
					.append(e.isEnabled() ? "" : " (disabled)").append("\n");
		} else if (v instanceof Button || v instanceof TextView && v.isClickable()) {
			TextView b = (TextView) v;
			sb.append("  button ").append(b.getText()).append(b.isEnabled() ? "" : " (disabled)").append("\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("  text ").append(((TextView) v).getText()).append("\n");
		} else if (v.getClass().getName().startsWith("com.baidu.mapapi.map.MapView")) {
			sb.append("  map\n");
		}
	}

	private static void describeDialog(AlertDialog d, StringBuilder sb) {
		ShadowAlertDialog s = shadowOf(d);
		// A missing title prints as "null".
		sb.append("Dialog: ").append(s.getTitle()).append("\n");
		CharSequence message = s.getMessage();
		// A message longer than 300 characters is cut: a 450-character message prints as its first
		// 300 characters followed by "…".
		if (message != null && message.length() > 0)
			sb.append("  ").append(message.length() > 300 ? message.subSequence(0, 300) + "…" : message)
					.append("\n");
		// List entries print through their adapter items' toString. A custom view is then
		// described with the same rules as a screen.
		if (d.getListView() != null && d.getListView().getAdapter() != null)
			for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
				sb.append("  - ").append(d.getListView().getAdapter().getItem(i)).append("\n");
		if (s.getView() != null)
			describeViews(s.getView(), sb);
		// Only visible buttons are listed, in the order positive, neutral, negative.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
				AlertDialog.BUTTON_NEGATIVE }) {
			Button b = d.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE)
				sb.append("  [").append(b.getText()).append("]\n");
		}
	}

	/** Draws the window into a PNG (under GraphicsMode NATIVE for real text). */
	public static void png(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		// Each dimension falls back on its own when the decor view has not been laid out, so a
		// width of 0 alone gives 480 wide at the laid-out height.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		// An exact measure and a layout at that size are needed before draw, or a view that was
		// never laid out would draw nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
