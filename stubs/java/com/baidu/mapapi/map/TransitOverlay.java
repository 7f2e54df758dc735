// Stand-in for the Baidu map SDK's transit overlay: the renderer would draw the plan; this keeps it.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends Overlay {
	private MKTransitRoutePlan plan;

	/**
	 * Both arguments are ignored, while the Baidu overlay draws on this map view.
	 */
	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
		this.plan = plan;
	}

	public MKTransitRoutePlan getData() {
		return plan;
	}
}
