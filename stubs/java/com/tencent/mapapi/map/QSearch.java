// Stand-in for the Tencent map SDK's search client. Its geocoding server cannot be had: the reverse
// geocode names the nearest place of the stub data near the point, on the main thread; none near is
// a failure (code 1).
package com.tencent.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.StubPlaces;
import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QRouteSearchResult;

import java.util.List;

public class QSearch {
	public interface QSearchListener {
		void onGetReverseGeocoder(int resultCode, QPlaceMark addr);

		void onGetBusLineSearch(int resultCode, QBusLineInfo busLineInfo);

		void onGetGeocoder(int resultCode, QGeocoderInfo geocodeInfo);

		void onGetPoiSearch(int resultCode, QPoiResult poiResult);

		void onGetRouteSearchResult(int resultCode, QRouteSearchResult routeResult);

		void onGetSmartTrips(int resultCode, List<String> trips);
	}

	private QSearchListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	public QSearch(MapView mapView, QSearchListener listener) {
		this.listener = listener;
	}

	private static com.baidu.platform.comapi.basestruct.GeoPoint point(GeoPoint p) {
		return new com.baidu.platform.comapi.basestruct.GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}

	public void reverseGeocode(GeoPoint point) {
		StubPlaces.City c = StubPlaces.cityAt(point(point));
		List<StubPlaces.Place> near = c == null ? null : c.near(point(point), StubPlaces.NEAR);
		final QPlaceMark mark = near == null || near.isEmpty() ? null : new QPlaceMark();
		if (mark != null) {
			mark.name = near.get(0).name;
			mark.point = point;
		}
		main.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetReverseGeocoder(mark == null ? 1 : 0, mark);
			}
		});
	}

	public String getCityNameByPos(GeoPoint point) {
		StubPlaces.City c = StubPlaces.cityAt(point(point));
		return c == null ? null : c.name;
	}

	public void clear() {
		listener = null;
	}
}
