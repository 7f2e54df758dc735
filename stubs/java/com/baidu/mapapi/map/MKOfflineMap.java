// Stand-in for the Baidu map SDK's offline map store. Offline map data belongs to the renderer: the
// cities are those of StubPlaces, and a download only counts its progress up to 100, reporting each
// step to the listener on the main thread.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.StubPlaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	/** Bytes of a city's map; percent a step; milliseconds a step. */
	static final int CITY_SIZE = 4 * 1024 * 1024, STEP = 10, STEP_TIME = 500;
	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private MKOfflineMapListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	public boolean init(MapController controller, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		int i = StubPlaces.cities().indexOf(StubPlaces.city(name));
		if (i < 0)
			return null;
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = i + 1;
		r.cityName = StubPlaces.cities().get(i).name;
		r.size = CITY_SIZE;
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		list.add(r);
		return list;
	}

	public boolean start(final int cityId) {
		if (cityId < 1 || cityId > StubPlaces.cities().size())
			return false;
		synchronized (downloads) {
			if (!downloads.containsKey(cityId)) {
				MKOLUpdateElement e = new MKOLUpdateElement();
				e.cityID = cityId;
				e.cityName = StubPlaces.cities().get(cityId - 1).name;
				e.size = CITY_SIZE;
				downloads.put(cityId, e);
			}
		}
		main.postDelayed(new Runnable() {
			public void run() {
				MKOLUpdateElement e = getUpdateInfo(cityId);
				if (e.ratio >= 100)
					return;
				e.ratio = Math.min(100, e.ratio + STEP);
				if (listener != null)
					listener.onGetOfflineMapState(0, cityId);
				main.postDelayed(this, STEP_TIME);
			}
		}, STEP_TIME);
		return true;
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		synchronized (downloads) {
			return downloads.get(cityId);
		}
	}

	/** The cities ever started, or null when there are none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (downloads) {
			return downloads.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(downloads.values());
		}
	}
}
