// Stand-in for the map providers' search servers: the places, stops and lines of a few cities, read
// from stub-places.json, and the searches the SDK stand-ins answer from them.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubPlaces {
	/** Places this close to a point are "near" it, in metres. */
	public static final double NEAR = 2000;
	/** A point this close to a city's places lies in that city, in metres. */
	public static final double CITY_RANGE = 30000;

	public static final class Place {
		public String name;
		public GeoPoint pt;
	}

	public static final class Line {
		public String name, first, last, uid;
		public int type, price;
		public List<Place> stops = new ArrayList<Place>();

		/** The line's name with its direction, as the search servers title it. */
		public String title() {
			return name + "(" + stops.get(0).name + "-" + stops.get(stops.size() - 1).name + ")";
		}
	}

	public static final class City {
		public String name, address;
		public List<Place> places = new ArrayList<Place>();
		/** Each line twice, once for each direction. */
		public List<Line> lines = new ArrayList<Line>();

		public GeoPoint centre() {
			long la = 0, lo = 0;
			for (Place p : places) {
				la += p.pt.getLatitudeE6();
				lo += p.pt.getLongitudeE6();
			}
			return new GeoPoint((int) (la / places.size()), (int) (lo / places.size()));
		}

		public Place place(String name) {
			for (Place p : places)
				if (p.name.equals(name))
					return p;
			return null;
		}

		public boolean isStop(Place p) {
			for (Line l : lines)
				if (l.stops.contains(p))
					return true;
			return false;
		}

		/** Places within range of the point, nearest first. */
		public List<Place> near(final GeoPoint pt, double range) {
			List<Place> found = new ArrayList<Place>();
			for (Place p : places)
				if (distance(p.pt, pt) <= range)
					found.add(p);
			Collections.sort(found, new Comparator<Place>() {
				public int compare(Place a, Place b) {
					return Double.compare(distance(a.pt, pt), distance(b.pt, pt));
				}
			});
			return found;
		}
	}

	private static List<City> cities;

	public static synchronized List<City> cities() {
		if (cities == null) {
			cities = new ArrayList<City>();
			try {
				InputStream in = StubPlaces.class.getResourceAsStream("/stub-places.json");
				String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				JSONArray ja = new JSONObject(text).getJSONArray("cities");
				for (int i = 0; i < ja.length(); i++)
					cities.add(parseCity(ja.getJSONObject(i)));
			} catch (Exception e) {
				throw new IllegalStateException("stub-places.json", e);
			}
		}
		return cities;
	}

	private static City parseCity(JSONObject jo) throws Exception {
		City c = new City();
		c.name = jo.getString("name");
		c.address = jo.getString("address");
		JSONArray ps = jo.getJSONArray("places");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			Place place = new Place();
			place.name = p.getString("name");
			place.pt = new GeoPoint((int) Math.round(p.getDouble("lat") * 1E6),
					(int) Math.round(p.getDouble("lon") * 1E6));
			c.places.add(place);
		}
		JSONArray ls = jo.getJSONArray("lines");
		for (int i = 0; i < ls.length(); i++) {
			JSONObject l = ls.getJSONObject(i);
			for (int dir = 0; dir < 2; dir++) {
				Line line = new Line();
				line.name = l.getString("name");
				line.type = l.getInt("type");
				line.first = l.getString("first");
				line.last = l.getString("last");
				line.price = l.getInt("price");
				line.uid = c.name + ":" + line.name + ":" + dir;
				JSONArray stops = l.getJSONArray("stops");
				for (int k = 0; k < stops.length(); k++)
					line.stops.add(c.place(stops.getString(dir == 0 ? k : stops.length() - 1 - k)));
				c.lines.add(line);
			}
		}
		return c;
	}

	/** The city of that name ("北京" or "北京市"), or null. */
	public static City city(String name) {
		if (name == null)
			return null;
		for (City c : cities())
			if (name.startsWith(c.name) || c.name.startsWith(name) && name.length() > 0)
				return c;
		return null;
	}

	/** The city whose places lie in range of the point, or null. */
	public static City cityAt(GeoPoint pt) {
		for (City c : cities())
			if (!c.near(pt, CITY_RANGE).isEmpty())
				return c;
		return null;
	}

	public static Line line(String uid) {
		for (City c : cities())
			for (Line l : c.lines)
				if (l.uid.equals(uid))
					return l;
		return null;
	}

	/** Metres between two points (equirectangular, good for a city). */
	public static double distance(GeoPoint a, GeoPoint b) {
		double la1 = Math.toRadians(a.getLatitudeE6() / 1E6), la2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dlo = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double x = dlo * Math.cos((la1 + la2) / 2), y = la2 - la1;
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	private StubPlaces() {
	}
}
