// Stand-in for the Baidu location SDK's result: the position, and the city, address and nearby
// places ({"p":[{"name":...,"x":lon,"y":lat}]}) that its location server adds.
package com.baidu.location;

public class BDLocation {
	double latitude, longitude;
	String city, addrStr, poi;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public boolean hasAddr() {
		return addrStr != null;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public boolean hasPoi() {
		return poi != null;
	}

	public String getPoi() {
		return poi;
	}
}
