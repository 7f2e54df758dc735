// Stand-in for the Baidu map SDK's offline map listener: type 0 is a city's download progress.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
