// Stand-in for the Baidu map SDK's map controller: the map is a renderer, so this only keeps the
// centre and zoom that the map view projects taps with.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	GeoPoint centre = new GeoPoint(39908700, 116397500);
	int zoom = 12;
	boolean clickable;

	public void enableClick(boolean enable) {
		clickable = enable;
	}

	public int setZoom(int zoom) {
		this.zoom = zoom;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		if (point != null)
			centre = point;
	}

	public GeoPoint getCenter() {
		return centre;
	}
}
