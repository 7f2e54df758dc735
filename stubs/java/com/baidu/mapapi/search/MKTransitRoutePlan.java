// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRoutePlan {
	List<MKLine> lines = new ArrayList<MKLine>();
	/** Seconds in all, and metres walked to, between and from the lines. */
	int time, walk;
	GeoPoint end;

	public int getNumLines() {
		return lines.size();
	}

	public MKLine getLine(int index) {
		return lines.get(index);
	}

	public int getTime() {
		return time;
	}

	public GeoPoint getEnd() {
		return end;
	}
}
