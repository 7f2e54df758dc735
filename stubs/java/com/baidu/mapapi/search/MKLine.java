// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

public class MKLine {
	String title;
	MKPoiInfo getOn, getOff;
	/** Metres, stops passed, 0 bus or 1 metro, seconds, yuan. */
	int distance, numViaStops, type, time, price;

	public String getTitle() {
		return title;
	}

	public MKPoiInfo getGetOnStop() {
		return getOn;
	}

	public MKPoiInfo getGetOffStop() {
		return getOff;
	}

	public int getDistance() {
		return distance;
	}

	public int getNumViaStops() {
		return numViaStops;
	}

	public int getType() {
		return type;
	}

	public int getTime() {
		return time;
	}

	public int getZonePrice() {
		return price;
	}

	public int getTotalPrice() {
		return price;
	}
}
