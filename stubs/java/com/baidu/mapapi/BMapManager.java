// Stand-in for the Baidu map engine manager. The map engine is a renderer and its key check is the
// SDK's own service login: init reports nothing about the key. It reports a network error (2) when
// Android says no network is connected, at init and at each search.
package com.baidu.mapapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BMapManager {
	private Context context;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.listener = listener;
		return checkNetwork();
	}

	/** Returns false, after telling the listener, when no network is connected. */
	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		if (listener != null)
			listener.onGetNetworkState(2);
		return false;
	}

	public void destroy() {
		listener = null;
	}
}
