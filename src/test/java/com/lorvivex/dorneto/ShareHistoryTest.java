/*
 * Drives the plan screen after a search from 天安门 to 国贸 and checks what follows from it: the share
 * popup and the three share screens it starts, saving and deleting history entries, the options
 * menu, the back key and swipes between tabs. Every test starts from the same setup, so the main
 * activity always has a result list with at least one row. Started activities are read back from
 * the Robolectric shadow queue one at a time, so clicks and reads must come in matching order.
 * DorneToHost.idle or advance runs queued work before each assertion.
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
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvivex.dorneto.host.DorneToHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Share, save, history, menu, back key, swipes. */
@RunWith(RobolectricTestRunner.class)
public class ShareHistoryTest {
	DorneToTab tab;
	DorneToMain main;

	/**
	 * Runs before every test. It starts with a located device, takes the main activity from the
	 * first tab and searches with the less-time option, so each test begins with plans listed.
	 */
	@Before
	public void planned() {
		tab = DorneToHost.startLocated();
		main = (DorneToMain) tab.getCurrentActivity();
		PlanTripTest.search(main, "天安门", "国贸", R.id.less_time);
	}

	/**
	 * Finds a view inside a row of the list. getChildAt counts only laid-out children, so position
	 * 0 is the first row shown.
	 */
	View row(int position, int id) {
		return main.myListView.getChildAt(position).findViewById(id);
	}

	/**
	 * Pops the next activity start recorded on the application shadow. Each call consumes one
	 * entry and returns null when none is left, so calls must follow the clicks in order.
	 */
	Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The share button opens the popup; its buttons open the three share screens. */
	@Test
	public void sharePopupOpensTheShareScreens() {
		main.getHandler().sendEmptyMessage(5); // the refresh timer: weibo -> weixin
		DorneToHost.idle();
		// After the timer message the row's icon is the WeChat one. Opening the popup below
		// switches it back to the plain share icon.
		assertEquals(R.drawable.weixin, main.mListViewShareDrawble);

		row(0, R.id.common_share_btn).performClick();
		assertTrue(main.mPopupWindow.isShowing());
		assertEquals(R.drawable.share, main.mListViewShareDrawble);
		View popup = main.mPopupWindow.getContentView();

		popup.findViewById(R.id.share2sms_button).performClick();
		Intent sms = started();
		assertEquals(MyShare2SmsActivity.class.getName(), sms.getComponent().getClassName());
		// The SMS brief begins with the first plan's label. The destination longitude is the plan
		// end in micro-degrees divided by a million, so 116397500 gives "116.3975", compared as
		// the string that concatenation produces.
		assertTrue(sms.getStringExtra("com.sms.android.briefcontent").startsWith("方案：1"));
		assertEquals("" + main.transitRouteResult.getPlan(0).getEnd().getLongitudeE6() / 1E06,
				sms.getStringExtra("com.sms.android.dst.point.lon"));
		popup.findViewById(R.id.share2weibo_button).performClick();
		assertTrue(started().getStringExtra("com.weibo.android.content").endsWith("我要去"));
		popup.findViewById(R.id.share2weixin_button).performClick();
		assertTrue(started().getStringExtra("com.weixin.android.content").startsWith("方案：1"));

		// A second tap on the same row's button closes the popup instead of reopening it.
		row(0, R.id.common_share_btn).performClick();
		assertFalse(main.mPopupWindow.isShowing());
	}

	/** The row keeps the share icon while the popup shows, after line details redrew the plans. */
	@Test
	public void shareIconStaysWhileThePopupShows() {
		DorneToHost.advance(1000); // the line details arrive, each redrawing the plans
		row(0, R.id.common_share_btn).performClick();
		// Lets 4.5 seconds of scheduled work run with the popup open. The row is then rebuilt by
		// the adapter with no convert view, so the check sees what the adapter draws now rather
		// than a cached row.
		DorneToHost.run(4500);
		View icon = main.mySimpleAdapter.getView(0, null, main.myListView).findViewById(R.id.common_share_btn);
		assertEquals(R.drawable.share, shadowOf(((ImageButton) icon).getDrawable()).getCreatedFromResId());
	}

	/** A saved plan is listed in the history; its detail shows; delete asks, removes. */
	@Test
	public void savedPlanInHistoryThenDeleted() {
		row(0, R.id.save_button).performClick();
		assertEquals("记录已经保存，可到历史页面查询", ShadowToast.getTextOfLatestToast());

		// Tab 1 holds the history activity. Idling lets it load the saved records before they are
		// read.
		tab.getTabHost().setCurrentTab(1);
		DorneToHost.idle();
		DorneToHistory history = (DorneToHistory) tab.getCurrentActivity();
		assertEquals(1, history.briefPlans.length);
		assertTrue(history.briefPlans[0].contains("起点：天安门"));
		View row = history.mSimpleAdapter.getView(0, null, history.mListView);
		row.findViewById(R.id.histroy_plan_text).performClick();
		// The detail dialog's message may hold either the first/last bus text or the total fare
		// text, so either one passes.
		assertTrue(shadowOf(DorneToHost.latestDialog()).getMessage().toString().contains("首末班")
				|| shadowOf(DorneToHost.latestDialog()).getMessage().toString().contains("全程票价"));

		row.findViewById(R.id.history_plan_delete_button).performClick();
		AlertDialog ask = DorneToHost.dialog("确认删除本条记录么？");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		// Once the only record is deleted, the brief array becomes null rather than empty, the
		// adapter is empty and a no-history toast shows.
		assertNull(history.briefPlans);
		assertEquals(0, history.mSimpleAdapter.getCount());
		assertTrue(ShadowToast.showedToast("无历史记录保存"));
	}

	/** Deleting removes every saved copy of the same brief text, and only those. */
	@Test
	public void deleteRemovesByBriefText() {
		// Writes three rows straight through the database service and closes it before the history
		// tab opens, so the history loads all three. Two of them share the brief "brief A".
		DorneToDBService db = new DorneToDBService(main);
		db.insert("brief A", "detail 1");
		db.insert("brief A", "detail 2");
		db.insert("brief B", "detail 3");
		db.close();
		tab.getTabHost().setCurrentTab(1);
		DorneToHost.idle();
		DorneToHistory history = (DorneToHistory) tab.getCurrentActivity();

		// Deleting position 0, a "brief A" row as the assertions show, removes both "brief A" rows
		// by their text and leaves only "brief B" with "detail 3".
		history.deleteHistory(0);

		assertEquals(1, history.briefPlans.length);
		assertEquals("detail 3", history.detailPlans[0]);
	}

	/** The modes swap the text; the counter limits to 700; its tap clears; send hands on. */
	@Test
	public void smsScreen() {
		MyShare2SmsActivity s = Robolectric.buildActivity(MyShare2SmsActivity.class, new Intent()
				.putExtra("com.sms.android.briefcontent", "brief").putExtra("com.sms.android.detailcontent", "detail")
				.putExtra("com.sms.android.applink", "http://link")).setup().get();
		EditText edit = (EditText) s.findViewById(R.id.etsmsEdit);
		TextView counter = (TextView) s.findViewById(R.id.tv_sms_text_limit);
		assertEquals("brief", edit.getText().toString());
		// The counter shows the characters left of 700: "brief" has 5, so 695 remain.
		assertEquals("695", counter.getText().toString());

		// Switches to detail mode before editing; send then takes the edited text as it stands,
		// not the stored detail.
		s.findViewById(R.id.radioBtnDetail).performClick();
		edit.setText("detail edited");
		// Send starts an ACTION_SENDTO intent with a bare smsto: URI, which carries no number, and
		// puts the text in sms_body.
		s.findViewById(R.id.btnsmsSend).performClick();
		Intent sent = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("smsto:", sent.getData().toString());
		assertEquals("detail edited", sent.getStringExtra("sms_body"));
		// Choosing brief or app link again puts back the stored text from the intent extras and
		// discards the edit.
		s.findViewById(R.id.radioBtnBrief).performClick();
		assertEquals("brief", edit.getText().toString());
		s.findViewById(R.id.radioBtnAppLink).performClick();
		assertEquals("http://link", edit.getText().toString());

		// Replacing the NUL chars of a fresh 701-char array gives 701 x's, one over the limit. The
		// counter then shows the overflow 1 in red and send is disabled.
		edit.setText(new String(new char[701]).replace('\0', 'x'));
		assertEquals("1", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertFalse(s.findViewById(R.id.btnsmsSend).isEnabled());
		// Tapping the counter asks before clearing. Confirming empties the text and resets the
		// counter to the full 700.
		s.findViewById(R.id.ll_sms_text_limit_unit).performClick();
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		assertEquals("", edit.getText().toString());
		assertEquals("700", counter.getText().toString());
	}

	/** A picture file to share. */
	String picture() throws Exception {
		// Writes an 8x8 PNG into the main activity's cache directory and returns its path. The
		// share screens take this path as their picture extra.
		java.io.File pic = new java.io.File(main.getCacheDir(), "pic.png");
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(pic));
		return pic.getPath();
	}

	/** The Weibo screen shows the text and picture, counts to 140, sends to Weibo. */
	@Test
	public void weiboScreen() throws Exception {
		String pic = picture();
		MyShare2WeiboActivity w = Robolectric.buildActivity(MyShare2WeiboActivity.class, new Intent()
				.putExtra("com.weibo.android.content", "去国贸").putExtra("com.weibo.android.pic.uri", pic))
				.setup().get();
		assertEquals("去国贸", ((EditText) w.findViewById(R.id.etEdit)).getText().toString());
		// "去国贸" is 3 characters, so 140 − 3 = 137 remain. The picture frame shows because the path
		// extra is set.
		assertEquals("137", ((TextView) w.findViewById(R.id.tv_text_limit)).getText().toString());
		assertEquals(View.VISIBLE, w.findViewById(R.id.flPic).getVisibility());

		w.findViewById(R.id.btnSend).performClick();
		Intent sent = shadowOf(w).getNextStartedActivity();
		// Send targets the Weibo package with the text and the picture stream, then finishes the
		// screen.
		assertEquals("com.sina.weibo", sent.getPackage());
		assertEquals("去国贸", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(w.isFinishing());
	}

	/** The WeChat screen deletes the picture on request and sends the text to WeChat. */
	@Test
	public void weixinScreen() throws Exception {
		String pic = picture();
		MyShare2WeixinActivity w = Robolectric.buildActivity(MyShare2WeixinActivity.class, new Intent()
				.putExtra("com.weixin.android.content", "方案：1").putExtra("com.weixin.android.pic.uri", pic))
				.setup().get();
		// Deleting the picture asks first. After confirming, the frame is gone and the send intent
		// carries no stream extra.
		w.findViewById(R.id.ivWeixinDelPic).performClick();
		DorneToHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		assertEquals(View.GONE, w.findViewById(R.id.flWeixinPic).getVisibility());

		w.findViewById(R.id.btnWeixinSend).performClick();
		Intent sent = shadowOf(w).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("方案：1", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The menu shares the app, changes the city and shows the help. */
	@Test
	public void menu() {
		main.onOptionsItemSelected(new RoboMenuItem(2)); // 我要分享, WeChat not installed
		View sns = shadowOf(DorneToHost.dialog("求分享!")).getView();
		// With no WeChat package installed, the share dialog's WeChat button is invisible. The
		// Weibo button passes the fixed share text on.
		assertEquals(View.INVISIBLE, sns.findViewById(R.id.shareapp2weixin_btn).getVisibility());
		sns.findViewById(R.id.shareapp2weibo_btn).performClick();
		assertEquals(DorneToMain.shareApp2SNSString, started().getStringExtra("com.weibo.android.content"));

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registers a package with the WeChat name in the package manager shadow, so the next
		// share dialog offers the WeChat button.
		shadowOf(main.getPackageManager()).installPackage(wechat);
		main.onOptionsItemSelected(new RoboMenuItem(2));
		sns = shadowOf(DorneToHost.latestDialog()).getView();
		sns.findViewById(R.id.shareapp2weixin_btn).performClick();
		assertEquals(DorneToMain.shareApp2SNSString, started().getStringExtra("com.weixin.android.content"));

		main.onOptionsItemSelected(new RoboMenuItem(3)); // 配置
		assertNotNull(DorneToHost.dialog("请选择你需要的城市"));
		main.onOptionsItemSelected(new RoboMenuItem(5)); // Help
		assertTrue(shadowOf(DorneToHost.latestDialog()).getMessage().toString().startsWith("Version: 0.55"));
	}

	/** Back leaves the map, then asks before exiting; its exit ends the app. */
	@Test
	public void backLeavesTheMapThenAsksToExit() {
		row(0, R.id.map_detail_button).performClick();
		// With the map showing, the first back press hides it and restores the search form. The
		// second press asks to exit.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.bmapView).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.start).getVisibility());

		main.onBackPressed();
		AlertDialog exit = DorneToHost.dialog("请确认是否退出！");
		// By the time the exit prompt shows, the stored succssTimes value reads "1".
		assertEquals("1", main.getSharedPreferences("DorneTo", Context.MODE_PRIVATE).getString("succssTimes", ""));
		// clickExpectingExit returns true when the click leads to an exit; the activity is then
		// finishing.
		assertTrue(DorneToHost.clickExpectingExit(exit.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertTrue(main.isFinishing());
	}

	/** Every 8th successful use, back offers the share prompt before the exit dialog. */
	@Test
	public void eighthUseAsksToShareFirst() {
		// Starting from 6, the first press gives only the exit prompt. The second press, the one
		// the comment below counts as the 8th use, shows the share prompt in its place.
		main.successTimes = 6;
		main.onBackPressed();
		assertNull(DorneToHost.dialog("求分享!"));
		DorneToHost.dialog("请确认是否退出！").dismiss();

		main.onBackPressed(); // the 8th use with plans
		assertNotNull(DorneToHost.dialog("求分享!"));
		assertNull(DorneToHost.dialog("请确认是否退出！"));
	}

	/** While an offline map downloads, back offers to go on downloading. */
	@Test
	public void backWhileDownloadingOffersBackgroundDownload() {
		// Starting an offline map download for 北京 makes the next back press show a notice. Its
		// negative button offers to keep downloading in the background.
		main.DownloadOfflineMap("北京");
		main.onBackPressed();
		AlertDialog d = DorneToHost.dialog("！提示");
		assertEquals("后台下载", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	/**
	 * Builds a motion event at time zero with the given action and coordinates and no meta state.
	 */
	static MotionEvent at(float x, float y, int action) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** A left fling on the plans goes to history; one on the history goes back to search. */
	@Test
	public void swipesSwitchTabs() {
		// Down at x 300 and up at x 50 is a 250-pixel move left with negative x velocity. onFling
		// returns true when it takes the gesture, and idle runs queued work before the tab index
		// is read.
		assertTrue(main.onFling(at(300, 100, MotionEvent.ACTION_DOWN), at(50, 110, MotionEvent.ACTION_UP), -900, 0));
		DorneToHost.idle();
		assertEquals(1, tab.getTabHost().getCurrentTab());

		DorneToHistory history = (DorneToHistory) tab.getCurrentActivity();
		// The same left fling made on the history screen moves back to tab 0.
		assertTrue(history.onFling(at(300, 100, MotionEvent.ACTION_DOWN), at(50, 110, MotionEvent.ACTION_UP), -900, 0));
		DorneToHost.idle();
		assertEquals(0, tab.getTabHost().getCurrentTab());
	}
}
