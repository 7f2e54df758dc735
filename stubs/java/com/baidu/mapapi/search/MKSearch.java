// Stand-in for the Baidu map SDK's search client. The search servers cannot be had: the answers are
// computed from StubPlaces, and each is handed to the listener on the main thread.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MKSearch {
	/** The server's "nothing found" error. */
	public static final int ERROR_NOT_FOUND = 100;
	/** Walking to a stop, in metres; speeds in metres a second; seconds a stop and a transfer. */
	static final double WALK_RANGE = 1000, WALK_SPEED = 1.2, BUS_SPEED = 5.5, METRO_SPEED = 10;
	static final int STOP_TIME = 60, TRANSFER_TIME = 300, MAX_PLANS = 5;

	private BMapManager manager;
	private MKSearchListener listener;
	private int policy = 3;
	private final Handler main = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return true;
	}

	public int setTransitPolicy(int policy) {
		this.policy = policy;
		return 0;
	}

	/**
	 * When the manager reports no network, every search answers null with ERROR_NOT_FOUND, the
	 * same as a search that matches nothing. The Baidu SDK reports a failed connection with a
	 * network error code of its own.
	 */
	private boolean online() {
		return manager == null || manager.checkNetwork();
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		// The route is worked out here on the calling thread, before this method returns, and only
		// the listener call is posted. The first search also reads stub-places.json and can throw
		// IllegalStateException. The Baidu SDK instead sends the request and returns at once, with
		// the search done away from the caller.
		final MKTransitRouteResult res = online() ? plan(StubPlaces.city(city), start, end, policy) : null;
		main.post(new Runnable() {
			public void run() {
				listener.onGetTransitRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		final MKPoiResult res = online() ? poi(StubPlaces.city(city), key) : null;
		main.post(new Runnable() {
			public void run() {
				listener.onGetPoiResult(res, 0, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int busLineSearch(String city, String uid) {
		// The city argument goes unused, since the line is found by uid among all cities. The
		// Baidu SDK sends the city with the request.
		StubPlaces.Line line = StubPlaces.line(uid);
		final MKBusLineResult res = line == null || !online() ? null : new MKBusLineResult();
		if (res != null) {
			res.busName = line.title();
			res.startTime = line.first;
			res.endTime = line.last;
			for (StubPlaces.Place p : line.stops) {
				MKStep step = new MKStep();
				step.point = p.pt;
				step.content = p.name;
				res.route.steps.add(step);
			}
		}
		main.post(new Runnable() {
			public void run() {
				listener.onGetBusDetailResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int reverseGeocode(GeoPoint pt) {
		StubPlaces.City c = StubPlaces.cityAt(pt);
		final MKAddrInfo res = c == null || !online() ? null : new MKAddrInfo();
		if (res != null) {
			res.type = 1;
			res.geoPt = pt;
			res.addressComponents = new MKGeocoderAddressComponent();
			res.addressComponents.city = c.name;
			res.strAddr = c.address;
			List<StubPlaces.Place> near = c.near(pt, StubPlaces.NEAR);
			if (!near.isEmpty()) {
				res.strAddr += near.get(0).name + "附近";
				res.poiList = new ArrayList<MKPoiInfo>();
				for (StubPlaces.Place p : near)
					res.poiList.add(info(c, p));
			}
		}
		main.post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	static MKPoiInfo info(StubPlaces.City c, StubPlaces.Place p) {
		MKPoiInfo i = new MKPoiInfo();
		i.name = p.name;
		i.address = c.address + p.name;
		i.city = c.name;
		i.pt = p.pt;
		return i;
	}

	/** Places, then lines, whose names hold the key; the city itself first when asked by name. */
	static MKPoiResult poi(StubPlaces.City c, String key) {
		if (c == null || key == null || key.length() == 0)
			return null;
		// Every match goes into this one result, so getCurrentNumPois counts them all. The Baidu
		// SDK splits matches into pages of a set size.
		MKPoiResult res = new MKPoiResult();
		final GeoPoint centre = c.centre();
		if (c.name.equals(key) || key.equals(c.address)) {
			MKPoiInfo i = new MKPoiInfo();
			i.name = c.name;
			i.address = c.address;
			i.city = c.name;
			i.pt = centre;
			res.pois.add(i);
		}
		// Places matched here keep ePoiType 0 even when they are stops, whereas the Baidu SDK
		// gives bus and metro stations types of their own.
		for (StubPlaces.Place p : c.near(centre, Double.MAX_VALUE))
			if (p.name.contains(key))
				res.pois.add(info(c, p));
		for (StubPlaces.Line l : c.lines)
			if (l.name.contains(key)) {
				MKPoiInfo i = new MKPoiInfo();
				i.name = l.title();
				i.city = c.name;
				i.uid = l.uid;
				i.ePoiType = l.type == 1 ? 4 : 2;
				res.pois.add(i);
			}
		return res.pois.isEmpty() ? null : res;
	}

	/** A stop of the journey's end and the metres walked between it and that end. */
	static final class Access {
		StubPlaces.Place stop;
		double walk;
	}

	static List<Access> access(StubPlaces.City c, MKPlanNode node) {
		List<Access> found = new ArrayList<Access>();
		GeoPoint pt = node.pt;
		if (pt == null) {
			StubPlaces.Place p = c.place(node.name);
			if (p == null)
				return found;
			pt = p.pt;
		}
		for (StubPlaces.Place p : c.near(pt, WALK_RANGE))
			if (c.isStop(p)) {
				Access a = new Access();
				a.stop = p;
				a.walk = StubPlaces.distance(pt, p.pt);
				found.add(a);
			}
		return found;
	}

	static MKLine ride(StubPlaces.City c, StubPlaces.Line l, int on, int off) {
		MKLine line = new MKLine();
		line.title = l.title();
		line.getOn = info(c, l.stops.get(on));
		line.getOff = info(c, l.stops.get(off));
		double d = 0;
		for (int k = on; k < off; k++)
			d += StubPlaces.distance(l.stops.get(k).pt, l.stops.get(k + 1).pt);
		line.distance = (int) Math.round(d);
		line.numViaStops = off - on;
		line.type = l.type;
		line.time = (int) (d / (l.type == 1 ? METRO_SPEED : BUS_SPEED)) + STOP_TIME * (off - on);
		line.price = l.price;
		return line;
	}

	static MKTransitRoutePlan journey(double walkIn, double walkOut, GeoPoint end, MKLine... lines) {
		MKTransitRoutePlan plan = new MKTransitRoutePlan();
		plan.walk = (int) (walkIn + walkOut);
		plan.time = (int) (plan.walk / WALK_SPEED) + TRANSFER_TIME * (lines.length - 1);
		for (MKLine l : lines) {
			plan.lines.add(l);
			plan.time += l.time;
		}
		plan.end = end != null ? end : lines[lines.length - 1].getOff.pt;
		return plan;
	}

	/**
	 * Direct lines and one-transfer pairs between the stops near start and end. Policy 6 leaves out
	 * the metro; the plans are ordered by time (3, 6), by transfers (4) or by walking (5).
	 */
	static MKTransitRouteResult plan(StubPlaces.City c, MKPlanNode start, MKPlanNode end, final int policy) {
		if (c == null || start == null || end == null)
			return null;
		List<Access> from = access(c, start), to = access(c, end);
		Map<String, MKTransitRoutePlan> best = new LinkedHashMap<String, MKTransitRoutePlan>();
		for (StubPlaces.Line l1 : c.lines) {
			if (policy == 6 && l1.type == 1)
				continue;
			for (Access a : from) {
				int i = l1.stops.indexOf(a.stop);
				if (i < 0)
					continue;
				for (Access b : to) {
					int j = l1.stops.indexOf(b.stop);
					if (j > i)
						keep(best, journey(a.walk, b.walk, end.pt, ride(c, l1, i, j)));
				}
				for (int k = i + 1; k < l1.stops.size(); k++)
					for (StubPlaces.Line l2 : c.lines) {
						if (l2.name.equals(l1.name) || policy == 6 && l2.type == 1)
							continue;
						int m = l2.stops.indexOf(l1.stops.get(k));
						for (Access b : to) {
							int n = l2.stops.indexOf(b.stop);
							if (m >= 0 && n > m)
								keep(best, journey(a.walk, b.walk, end.pt, ride(c, l1, i, k), ride(c, l2, m, n)));
						}
					}
			}
		}
		if (best.isEmpty())
			return null;
		List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>(best.values());
		Collections.sort(plans, new Comparator<MKTransitRoutePlan>() {
			public int compare(MKTransitRoutePlan a, MKTransitRoutePlan b) {
				int by = 0;
				if (policy == 4)
					by = a.getNumLines() - b.getNumLines();
				else if (policy == 5)
					by = a.walk - b.walk;
				return by != 0 ? by : a.time - b.time;
			}
		});
		MKTransitRouteResult res = new MKTransitRouteResult();
		res.plans.addAll(plans.subList(0, Math.min(MAX_PLANS, plans.size())));
		return res;
	}

	/** One plan for each sequence of lines: the quickest. */
	private static void keep(Map<String, MKTransitRoutePlan> best, MKTransitRoutePlan plan) {
		String key = "";
		for (MKLine l : plan.lines)
			key += l.title + "|";
		MKTransitRoutePlan old = best.get(key);
		if (old == null || plan.time < old.time)
			best.put(key, plan);
	}
}
