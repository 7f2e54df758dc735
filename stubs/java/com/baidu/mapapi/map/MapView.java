// Stand-in for the Baidu map SDK's map view. The map is a renderer: this view draws a plain
// background, keeps its overlays and layer flags, and turns a tap into a GeoPoint about the centre
// and zoom, which it hands to its itemized overlays as a map does.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite, traffic;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setDoubleClickZooming(boolean enable) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		setBackgroundColor(on ? 0xFF4A5A3A : 0xFFE8E4D8);
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void refresh() {
		invalidate();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle state) {
	}

	public void onRestoreInstanceState(Bundle state) {
	}

	/** The point under a pixel: 256 px span 360 degrees at zoom 0, halving with each level. */
	public GeoPoint fromPixels(float x, float y) {
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, controller.zoom));
		GeoPoint c = controller.centre;
		return new GeoPoint((int) (c.getLatitudeE6() - (y - getHeight() / 2f) * degreesPerPixel * 1E6),
				(int) (c.getLongitudeE6() + (x - getWidth() / 2f) * degreesPerPixel * 1E6));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP || !controller.clickable)
			return true;
		GeoPoint point = fromPixels(event.getX(), event.getY());
		for (Overlay o : new ArrayList<Overlay>(overlays))
			if (o instanceof ItemizedOverlay)
				((ItemizedOverlay<?>) o).onTap(point, this);
		return true;
	}
}
