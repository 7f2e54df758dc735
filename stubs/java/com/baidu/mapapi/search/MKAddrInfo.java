// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKAddrInfo {
	/** 0 a geocode, 1 a reverse geocode. */
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
	public ArrayList<MKPoiInfo> poiList;
}
