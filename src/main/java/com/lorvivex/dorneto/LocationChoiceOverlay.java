/*
 * Baidu map overlay that shows one marker for picking the route start or end and passes each
 * tapped point to DorneToMain. Mode 0 edits the start, and any other mode edits the end.
 */
package com.lorvivex.dorneto;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/** 
 * 点击地图来选择 起点或终点时使用的覆盖物。
 * */
class LocationChoiceOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Only the first entry is ever shown, because createItem always returns index 0 and size is
	 * fixed at 1.
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

	DorneToMain myLoveBusMain;
	static PopupOverlay pop = null; // 弹出泡泡图层

	// choiceMode:
	//             =0 : define the start point. This can also re-set the start!
	//             otherwise : define the end point. This can also re-set the end!
	int choiceMode = -1;

	public LocationChoiceOverlay(Drawable marker, Context context, MapView mapView, int mode) {
		super(marker, mapView);
		this.myLoveBusMain = (DorneToMain) context;
		choiceMode = mode;

		if (choiceMode == 0) 
			mGeoList.add(new OverlayItem(myLoveBusMain.mStartNode.pt, "起点", "")); 
		else 
		{
			// When no end point exists yet, the end marker starts at the start node's position.
			if( myLoveBusMain.mEndNode.pt != null )
				mGeoList.add(new OverlayItem(myLoveBusMain.mEndNode.pt, "终点", "")); 
			else
				mGeoList.add(new OverlayItem(myLoveBusMain.mStartNode.pt, "终点", "")); 
		}

		// The field is static, so each new overlay replaces the popup shared by all instances, and
		// its click callback does nothing.
		pop = new PopupOverlay(DorneToMain.mMapView, new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
			}
		});
	}

	public void updateOverlay() {

	}

	@Override
	public boolean onTap(GeoPoint gp, MapView arg1) {
		if (choiceMode == 0) {
			myLoveBusMain.setStartPointGeo(gp);
		} else {
			myLoveBusMain.setEndPointGeo(gp);
		}

		// The point reaches DorneToMain before the base class handles the tap.
		return super.onTap(gp, arg1);
	}

	@Override
	protected OverlayItem createItem(int arg0) {
		return mGeoList.get(0); // 始终只有一个覆盖项
	}

	@Override
	public int size() {
		return 1;
	}
}
