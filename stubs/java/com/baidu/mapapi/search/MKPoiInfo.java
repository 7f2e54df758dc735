// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String name;
	public String address;
	public String city;
	public String uid;
	/** 0 a place, 2 a bus line, 4 a metro line. */
	public int ePoiType;
	public GeoPoint pt;
}
