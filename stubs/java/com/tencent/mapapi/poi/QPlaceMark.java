// Stand-in for the Tencent map SDK's reverse geocode answer: the place's name and point.
package com.tencent.mapapi.poi;

import com.tencent.mapapi.map.GeoPoint;

public class QPlaceMark {
	public String name;
	public GeoPoint point;
}
