// Stand-in for the Baidu location SDK's client. The device part is Android's LocationManager (its
// last known position); the location server's part (city, address, nearby places) is computed from
// the stub data. Answers go to the listeners on the main thread; null when there is none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.StubPlaces;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationClient {
	/** Milliseconds a fix or a server answer takes. */
	static final int FIX_TIME = 500;
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setAK(String key) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** The device's last known position from any provider, or null. */
	public static Location lastKnown(Context context) {
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null)
					return l;
			} catch (RuntimeException e) {
				// a provider the device lacks, or a permission it refuses
			}
		}
		return null;
	}

	private BDLocation position() {
		Location l = lastKnown(context);
		if (l == null)
			return null;
		BDLocation b = new BDLocation();
		b.latitude = l.getLatitude();
		b.longitude = l.getLongitude();
		return b;
	}

	public int requestLocation() {
		if (!started)
			return 1;
		final BDLocation b = position();
		main.postDelayed(new Runnable() {
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(b);
			}
		}, FIX_TIME);
		return 0;
	}

	/**
	 * The city, its address and the places near the position; no city when none is near it, and
	 * null when the device has no position.
	 */
	public int requestPoi() {
		BDLocation b = position();
		if (b != null) {
			GeoPoint pt = new GeoPoint((int) Math.round(b.latitude * 1E6), (int) Math.round(b.longitude * 1E6));
			StubPlaces.City c = StubPlaces.cityAt(pt);
			if (c != null) {
				b.city = c.name;
				b.addrStr = c.address;
				List<StubPlaces.Place> near = c.near(pt, StubPlaces.NEAR);
				try {
					JSONArray p = new JSONArray();
					for (int i = 0; i < near.size() && i < option.poiNumber; i++)
						p.put(new JSONObject().put("name", near.get(i).name)
								.put("x", near.get(i).pt.getLongitudeE6() / 1E6)
								.put("y", near.get(i).pt.getLatitudeE6() / 1E6));
					if (p.length() > 0)
						b.poi = new JSONObject().put("p", p).toString();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		final BDLocation answer = b;
		main.postDelayed(new Runnable() {
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceivePoi(answer);
			}
		}, FIX_TIME);
		return 0;
	}
}
