/*
 * Runs the app against the stub server and checks what reaches it and how the app reacts. Before
 * each test the device is prepared and placed. The server then holds version 0.55, the version the
 * app reports, so no update is offered unless a test holds a newer one. Helpers start the app on a
 * given network, open the settings tab, click preferences and find recorded requests by path
 * suffix. Text parameters arrive as Base64 of GB2312 bytes and are decoded before comparison, and
 * DorneToHost.runUntil waits for network work whose timing is not fixed.
 */
package com.lorvivex.dorneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivex.dorneto.host.DorneToHost;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's servers: version check, reports, settings, register, log in, feedback, offline map. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	@Before
	public void device() throws Exception {
		DorneToHost.prepareDevice();
		DorneToHost.setDeviceLocation(39.9087, 116.3975);
		StubServer.hold("0.55", apk());
	}

	static byte[] apk() throws Exception {
		// The APK bytes come from the test resources, and downloaded file sizes are compared with
		// this length.
		return StubServer.class.getResourceAsStream("/stub-server/DorneTo.apk").readAllBytes();
	}

	/**
	 * Returns the first recorded request whose path ends with the suffix, or null when none was
	 * made; tests use the null to show a request never happened.
	 */
	static StubServer.Request request(String path) {
		for (StubServer.Request r : StubServer.requests())
			if (r.path.endsWith(path))
				return r;
		return null;
	}

	static String decoded(String base64) throws Exception {
		// City, end, comments and suggestion parameters arrive this way, while ASCII parameters
		// such as ver and nettype are compared raw.
		return new String(Base64.getDecoder().decode(base64), "GB2312");
	}

	DorneToMain located(String network) {
		DorneToHost.setNetwork(network);
		DorneToMain main = (DorneToMain) DorneToHost.start().getCurrentActivity();
		// Two seconds of app time let the start-up location and the first server calls happen.
		DorneToHost.advance(2000);
		return main;
	}

	/** An older app is offered the new version; the download shows its ratio; install follows. */
	@Test
	public void olderVersionDownloadsTheApk() throws Exception {
		// Holding 0.56 makes the server newer than the app's 0.55, so the check offers a download.
		StubServer.hold("0.56", apk());
		DorneToTab tab = DorneToHost.start();
		DorneToHost.advance(2000);
		// Waits until the newest dialog's positive button shows the download label, which means
		// the offer is on screen.
		DorneToHost.runUntil(() -> DorneToHost.dialog("") != null && DorneToHost.latestDialog() != null
				&& "下载".equals(DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		StubServer.Request check = request("/chkver.php");
		assertEquals("0.55", check.params.get("ver"));
		assertEquals("PS", check.params.get("nettype"));
		assertEquals("北京", decoded(check.params.get("city")));

		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		DorneToHost.runUntil(() -> DorneToHost.dialog("已经为你准备了新版本，请安装！！") != null);

		DorneToMain main = (DorneToMain) tab.getLocalActivityManager().getActivity("搜索");
		// At least 100 bytes must be counted as received, and one broadcast must carry ratio 50,
		// showing a midway progress reached the title.
		assertTrue(main.apkPkgRecved >= 100);
		boolean halfway = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			halfway |= "50".equals(i.getStringExtra("ILOVEBUSTAB.UPDATE.APK_RATIO_CONTENTS"));
		assertTrue("the title showed 50%", halfway);
		// Once the download completes, the title keeps the last text it showed but is made
		// invisible.
		assertEquals("↓99%", ((TextView) tab.findViewById(R.id.apk_ratio)).getText().toString());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.apk_ratio).getVisibility());
		assertEquals(apk().length,
				main.mApkFile.length());
		AlertDialog install = DorneToHost.dialog("已经为你准备了新版本，请安装！！");
		assertEquals("安装", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The click goes through clickExpectingExit, which must return true; the started intent
		// must then view the saved file as a package archive.
		assertTrue(DorneToHost.clickExpectingExit(install.getButton(AlertDialog.BUTTON_POSITIVE)));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(main.mApkFile.getPath(), view.getData().getPath());
	}

	/** On Wi-Fi the APK downloads at once, without asking; a package under 100 bytes too. */
	@Test
	public void olderVersionOnWifiDownloadsAtOnce() throws Exception {
		// A 50-byte package checks that a download under 100 bytes still completes.
		StubServer.hold("0.56", Arrays.copyOf(apk(), 50));
		DorneToMain main = located("WIFI");
		DorneToHost.runUntil(() -> DorneToHost.dialog("已经为你准备了新版本，请安装！！") != null);
		assertEquals("WIFI", request("/chkver.php").params.get("nettype"));
		assertEquals(50, main.mApkFile.length());
	}

	/** The version is checked at most once an hour. */
	@Test
	public void versionCheckedAtMostHourly() throws Exception {
		// lastOnlineTimeString holds milliseconds as text. 600000 ms is 10 minutes ago, under the
		// hour, so no check is sent even after an extra second.
		DorneToHost.app().getSharedPreferences("DorneTo", Context.MODE_PRIVATE).edit()
				.putString("lastOnlineTimeString", "" + (System.currentTimeMillis() - 600000)).commit();
		located("PS");
		DorneToHost.run(1000);
		assertEquals(null, request("/chkver.php"));

		// 3700000 ms is about 62 minutes ago, past the hour, so a check must follow.
		DorneToHost.app().getSharedPreferences("DorneTo", Context.MODE_PRIVATE).edit()
				.putString("lastOnlineTimeString", "" + (System.currentTimeMillis() - 3700000)).commit();
		located("PS");
		DorneToHost.runUntil(() -> request("/chkver.php") != null);
	}

	/** Comments and query results reach the server, readable. */
	@Test
	public void reportsReachTheServer() throws Exception {
		DorneToMain main = located("PS");
		PlanTripTest.search(main, "天安门", "国贸", R.id.less_time);
		DorneToHost.runUntil(() -> request("/reportQueryResult.php") != null);

		StubServer.Request result = request("/reportQueryResult.php");
		assertEquals("北京", decoded(result.params.get("city")));
		assertEquals("国贸", decoded(result.params.get("end")));
		// Less-time mode is reported as timefirst, and the result names the plan count, for
		// example plan_no_5 for five plans.
		assertEquals("timefirst", result.params.get("querymode"));
		assertEquals("plan_no_" + main.transitRouteResult.getNumPlan(), result.params.get("result"));
		// Every comments report must carry the version and the network type, and at least one must
		// be the first-run comment.
		boolean firstTime = false;
		for (StubServer.Request r : StubServer.requests())
			if (r.path.endsWith("/reportComments.php")) {
				firstTime |= decoded(r.params.get("comments")).equals("FirstTime");
				assertEquals("0.55", r.params.get("ver"));
				assertEquals("PS", r.params.get("nettype"));
			}
		assertTrue(firstTime);
	}

	DorneToPreferences settings() {
		DorneToTab tab = DorneToHost.start();
		// Tab index 2 is the settings tab, whose current activity is the preferences screen.
		tab.getTabHost().setCurrentTab(2);
		DorneToHost.idle();
		return (DorneToPreferences) tab.getCurrentActivity();
	}

	void click(DorneToPreferences p, String key) {
		// Calls the tree-click handler directly with the found preference, as a tap on that row
		// would.
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference(key));
		DorneToHost.idle();
	}

	/** Every setting shows; release notes, display mode and the personal-info box work. */
	@Test
	public void settingsScreen() {
		DorneToPreferences p = settings();
		for (String key : new String[] { "releasenotes", "display_model_in_mainview", "regigster", "login",
				"yesno_save_individual_info", "individual_name", "checkversionstartup", "checkofflinemap",
				"no_detail_in_ps" })
			assertNotNull(key, p.findPreference(key));

		click(p, "releasenotes");
		assertTrue(shadowOf(DorneToHost.latestDialog()).getMessage().toString().endsWith(DorneToMain.releaseNote));
		click(p, "display_model_in_mainview");
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 简略显示
		DorneToHost.idle();
		// Brief mode is stored as display_model 0.
		assertEquals(0, p.getSharedPreferences("DorneTo", Context.MODE_PRIVATE).getInt("display_model", -1));
		Preference name = p.findPreference("individual_name");
		// The name preference stays disabled until the save-info switch is clicked.
		assertFalse(name.isEnabled());
		click(p, "yesno_save_individual_info");
		assertTrue(name.isEnabled());
	}

	/** Registers 13800000000 through the app: the SMS code, then the register dialog. */
	static void register(DorneToPreferences p, String pwd, String confirm, boolean rightCode) {
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference("regigster"));
		p.mPhoneEdit.setText("13800000000");
		// The neutral button requests the SMS code, and the register dialog appears only after the
		// server has sent it.
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		DorneToHost.idle();
		DorneToHost.runUntil(() -> DorneToHost.dialog("欢迎注册！") != null);
		// The code is the last word of the newest SMS the stub recorded.
		String sms = StubServer.sms().get(StubServer.sms().size() - 1);
		String code = sms.substring(sms.lastIndexOf(' ') + 1);
		p.mPwdEdit.setText(pwd);
		p.mCfmPwdEdit.setText(confirm);
		// A wrong code is 000000, or 111111 when 000000 is the real code, so it always differs.
		p.mVerifyCodeEdit.setText(rightCode ? code : "000000".equals(code) ? "111111" : "000000");
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		DorneToHost.idle();
	}

	/** The SMS code registers the account; a wrong code does not. */
	@Test
	public void registerWithTheSmsCode() {
		DorneToPreferences p = settings();
		register(p, "secret1", "secret1", false);
		// The wrong-code attempt must fail before the same phone registers with the right code.
		DorneToHost.runUntil(() -> ShadowToast.showedToast("注册失败"));
		register(p, "secret1", "secret1", true);
		DorneToHost.runUntil(() -> ShadowToast.showedToast("注册成功，欢迎使用"));
		assertEquals("13800000000", request("/register.php").params.get("phone"));
	}

	/** A short password, a mismatch and an empty code reopen the dialog with the reason. */
	@Test
	public void registerChecks() {
		DorneToPreferences p = settings();
		// Each failing check reopens the dialog, so the newest dialog is edited and its neutral
		// button pressed again: a short password first, then a mismatch, then an empty code.
		register(p, "abc", "abc", true);
		assertNotNull(DorneToHost.dialog("请重新注册，密码长度不够"));
		p.mPwdEdit.setText("secret1");
		p.mCfmPwdEdit.setText("secret2");
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		DorneToHost.idle();
		assertNotNull(DorneToHost.dialog("密码与确认密码不匹配，请重新输入"));
		p.mCfmPwdEdit.setText("secret1");
		p.mVerifyCodeEdit.setText("");
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		DorneToHost.idle();
		assertNotNull(DorneToHost.dialog("验证码不准确，请重新输入"));
	}

	void logIn(DorneToPreferences p, String pwd, boolean rightCode) {
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference("login"));
		AlertDialog dialog = DorneToHost.latestDialog();
		p.mPhoneEdit.setText("13800000000");
		p.mPwdEdit.setText(pwd);
		// mLoginVerifyCode is the code the login dialog shows; appending 9 makes it wrong.
		p.mVerifyCodeEdit.setText(rightCode ? p.mLoginVerifyCode : p.mLoginVerifyCode + "9");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 登陆
		DorneToHost.idle();
	}

	/** The server accepts a registered phone and password, and refuses another password. */
	@Test
	public void logInAfterRegistering() {
		DorneToPreferences p = settings();
		register(p, "secret9", "secret9", true);
		DorneToHost.runUntil(() -> ShadowToast.showedToast("注册成功，欢迎使用"));
		// With a registered phone, a different password is refused and the registered one
		// accepted.
		logIn(p, "secret8", true);
		DorneToHost.runUntil(() -> ShadowToast.showedToast("登陆失败，手机号或密码不正确"));
		logIn(p, "secret9", true);
		DorneToHost.runUntil(() -> ShadowToast.showedToast("登陆成功，欢迎使用"));
	}

	/** With the register service unreachable, the wait ends in the failure toasts. */
	@Test
	public void unreachableRegisterServiceFails() {
		DorneToPreferences p = settings();
		// With the server stopped, both the SMS request and the login must fail, and the progress
		// dialog must be closed afterwards.
		StubServer.stop();
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference("regigster"));
		p.mPhoneEdit.setText("13800000000");
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		DorneToHost.runUntil(() -> ShadowToast.showedToast("获取短信验证码失败"));

		logIn(p, "secret9", true);
		DorneToHost.runUntil(() -> ShadowToast.showedToast("登陆失败，手机号或密码不正确"));
		assertFalse(p.mProgressDialog.isShowing());
	}

	/** A short password or a wrong code reopens the dialog with the reason. */
	@Test
	public void logInChecks() {
		DorneToPreferences p = settings();
		logIn(p, "abc", true);
		assertNotNull(DorneToHost.dialog("密码长度不够"));
		logIn(p, "secret9", false);
		assertNotNull(DorneToHost.dialog("验证码不准确，请重新输入"));
		// Both failures are caught before sending, so no login request reaches the server.
		assertEquals(null, request("/login.php"));
	}

	/** The settings tab's 意见反馈 row opens the feedback screen; a suggestion reaches the server. */
	@Test
	public void feedbackFromTheSettingsTab() throws Exception {
		ListView rows = settings().getListView();
		// Scans the settings list for the row titled with the feedback label and clicks it as a
		// user would.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i) instanceof Preference
					&& "意见反馈".equals(((Preference) rows.getItemAtPosition(i)).getTitle()))
				rows.performItemClick(null, i, i);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(riseSuggestionActivity.class.getName(), opened.getComponent().getClassName());
		// Robolectric only records the started intent, so the feedback activity is built from that
		// intent here.
		riseSuggestionActivity f = Robolectric.buildActivity(riseSuggestionActivity.class, opened).setup().get();
		f.findViewById(R.id.rsbtnSend).performClick();
		// An empty suggestion only warns; a filled one is sent and the screen finishes.
		assertEquals("还没写建议呢，来吧", ShadowToast.getTextOfLatestToast());

		((EditText) f.findViewById(R.id.rsetEdit)).setText("希望增加夜班车");
		f.findViewById(R.id.rsbtnSend).performClick();
		DorneToHost.runUntil(f::isFinishing);

		StubServer.Request r = request("/riseSuggestion.php");
		assertEquals("希望增加夜班车", decoded(r.params.get("suggestion")));
		assertEquals("0.55", r.params.get("ver"));
	}

	/** On Wi-Fi the city's offline map is offered; its progress shows in the title; done. */
	@Test
	public void offlineMapDownloads() {
		DorneToHost.setNetwork("WIFI");
		DorneToTab tab = DorneToHost.start();
		DorneToMain main = (DorneToMain) tab.getCurrentActivity();
		DorneToHost.advance(2000);
		main.getHandler().sendEmptyMessage(10); // the 5-second start-up timer
		DorneToHost.idle();
		// On Wi-Fi the start-up check offers the current city's offline map.
		AlertDialog offer = DorneToHost.dialog("是否下载\"北京\"离线地图");
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		DorneToHost.advance(1000);
		// After one second the title shows 20% progress.
		assertEquals("↓20%", ((TextView) tab.findViewById(R.id.offline_ratio)).getText().toString());

		main.onOptionsItemSelected(new RoboMenuItem(4)); // 离线地图, while unfinished
		DorneToHost.idle();
		// While the download is unfinished, the menu item only brings up a reminder dialog.
		assertNotNull(DorneToHost.dialog("提醒"));

		// Five more seconds finish the download, giving a completion toast and a hidden progress
		// title.
		DorneToHost.advance(5000);
		assertTrue(ShadowToast.showedToast("北京离线地图下载完成，后续将减少90%流量"));
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.offline_ratio).getVisibility());
	}

	/** The SMS screen shows its map picture from the static map host, at the size asked. */
	@Test
	public void smsScreenFetchesTheMapPicture() {
		// The extras use the com.sms.android prefix; given a destination point, the screen
		// requests a static map picture.
		MyShare2SmsActivity s = Robolectric.buildActivity(MyShare2SmsActivity.class, new Intent()
				.putExtra("com.sms.android.briefcontent", "b").putExtra("com.sms.android.dst.point.lon", "116.4605")
				.putExtra("com.sms.android.dst.point.lat", "39.9087")).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.flsmsPic).getVisibility());
		StubServer.Request r = request("/staticimage");
		// The center parameter is longitude first, then latitude.
		assertEquals("116.4605,39.9087", r.params.get("center"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Only the bounds are decoded, to check that the saved picture is 400 by 240.
		BitmapFactory.decodeFile(DorneToMain.myFolderName + "/target.png", size);
		assertEquals(400, size.outWidth);
		assertEquals(240, size.outHeight);
	}
}
