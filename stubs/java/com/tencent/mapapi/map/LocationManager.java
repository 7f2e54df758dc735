// Stand-in for the Tencent map SDK's location manager. The device is Android's LocationManager:
// while enabled, each second the listeners get its last known position, or null when there is none,
// on the main thread.
package com.tencent.mapapi.map;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

public class LocationManager {
	static final int UPDATE_TIME = 1000;
	private static LocationManager instance;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private Context context;

	private final Runnable update = new Runnable() {
		public void run() {
			if (context == null)
				return;
			Location l = LocationClient.lastKnown(context);
			for (LocationListener listener : new ArrayList<LocationListener>(listeners))
				listener.onLocationChanged(l);
			if (context != null)
				main.postDelayed(this, UPDATE_TIME);
		}
	};

	public static synchronized LocationManager getInstance() {
		if (instance == null)
			instance = new LocationManager();
		return instance;
	}

	public void requestLocationUpdates(LocationListener listener) {
		listeners.add(listener);
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
	}

	public boolean enableProvider(Context context) {
		this.context = context;
		main.removeCallbacks(update);
		main.postDelayed(update, UPDATE_TIME);
		return true;
	}

	public void disableProvider() {
		context = null;
		main.removeCallbacks(update);
	}

	public void release() {
		disableProvider();
		listeners.clear();
	}
}
