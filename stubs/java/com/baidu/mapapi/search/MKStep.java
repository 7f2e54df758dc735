// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKStep {
	GeoPoint point;
	String content;

	public GeoPoint getPoint() {
		return point;
	}

	public String getContent() {
		return content;
	}
}
