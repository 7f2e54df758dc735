// Stand-in for the Baidu map SDK search result type of the same name: the fields the app reads.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city;
}
