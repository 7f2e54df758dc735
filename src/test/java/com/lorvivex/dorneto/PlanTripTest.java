/*
 * Tests the search tab of the located app. Start and end are written straight into the fields and
 * a mode button is clicked. The test then checks the list, the plan strings in myPlanArray,
 * transitRouteResult, dialogs, toasts and stored preferences. DorneToHost.idle() runs queued work
 * after clicks, and DorneToHost.advance() lets timed work run, such as line-detail fetching and
 * the display-mode question. The static search() is shared with MapTest and ServersTest.
 */
package com.lorvivex.dorneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.lorvivex.dorneto.host.DorneToHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Planning trips: search, plans, details. */
@RunWith(RobolectricTestRunner.class)
public class PlanTripTest {
	/**
	 * Opaque ARGB values compared with getCurrentTextColor(): the pressed mode's button turns red
	 * and the others black.
	 */
	static final int RED = 0xFFFF0000, BLACK = 0xFF000000;
	DorneToMain main;

	/** The app started at 天安门, its nearby place chosen as the start. */
	@Before
	public void located() {
		main = (DorneToMain) DorneToHost.startLocated().getCurrentActivity();
	}

	void search(String start, String end, int modeButton) {
		search(main, start, end, modeButton);
	}

	/** Types start and end into the search tab and presses a mode button. */
	static void search(DorneToMain main, String start, String end, int modeButton) {
		((TextView) main.findViewById(R.id.start)).setText(start);
		((TextView) main.findViewById(R.id.end)).setText(end);
		// Setting the text directly skips the keyboard. The mode button's click starts the search,
		// and idle() lets its result arrive before this returns.
		main.findViewById(modeButton).performClick();
		DorneToHost.idle();
	}

	int color(int id) {
		return ((Button) main.findViewById(id)).getCurrentTextColor();
	}

	String plans() {
		// Joins every plan string, so a contains check covers all plans, not only the first.
		return Arrays.toString(main.myPlanArray);
	}

	/** Each mode lists plans and turns its button red; pure bus leaves the metro out. */
	@Test
	public void fourModesListPlansAndMarkTheirButton() {
		// Every search uses the same endpoints so only the mode changes; the color checks show the
		// previous mode's button is reset to black.
		search("天安门", "国贸", R.id.less_time);
		assertEquals(View.VISIBLE, main.myListView.getVisibility());
		assertTrue(main.myListView.getAdapter().getCount() > 1);
		assertTrue(main.myPlanArray[0], main.myPlanArray[0].contains("地铁1号线"));
		assertEquals(RED, color(R.id.less_time));
		assertEquals(BLACK, color(R.id.pure_bus));

		search("天安门", "国贸", R.id.pure_bus);
		assertFalse(plans(), plans().contains("地铁"));
		assertTrue(plans(), main.myPlanArray[0].contains("1路"));
		assertEquals(RED, color(R.id.pure_bus));
		assertEquals(BLACK, color(R.id.less_time));

		search("天安门", "国贸", R.id.less_transfer);
		assertEquals(RED, color(R.id.less_transfer));
		// Plans must be ordered by non-decreasing line count; counts 1, 2, 2 pass, while 2 then 1
		// fails.
		for (int i = 1; i < main.transitRouteResult.getNumPlan(); i++)
			assertTrue(main.transitRouteResult.getPlan(i - 1).getNumLines() <= main.transitRouteResult.getPlan(i)
					.getNumLines());

		search("天安门", "国贸", R.id.walk_first);
		assertEquals(RED, color(R.id.walk_first));
		assertTrue(main.transitRouteResult.getNumPlan() > 0);
	}

	/** An empty end, then an empty start: the toast and no search. */
	@Test
	public void emptyEndOrStartOnlyWarns() {
		// The start is filled here, so only the end warning may appear.
		search("天安门", "", R.id.pure_bus);
		assertTrue(ShadowToast.showedToast("请输入终点"));
		assertFalse(ShadowToast.showedToast("请输入起点"));
		search("", "国贸", R.id.pure_bus);
		assertTrue(ShadowToast.showedToast("请输入起点"));
		// Neither warned search reaches routing, so transitRouteResult stays null.
		assertNull(main.transitRouteResult);
	}

	/** An end that names no stop is searched for; picking a place searches again. */
	@Test
	public void unknownEndIsSearchedAndChosen() {
		// The partial end name matches no stop, so a place list opens; its first entry must become
		// the end text and appear in plan 0.
		search("天安门", "王府", R.id.less_time);
		AlertDialog choice = DorneToHost.dialog("亲，看看哪里离你去的地方近？");
		assertEquals("王府井", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		DorneToHost.idle();

		assertEquals("王府井", ((TextView) main.findViewById(R.id.end)).getText().toString());
		assertTrue(plans(), main.myPlanArray[0].contains("王府井"));
	}

	/** A name that matches nothing gives the error dialog. */
	@Test
	public void unmatchedEndGivesErrorDialog() {
		search("天安门", "火星", R.id.less_time);
		assertNotNull(DorneToHost.dialog("终点\"火星\"在\"北京\"不存在"));
	}

	/** No route: the no-bus tip, with the metro hint in pure-bus mode only. */
	@Test
	public void noRouteGivesNoBusTip() {
		// Both names need a choice here, first from the start list and then from the end list,
		// before routing reports no route.
		search("颐和园", "天安门", R.id.pure_bus);
		shadowOf(DorneToHost.dialog("亲，看看从哪里走？")).clickOnItem(0);
		DorneToHost.idle();
		shadowOf(DorneToHost.dialog("亲，看看哪里离你去的地方近？")).clickOnItem(0);
		DorneToHost.idle();
		AlertDialog tip = DorneToHost.dialog("请点选");
		// In pure-bus mode the tip carries the metro hint; rerunning the same points in less-time
		// mode gives the plain tip.
		assertEquals(main.getString(R.string.noBusFoundTipTryMetro),
				((TextView) shadowOf(tip).getView().findViewById(R.id.no_bus_found_tips)).getText().toString());

		tip.dismiss();
		main.findViewById(R.id.less_time).performClick();
		DorneToHost.idle();
		tip = DorneToHost.dialog("请点选");
		assertEquals(main.getString(R.string.noBusFoundTip),
				((TextView) shadowOf(tip).getView().findViewById(R.id.no_bus_found_tips)).getText().toString());
	}

	/** A plan's text opens its detail, with previous and next where there are plans. */
	@Test
	public void planTextOpensDetailWithPreviousAndNext() {
		search("天安门", "国贸", R.id.less_time);
		assertTrue(main.transitRouteResult.getNumPlan() >= 3);

		// Row 1 is the second plan, so its detail is numbered 2; the positive button goes to the
		// previous plan and the negative to the next.
		main.mySimpleAdapter.getView(1, null, main.myListView).findViewById(R.id.transit_text).performClick();
		AlertDialog detail = DorneToHost.latestDialog();
		assertTrue(shadowOf(detail).getMessage().toString().startsWith("方案：2"));
		assertEquals("上一条", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("下一条", detail.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DorneToHost.idle();
		detail = DorneToHost.latestDialog();
		assertTrue(shadowOf(detail).getMessage().toString().startsWith("方案：1"));
		// On the first plan there is no previous plan, so the positive button's label is empty.
		assertEquals("", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("下一条", detail.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	/** Line details fill first and last bus and the stops passed, known ones too; the mode is kept. */
	@Test
	public void lineDetailsFillThePlansAndTheModeChoiceIsKept() {
		search("天安门", "国贸", R.id.less_time);
		// Line-detail lookups and the display-mode question follow the search, so a second is
		// advanced before looking.
		DorneToHost.advance(1000);
		AlertDialog mode = DorneToHost.dialog("请选择主界面显示模式");
		mode.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 详细显示
		DorneToHost.idle();

		// The detailed choice is stored as display_model 1 in the DorneTo preferences, and this
		// stored value suppresses the question on later searches.
		assertEquals(1, main.getSharedPreferences("DorneTo", Context.MODE_PRIVATE).getInt("display_model", -1));
		// Detailed texts add first and last bus times and the ordered list of stops passed.
		assertTrue(main.myPlanArray[0], main.myPlanArray[0].contains("首末班：05:10-23:15"));
		assertTrue(main.myPlanArray[0], main.myPlanArray[0].contains("途经点：天安门→王府井→东单→建国门→国贸"));

		search("天安门", "王府井", R.id.less_time);
		DorneToHost.advance(1000);
		assertNull(DorneToHost.dialog("请选择主界面显示模式"));
		assertTrue(main.myPlanArray[0], main.myPlanArray[0].contains("途经点：天安门→王府井"));
		for (int twice = 0; twice < 2; twice++) { // the second time a one-plan result is all known
			search("北京大学", "西直门", R.id.less_time);
			DorneToHost.advance(1000);
		}
		// Even when every line is already known, the single plan's text must still get the bus
		// times.
		assertEquals(1, main.transitRouteResult.getNumPlan());
		assertTrue(plans(), main.myPlanArray[0].contains("首末班"));
	}

	/** The brief choice is kept too: no dialog on the next search, and brief plan texts. */
	@Test
	public void briefModeChoiceIsKept() {
		search("天安门", "国贸", R.id.less_time);
		DorneToHost.advance(1000);
		DorneToHost.dialog("请选择主界面显示模式").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 简略显示
		DorneToHost.idle();
		assertEquals(0, main.getSharedPreferences("DorneTo", Context.MODE_PRIVATE).getInt("display_model", -1));

		search("天安门", "王府井", R.id.less_time);
		DorneToHost.advance(1000);
		assertNull(DorneToHost.dialog("请选择主界面显示模式"));
		// Brief texts carry neither the bus times nor the stop list.
		assertFalse(plans(), plans().contains("首末班") || plans().contains("途经点"));
	}

	/** The detail cursor visits every line of every plan. */
	@Test
	public void lineDetailCursorCoversEveryLine() {
		search("天安门", "国贸", R.id.less_time);
		DorneToHost.advance(1000);

		// For every line of every plan, the title prefix from getBusPrefix must be a key in
		// mBusDetailResult, showing the lookup visited it.
		for (int p = 0; p < main.transitRouteResult.getNumPlan(); p++) {
			MKTransitRoutePlan plan = main.transitRouteResult.getPlan(p);
			for (int l = 0; l < plan.getNumLines(); l++)
				assertTrue(plan.getLine(l).getTitle(),
						main.mBusDetailResult.containsKey(main.getBusPrefix(plan.getLine(l).getTitle())));
		}
		// Requires plan 1 or plan 2 to have several lines, so the cursor is exercised moving
		// within a plan, not only between plans.
		assertTrue(main.transitRouteResult.getPlan(1).getNumLines() > 1 || main.transitRouteResult.getPlan(2)
				.getNumLines() > 1);
	}

	/** A line found in the wrong direction falls back to the second candidate. */
	@Test
	public void wrongDirectionFallsBackToSecondCandidate() {
		search("国贸", "天安门", R.id.less_time);
		DorneToHost.advance(1000);

		// From this start the first candidate for the metro line runs the wrong way; the stored
		// result must be the candidate named as leaving from this search's start.
		MKBusLineResult metro = (MKBusLineResult) main.mBusDetailResult.get("地铁1号线");
		assertEquals("地铁1号线(国贸-复兴门)", metro.getBusName());
	}

	/** Exchange swaps the fields and their points. */
	@Test
	public void exchangeSwapsStartAndEnd() {
		search("天安门", "国贸", R.id.less_time);
		// The point is captured before the swap to show it moves to the end together with the
		// name.
		Object startPoint = main.mStartNode.pt;
		main.findViewById(R.id.exchange_button).performClick();

		assertEquals("国贸", ((TextView) main.findViewById(R.id.start)).getText().toString());
		assertEquals("天安门", ((TextView) main.findViewById(R.id.end)).getText().toString());
		assertEquals(startPoint, main.mEndNode.pt);
	}

	/** With a recognizer the voice buttons show and a heard end is searched. */
	@Test
	public void voiceInputFillsAndSearches() {
		// Registers a fake activity for the speech intent so the package-manager query finds a
		// recognizer.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		// Message 10 makes the handler run the recognizer check now rather than on its timer.
		main.getHandler().sendEmptyMessage(10);
		DorneToHost.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.spk_button_end).getVisibility());

		main.findViewById(R.id.spk_button_end).performClick();
		// The result is delivered directly with request code 1234; two heard phrases bring up a
		// choice, and the first one becomes the end.
		main.onActivityResult(1234, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("国贸", "故宫"))));
		shadowOf(DorneToHost.dialog("您说的是下面哪个地方啊？")).clickOnItem(0);
		DorneToHost.idle();

		assertEquals("国贸", ((TextView) main.findViewById(R.id.end)).getText().toString());
		assertTrue(plans(), main.myPlanArray[0].contains("1路"));
	}

	/** Without a recognizer the voice buttons are hidden. */
	@Test
	public void noRecognizerHidesVoiceButtons() {
		// With no recognizer registered, the same check hides both voice buttons.
		main.getHandler().sendEmptyMessage(10);
		DorneToHost.idle();
		assertEquals(View.GONE, main.findViewById(R.id.spk_button_start).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.spk_button_end).getVisibility());
	}
}
