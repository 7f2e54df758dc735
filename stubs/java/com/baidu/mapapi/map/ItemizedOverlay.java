// Stand-in for the Baidu map SDK's itemized overlay: the items added to it, and the tap hook the
// map view calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();
	protected final Drawable marker;
	protected final MapView mapView;

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void removeAll() {
		items.clear();
	}

	/** The items added, as a map draws them. */
	public List<Item> getAllItem() {
		return items;
	}

	protected Item createItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
