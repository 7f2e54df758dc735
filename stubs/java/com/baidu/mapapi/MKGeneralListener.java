// Stand-in for the Baidu map SDK's engine listener: network (2) and permission (300) states.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
