/*
 * Each test starts the app located, with DorneToMain as the current tab activity, and drives the
 * map through buttons, list-row views and synthetic taps. DorneToHost.idle() runs queued work
 * before each assertion. The assertions read the map's first overlay and the start and end nodes
 * held by main.
 */
package com.lorvivex.dorneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorvivex.dorneto.host.DorneToHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map: a plan on the map, start and end picked on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	DorneToMain main;
	DorneToTab tab;
	/** 王府井 seen from 天安门 at zoom 15, in pixels. */
	static final float WANGFUJING_DX = 315, WANGFUJING_DY = -145;

	@Before
	public void located() {
		tab = DorneToHost.startLocated();
		main = (DorneToMain) tab.getCurrentActivity();
	}

	MapView map() {
		return (MapView) main.findViewById(R.id.bmapView);
	}

	/** A tap this far from the map's centre. */
	GeoPoint tap(float dx, float dy) {
		MapView map = map();
		float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
		GeoPoint point = map.fromPixels(x, y);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		DorneToHost.idle();
		return point;
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A plan on the map hides the inputs; the toggles stay as set; return brings them back. */
	@Test
	public void planOnTheMapAndBack() {
		PlanTripTest.search(main, "天安门", "国贸", R.id.less_time);
		// Builds plan 0's row fresh from the adapter and clicks its map button, the same path a
		// user's click takes.
		main.mySimpleAdapter.getView(0, null, main.myListView).findViewById(R.id.map_detail_button).performClick();

		assertEquals(View.VISIBLE, map().getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.start).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.pure_bus).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.return_to_search).getVisibility());
		TransitOverlay overlay = (TransitOverlay) map().getOverlays().get(0);
		assertEquals(main.transitRouteResult.getPlan(0), overlay.getData());
		assertEquals(main.mStartNode.pt, map().getController().getCenter());

		// Both toggles are switched on here so that reopening a plan later can show they survive
		// the return to search.
		main.findViewById(R.id.btn_satellite_map).performClick();
		main.findViewById(R.id.btn_traffic_map).performClick();
		assertTrue(map().isSatellite());
		assertTrue(map().isTraffic());
		main.findViewById(R.id.return_to_search).performClick();
		assertEquals(View.GONE, map().getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.start).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_satellite_map).getVisibility());

		// Opening plan 1 after returning finds satellite mode still on and its toggle still
		// checked.
		main.mySimpleAdapter.getView(1, null, main.myListView).findViewById(R.id.map_detail_button).performClick();
		assertTrue(map().isSatellite());
		assertTrue(((android.widget.ToggleButton) main.findViewById(R.id.btn_satellite_map)).isChecked());
	}

	/** The start button marks the start; a tap moves it and names it by reverse geocoding. */
	@Test
	public void startPickedOnTheMap() {
		main.findViewById(R.id.start_button).performClick();
		DorneToHost.idle();
		assertEquals(View.VISIBLE, map().getVisibility());
		LocationChoiceOverlay choice = (LocationChoiceOverlay) map().getOverlays().get(0);
		assertEquals(main.mStartNode.pt, choice.getAllItem().get(0).getPoint());

		GeoPoint tapped = tap(WANGFUJING_DX, WANGFUJING_DY);

		assertEquals(tapped, main.mStartNode.pt);
		assertEquals(tapped, choice.getAllItem().get(0).getPoint());
		assertEquals("王府井", text(R.id.start));
	}

	/** With no end point the end choice marks the start; a tap sets and names the end. */
	@Test
	public void endPickedOnTheMapWithoutAnEndPoint() {
		// Without an end point, the marker starts at the start's position but carries the end
		// title, so the tap moves only the end while the start keeps its name.
		main.findViewById(R.id.end_button).performClick();
		DorneToHost.idle();
		OverlayItem item = ((LocationChoiceOverlay) map().getOverlays().get(0)).getAllItem().get(0);
		assertEquals(main.mStartNode.pt, item.getPoint());
		assertEquals("终点", item.getTitle());

		GeoPoint tapped = tap(WANGFUJING_DX, WANGFUJING_DY);

		assertEquals(tapped, main.mEndNode.pt);
		assertEquals("王府井", text(R.id.end));
		assertEquals("天安门", text(R.id.start));
	}

	/** With an end point the end choice centres on and marks the end. */
	@Test
	public void endChoiceMarksAnExistingEnd() {
		PlanTripTest.search(main, "天安门", "王府", R.id.less_time);
		// Taking the first candidate for the partial end name gives the end a point before the end
		// button is pressed.
		shadowOf(DorneToHost.dialog("亲，看看哪里离你去的地方近？")).clickOnItem(0);
		DorneToHost.idle();
		assertNotNull(main.mEndNode.pt);
		main.findViewById(R.id.end_button).performClick();
		DorneToHost.idle();

		LocationChoiceOverlay choice = (LocationChoiceOverlay) map().getOverlays().get(0);
		assertEquals(main.mEndNode.pt, choice.getAllItem().get(0).getPoint());
		assertEquals(main.mEndNode.pt, map().getController().getCenter());
	}

	/** A start with no point is first found as the city's centre and marked there. */
	@Test
	public void startWithoutPointGoesThroughTheCityCentre() {
		tab.findViewById(R.id.city).performClick();
		DorneToHost.idle();
		AlertDialog chooser = DorneToHost.dialog("请选择你需要的城市");
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 北京, the first province
		DorneToHost.idle();
		// Choosing a city leaves the start without a point, which is the case under test.
		assertNull(main.mStartNode.pt);

		// The start button then falls back to the city's centre, names the start after the city
		// and shows the marker there.
		main.findViewById(R.id.start_button).performClick();
		DorneToHost.idle();

		assertEquals("北京", text(R.id.start));
		assertNotNull(main.mStartNode.pt);
		LocationChoiceOverlay choice = (LocationChoiceOverlay) map().getOverlays().get(0);
		assertEquals(main.mStartNode.pt, choice.getAllItem().get(0).getPoint());
		assertEquals(View.VISIBLE, map().getVisibility());
	}
}
