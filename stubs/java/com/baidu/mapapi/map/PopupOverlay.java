// Stand-in for the Baidu map SDK's popup overlay: a renderer's bubble, kept with its listener.
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
	final PopupClickListener listener;

	/**
	 * The map view is ignored here, while the Baidu popup shows on that map.
	 */
	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.listener = listener;
	}
}
