// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

public class MKBusLineResult {
	String busName, startTime, endTime;
	MKRoute route = new MKRoute();

	public String getBusName() {
		return busName;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public MKRoute getBusRoute() {
		return route;
	}
}
