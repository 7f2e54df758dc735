// Stand-in for the Baidu map SDK's offline download state of a city.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int size;
	/** Percent downloaded. */
	public int ratio;
}
