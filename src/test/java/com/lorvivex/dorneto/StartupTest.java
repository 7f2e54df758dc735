/*
 * Checks what happens from launch onward: the progress dialog while locating, the located city in
 * the title, nearby places offered as starts, and the fallbacks when the device position, a
 * locating path or the network fails. Every test first prepares the device and places it at 天安门,
 * and tests that need another position or no network change that before start. DorneToHost.advance
 * moves the scheduler by the given milliseconds so locating answers arrive, and idle runs queued
 * work after clicks and broadcasts. The city chooser, the ratio broadcasts to the title bar and
 * the network-error dialogs are checked on the same started tab.
 */
package com.lorvivex.dorneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivex.dorneto.host.DorneToHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Start-up: locating, the city, the title, the network. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Message of the dialog shown when no city could be located; tests find that dialog by this
	 * text.
	 */
	static final String CANNOT_LOCATE = "无法自动定位您的城市，请自助选择!打开WiFi定位更快！";
	/**
	 * Title of the nearby-places list offered as start points.
	 */
	static final String NEARBY = "请选你的位置或附近最近点";

	@Before
	public void device() {
		DorneToHost.prepareDevice();
		DorneToHost.setDeviceLocation(39.9087, 116.3975); // 天安门
	}

	/**
	 * Reads the city label in the tab activity's title bar.
	 */
	static String title(DorneToTab tab) {
		return ((TextView) tab.findViewById(R.id.city)).getText().toString();
	}

	static String text(DorneToMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Progress, then the located city in the title, the nearby places offered, inputs enabled. */
	@Test
	public void startupLocatesTheCityAndOffersNearbyPlaces() {
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		// Before the scheduler moves, the progress dialog is showing and the search inputs are
		// disabled. Two seconds later locating is done and they are enabled.
		assertTrue(main.mProgressDialog.isShowing());
		assertFalse(main.findViewById(R.id.pure_bus).isEnabled());

		DorneToHost.advance(2000);

		assertFalse(main.mProgressDialog.isShowing());
		assertEquals("<<北京>>", title(tab));
		assertTrue(tab.findViewById(R.id.city).isEnabled());
		assertTrue(tab.findViewById(R.id.configuration).isEnabled());
		assertTrue(main.findViewById(R.id.start).isEnabled());
		assertTrue(main.findViewById(R.id.pure_bus).isEnabled());
		// A first run, with no stored version, shows the help dialog.
		assertNotNull("first run shows the help", DorneToHost.dialog("谢谢使用\"我爱公交车！\""));
		AlertDialog nearby = DorneToHost.dialog(NEARBY);
		assertEquals("天安门", nearby.getListView().getAdapter().getItem(0));
		// Picking item 2 copies that place's name into the start field and sets a start point.
		shadowOf(nearby).clickOnItem(2);
		assertEquals(nearby.getListView().getAdapter().getItem(2), text(main, R.id.start));
		assertNotNull(main.mStartNode.pt);
	}

	/** The Tencent path alone: its reverse geocode names the city and the start. */
	@Test
	public void tencentPathNamesCityAndStart() {
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		DorneToApp.getInstance().setMainActivity(null); // Baidu's answers are dropped from here on

		// After three seconds only the Tencent reverse geocode has filled the title and start. On
		// this path no nearby-places list is offered.
		DorneToHost.advance(3000);

		assertEquals("<<北京>>", title(tab));
		assertEquals("天安门", text(main, R.id.start));
		assertNull(DorneToHost.dialog(NEARBY));
	}

	/** A stored older version shows the release notes instead of the help. */
	@Test
	public void olderVersionShowsReleaseNotes() {
		// Storing an older lastVersion and a nonzero success count before start makes the launch
		// show the release notes as the message of the same titled dialog.
		DorneToHost.app().getSharedPreferences("DorneTo", Context.MODE_PRIVATE).edit()
				.putString("lastVersion", "0.54").putString("succssTimes", "3").commit();
		DorneToTab tab = DorneToHost.start();

		AlertDialog notes = DorneToHost.dialog("谢谢使用\"我爱公交车！\"");
		assertEquals(DorneToMain.releaseNote, shadowOf(notes).getMessage().toString());
	}

	/** With no device position, the 30-second timer opens the city chooser. */
	@Test
	public void noPositionTimesOutIntoCityChooser() {
		DorneToHost.setDeviceLocation(null, null);
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		// Five seconds without a position shows nothing yet. The 30-second task is then run
		// directly rather than advancing the clock that far.
		DorneToHost.advance(5000);
		assertNull(DorneToHost.dialog(CANNOT_LOCATE));

		main.mStartup30SecTimerTask.run();
		DorneToHost.idle();

		assertNotNull(DorneToHost.dialog(CANNOT_LOCATE));
		assertTrue(main.findViewById(R.id.start).isEnabled());

		PackageInfo wechat = new PackageInfo(); // the app is shared before any location fix
		wechat.packageName = "com.tencent.mm";
		shadowOf(main.getPackageManager()).installPackage(wechat);
		main.onOptionsItemSelected(new RoboMenuItem(2));
		View sns = shadowOf(DorneToHost.dialog("求分享!")).getView();
		sns.findViewById(R.id.shareapp2weibo_btn).performClick();
		sns.findViewById(R.id.shareapp2weixin_btn).performClick();
		// Each poll takes the next started activity, Weibo first and then WeChat, in click order.
		// Without a fix, neither carries a destination latitude.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getStringExtra("com.weibo.android.dst.point.lat"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getStringExtra("com.weixin.android.dst.point.lat"));
	}

	/** A position with no city of the data round it fails both paths: the chooser opens. */
	@Test
	public void bothPathsFailingOpenCityChooser() {
		DorneToHost.setDeviceLocation(39.60, 116.00);
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();

		DorneToHost.advance(3000);

		// Both failure flags are set, meaning both locating paths gave up, and the chooser prompt
		// opens.
		assertTrue(main.mBaiduLocationFailed);
		assertTrue(main.mSosoLocationFailed);
		assertNotNull(DorneToHost.dialog(CANNOT_LOCATE));
	}

	/** A position in the city but with no place near it falls back to the address. */
	@Test
	public void noNearbyPlaceFallsBackToAddress() {
		// Here the city is found but no place is near. The start takes the address text, a toast
		// advises entering the start by hand, and no nearby list appears.
		DorneToHost.setDeviceLocation(39.85, 116.50);
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();

		DorneToHost.advance(3000);

		assertEquals("<<北京>>", title(tab));
		assertEquals("北京市", text(main, R.id.start));
		assertTrue(ShadowToast.showedToast("起点信息貌似不准确，建议手工输入或者在地图上点选。"));
		assertNull(DorneToHost.dialog(NEARBY));
	}

	/** The title's city opens the chooser; OK sets the city and clears start and end. */
	@Test
	public void titleCityOpensChooserWhichSetsTheCity() {
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		DorneToHost.advance(2000);
		((TextView) main.findViewById(R.id.end)).setText("王府井");

		// Tapping the title city opens the chooser; the spinners are read off the dialog held in
		// mChooseCityDlg.
		tab.findViewById(R.id.city).performClick();
		DorneToHost.idle();
		AlertDialog chooser = DorneToHost.dialog("请选择你需要的城市");
		Spinner provinces = (Spinner) main.mChooseCityDlg.findViewById(R.id.choose_provinces);
		Spinner cities = (Spinner) main.mChooseCityDlg.findViewById(R.id.choose_cities);
		// Selecting a province refills the city spinner, so idle runs before its first item is
		// read.
		provinces.setSelection(indexOf(provinces, "广东"));
		DorneToHost.idle();
		assertEquals("广州", cities.getAdapter().getItem(0));
		cities.setSelection(0);
		DorneToHost.idle();
		// Confirming changes the title and mSearchingCity and clears both fields and the start
		// point, including the end typed beforehand.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();

		assertEquals("<<广州>>", title(tab));
		assertEquals("广州", main.mSearchingCity);
		assertEquals("", text(main, R.id.start));
		assertEquals("", text(main, R.id.end));
		assertNull(main.mStartNode.pt);
	}

	/** Changing the province refills the cities and resets the chosen city. */
	@Test
	public void provinceChangeResetsTheCity() {
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		DorneToHost.advance(2000);
		tab.findViewById(R.id.configuration).performClick();
		DorneToHost.idle();
		Spinner provinces = (Spinner) main.mChooseCityDlg.findViewById(R.id.choose_provinces);
		Spinner cities = (Spinner) main.mChooseCityDlg.findViewById(R.id.choose_cities);
		provinces.setSelection(indexOf(provinces, "河北"));
		DorneToHost.idle();
		cities.setSelection(2);
		DorneToHost.idle();
		// The chosen city index is kept in mCitySelectionID. A province change sets it back to 0
		// along with the new province's cities.
		assertEquals(2, main.mCitySelectionID);

		provinces.setSelection(indexOf(provinces, "广东"));
		DorneToHost.idle();

		assertEquals(0, main.mCitySelectionID);
		assertEquals("广州", cities.getAdapter().getItem(0));
	}

	/**
	 * Linear search over the spinner adapter. It throws an AssertionError naming the item when the
	 * item is absent, so a missing entry fails the test with that name.
	 */
	static int indexOf(Spinner s, String item) {
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			if (item.equals(s.getAdapter().getItem(i)))
				return i;
		throw new AssertionError(item);
	}

	/** The title follows the ratio broadcasts. */
	@Test
	public void titleFollowsRatioBroadcasts() {
		DorneToTab tab = DorneToHost.start();
		TextView offline = (TextView) tab.findViewById(R.id.offline_ratio);
		TextView apk = (TextView) tab.findViewById(R.id.apk_ratio);

		// Ratios below 100 show as a down arrow with the percent. A value of 100 hides both
		// labels.
		broadcast("ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO", "ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO_CONTENTS", "40");
		broadcast("ILOVEBUSTAB.UPDATE.APK_RATIO", "ILOVEBUSTAB.UPDATE.APK_RATIO_CONTENTS", "7");
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertEquals("↓40%", offline.getText().toString());
		assertEquals("↓7%", apk.getText().toString());

		broadcast("ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO", "ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO_CONTENTS", "100");
		broadcast("ILOVEBUSTAB.UPDATE.APK_RATIO", "ILOVEBUSTAB.UPDATE.APK_RATIO_CONTENTS", "100");
		assertEquals(View.INVISIBLE, offline.getVisibility());
		assertEquals(View.INVISIBLE, apk.getVisibility());
	}

	/**
	 * Sends through the application and idles, so the registered receiver runs before the
	 * assertions.
	 */
	static void broadcast(String action, String key, String value) {
		DorneToHost.app().sendBroadcast(new Intent(action).putExtra(key, value));
		DorneToHost.idle();
	}

	/** No network at start: the dialog's first button leaves the history tab alone. */
	@Test
	public void noNetworkOffersHistoryOnly() {
		DorneToHost.setNetwork("NONE");
		DorneToTab tab = DorneToHost.start();
		AlertDialog none = DorneToHost.dialog("程序检查不到数据网络连接");
		assertEquals("退出", none.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		// The positive button leaves a single history tab current, hides the city and disables the
		// configuration button.
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();

		assertEquals(1, tab.getTabHost().getTabWidget().getTabCount());
		assertTrue(tab.getCurrentActivity() instanceof DorneToHistory);
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.city).getVisibility());
		assertFalse(tab.findViewById(R.id.configuration).isEnabled());
	}

	/** The map engine's network error during a search shows the exit dialog. */
	@Test
	public void networkErrorShowsExitDialog() {
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		DorneToHost.advance(2000);
		((TextView) main.findViewById(R.id.start)).setText("天安门");
		((TextView) main.findViewById(R.id.end)).setText("国贸");
		// The network is cut after locating, so start-up succeeds and only the search meets the
		// error. Its dialog offers history or exit.
		DorneToHost.setNetwork("NONE");

		main.findViewById(R.id.pure_bus).performClick();
		DorneToHost.idle();

		AlertDialog error = DorneToHost.dialog("连接服务器出错");
		assertEquals("查看历史", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("退出", error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}
}
