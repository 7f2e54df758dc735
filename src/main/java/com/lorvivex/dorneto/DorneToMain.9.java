package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.tencent.mapapi.map.MapActivity;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements MKOfflineMapListener,
		GestureDetector.OnGestureListener {
	// preference key recording that the app has been shared to weixin
	public static String shared2WeixinString = "shared2WeixinString";

	/**
	 * Static, so the map view is shared by every instance of this activity.
	 */
	static MapView mMapView = null;

	Activity myActivity;

	int mCitySelectionID = 0;

	boolean mBackPressed = false;

	boolean mShared2weibo = false;

	boolean mShared2weixin = false;

	int mPoiSearchingMode = 0;

	EditText editStart;
	EditText editEnd;

	// popup window

	PopupWindow mPopupWindow;

	// which point is being clicked...
	int myListPosition = 65535;

	// which point's popup window are you watching...
	int mPopListPosition = -1;

	boolean dispSatelliteMap = false;
	boolean dispTrafficMap = false;

	static String myFolderName = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/DorneTo";

	SimpleAdapter mySimpleAdapter = null;

	int mListViewShareDrawble = R.drawable.weibo;

	MKSearch mSearch = null; // 搜索模块

	String mSearchingCity = null;

	MKPlanNode mCurrentNode = new MKPlanNode(); // hold current location

	MKPlanNode mStartNode = new MKPlanNode(); // hold the start point

	MKPlanNode mEndNode = new MKPlanNode(); // hold the end point

	MKTransitRouteResult transitRouteResult = null; // hold the result plan

	LocationChoiceOverlay locationChoiceOverlay = null;

	int mLocationChoiceMode = -1;

	int mReverseCodeMode = -1;

	String referenceLink = "http://3g.gfan.com/index.php?/detail/index/264653";

	/**
	 * 设置终点的红点坐标
	 * 
	 * @param geoPt
	 *            经纬度
	 */
	void setEndPointGeo(GeoPoint geoPt) {

		// The end node and the reverse geocode request are updated even when no choice overlay
		// exists; only the marker depends on it.
		mEndNode.pt = geoPt;
		mSearch.reverseGeocode(geoPt);
		mReverseCodeMode = 1;
		// Replaces any earlier marker with a single end marker and centers the map on it.
		if (locationChoiceOverlay != null) {
			locationChoiceOverlay.removeAll();
			Drawable marker = getResources().getDrawable(R.drawable.myend); // 得到需要标在地图上的资源
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight()); // 为maker定义位置和边界
			mMapView.getController().animateTo(geoPt); // 把制定经纬度的点显示在地图的中心位置

			OverlayItem overlayitem = new OverlayItem(geoPt, "起点", ""); // 创建OverlayItem用来放置需要在地图上标注的元素

			overlayitem.setMarker(marker); // 在overlayitem上设置需要标在地图上的资源

			locationChoiceOverlay.addItem(overlayitem);
			mMapView.refresh();
		}
	}

	/**
	 * show overlay of choice location
	 * 
	 * @param startOrEnd
	 *            start(0) or end(1)
	 */
	void ShowLocationChoiceOverLay(int startOrEnd) {
		// Stored before any early return, so the mode holds even when a POI search starts instead.
		mLocationChoiceMode = startOrEnd;

		HideIME();

		// 处理图标
		Drawable marker;
		if (startOrEnd == 0) {
			marker = getResources().getDrawable(R.drawable.mystart); // 得到需要标在地图上的资源

			editStart.requestFocus();
		} else {
			marker = getResources().getDrawable(R.drawable.myend); // 得到需要标在地图上的资源

			editEnd.requestFocus();
		}
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight()); // 为maker定义位置和边界

		// Every overlay is dropped and a fresh choice overlay becomes the only one.
		locationChoiceOverlay = new LocationChoiceOverlay(marker, myActivity,
				mMapView, startOrEnd);
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(locationChoiceOverlay);
		// 将当前位置或者点坐标居中显示
		if (startOrEnd == 0) {
			// Without a start point a city POI search starts and the method returns before the map
			// is shown or refreshed.
			if (mStartNode.pt == null) {
				startLocationPoiSearching(0); // 搜索地址
				return;
			} else {
				mMapView.getController().animateTo(mStartNode.pt); // 把制定经纬度的点显示在地图的中心位置
				OverlayItem overlayitem = new OverlayItem(mStartNode.pt, "起点", ""); // 创建OverlayItem用来放置需要在地图上标注的元素
				overlayitem.setMarker(marker); // 在overlayitem上设置需要标在地图上的资源
				locationChoiceOverlay.addItem(overlayitem);
			}
		} else {
			// With only a start point known, the map centers on it and marks it with the end
			// marker.
			if (mEndNode.pt == null) { // it may be start has been given a point
										// and we focus on end point...then do it
										// right.
				if (mStartNode.pt == null) { // no point
					startLocationPoiSearching(1); // 搜索地址
					return;
				} else {
					mMapView.getController().animateTo(mStartNode.pt); // at
																		// least
																		// we
																		// focus
																		// on
																		// the
																		// start
																		// point
					OverlayItem overlayitem = new OverlayItem(mStartNode.pt,
							"终点", ""); // 创建OverlayItem用来放置需要在地图上标注的元素
					overlayitem.setMarker(marker); // 在overlayitem上设置需要标在地图上的资源
					locationChoiceOverlay.addItem(overlayitem);
				}
			} else {
				mMapView.getController().animateTo(mEndNode.pt); // 把制定经纬度的点显示在地图的中心位置

				OverlayItem overlayitem = new OverlayItem(mEndNode.pt, "终点", ""); // 创建OverlayItem用来放置需要在地图上标注的元素

				overlayitem.setMarker(marker); // 在overlayitem上设置需要标在地图上的资源

				locationChoiceOverlay.addItem(overlayitem);
			}
		}

		// Satellite and traffic modes are reapplied each time the choice overlay is shown.
		if (mMapView.getVisibility() != View.VISIBLE) {
			mMapView.setVisibility(View.VISIBLE);
		}
		mMapView.setSatellite(dispSatelliteMap);
		mMapView.setTraffic(dispTrafficMap);
		mMapView.refresh();
	}

	/**
	 * check start or end click and search
	 * 
	 * @param mode
	 *            0 start 1 end
	 */
	void startLocationPoiSearching(int mode) {
		// Any mode other than 0 is treated as the end point.
		if (mode == 0) {
			mPoiSearchingMode = 3;// find start location for the right plan
		} else {
			mPoiSearchingMode = 4;// find end location for the right plan
		}
		// The city name serves as both the search keyword and the city.
		mSearch.poiSearchInCity(mSearchingCity, mSearchingCity);
	}

	class CitySpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * 
		 * @param parent
		 *            spinner对象
		 * @param view
		 *            AdapterView中被选择的view
		 * @param position
		 *            选择项编号
		 * @param id
		 *            view的id
		 */
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Only stores the position; nothing is searched until it is used.
			mCitySelectionID = position;
		}

		/**
		 * @param parent
		 *            spinner对象
		 * 
		 */
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * spinner provider listener
	 */
	class ProvinceSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * 
		 * @param parent
		 *            spinner对象
		 * @param view
		 *            AdapterView中被选择的view
		 * @param position
		 *            选择项编号
		 * @param id
		 *            view的id
		 */
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// A province change repopulates the city spinner.
			updateCitiesSpinner(position);
		}

		/**
		 * @param parent
		 *            spinner对象
		 * 
		 */
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * show the dialog asking to share the app, or finish if nothing is left
	 * to share...
	 * 
	 * @param backPressed
	 *            true or false
	 */
	void ShareApp2SNS(final boolean backPressed) {
		// call share2weibo activity...
		LayoutInflater li = LayoutInflater.from(myActivity);
		final View shareApp2SNS = li.inflate(R.layout.share_app2sns_dialog,
				null);

		ImageButton shareApp2WeiboBtn = (ImageButton) shareApp2SNS
				.findViewById(R.id.shareapp2weibo_btn);
		// The click handler launches a share whether or not the button is later hidden.
		shareApp2WeiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartShareApp2Weibo();
			}
		});
		if (mShared2weibo && backPressed) {
			shareApp2WeiboBtn.setVisibility(View.INVISIBLE);
		}

		ImageButton shareApp2WeixinBtn = (ImageButton) shareApp2SNS
				.findViewById(R.id.shareapp2weixin_btn);
		shareApp2WeixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartShareApp2Weixin();
			}
		});
		// The weixin button is hidden whenever weixin is not installed, even when back was not
		// pressed; the weibo button hides only after a share and a back press.
		if ((mShared2weixin && backPressed) || !isWXInstalled()) {
			shareApp2WeixinBtn.setVisibility(View.INVISIBLE);
		}

		// With both buttons hidden there is nothing to offer, so the activity finishes without a
		// dialog.
		if (shareApp2WeiboBtn.getVisibility() != View.VISIBLE
				&& shareApp2WeixinBtn.getVisibility() != View.VISIBLE) {
			finish();
		} else {
			new android.app.AlertDialog.Builder(myActivity)
					.setIcon(R.drawable.baoquan)
					// 设置图标，图片id即可
					.setTitle("求分享!") // 设置标题
					.setView(shareApp2SNS).setPositiveButton("退出",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// This reads the field mBackPressed, not the backPressed
									// parameter, so the process exits only if the field is set.
									if (mBackPressed)
										System.exit(0);
								}
							}).show();
		}// 显示对话框
	}

	/**
	 * for share2weibo...
	 */
	void StartShareApp2Weibo() {

		String mPicUrl = null;
		// have a try of downloaded file...
		File mApkFile = new File(myFolderName + "/DorneTo.png");
		// The picture is attached only when the file exists and is non-empty; otherwise the extra
		// is null.
		if (mApkFile.exists() && mApkFile.length() != 0) {
			mPicUrl = myFolderName + "/DorneTo.png";
		}

		String mContent = shareApp2SNSString;
		reportComments("StartShareApp2Weibo");

		Intent i = new Intent(myActivity, MyShare2WeiboActivity.class);
		i.putExtra("com.weibo.android.content", mContent);
		i.putExtra("com.weibo.android.pic.uri", mPicUrl);
		// 输入经纬度坐标
		i.putExtra("com.weibo.android.dst.point.lon", "" + mCurrentNode.pt
				.getLongitudeE6() / 1E06);
		i.putExtra("com.weibo.android.dst.point.lat", "" + mCurrentNode.pt
				.getLatitudeE6() / 1E06);
		myActivity.startActivity(i);
	}

	void StartShareApp2Weixin() {
		String mPicUrl = null;
		// have a try of downloaded file...
		File mApkFile = new File(myFolderName + "/DorneTo.png");
		if (mApkFile.exists() && mApkFile.length() != 0) {
			mPicUrl = myFolderName + "/DorneTo.png";
		}

		String mContent = shareApp2SNSString;
		reportComments("StartShareApp2Weixin");

		Intent i = new Intent(myActivity, MyShare2WeixinActivity.class);
		i.putExtra("com.weixin.android.content", mContent);
		i.putExtra("com.weixin.android.pic.uri", mPicUrl);
		// 输入经纬度坐标
		i.putExtra("com.weixin.android.dst.point.lon", "" + mCurrentNode.pt
				.getLongitudeE6() / 1E06);
		i.putExtra("com.weixin.android.dst.point.lat", "" + mCurrentNode.pt
				.getLatitudeE6() / 1E06);
		myActivity.startActivity(i);

		// Recorded as soon as the sharing activity is started, not when the share completes.
		writeMyPreferences(shared2WeixinString, "true");
	}

	/**
	 * @param listPosition
	 *            which plan
	 */
	void ShareMyPlan2Weibo(int listPosition) {
		// Needs a route result; the position is checked against the plan count before getPlan.
		if (listPosition <= transitRouteResult.getNumPlan()) {
			MKTransitRoutePlan myPlan = transitRouteResult
					.getPlan(listPosition);

			GeoPoint geoPoint = myPlan.getEnd();

			String mContent = "#我爱公交车#http://3g.gfan.com/index.php?/detail/index/264653 ,@示例用户，收拾心情，出去走走，我要去";
			reportComments("ShareMyPlan2Weibo");

			// tell the system to call another activity...
			Intent i = new Intent(myActivity, MyShare2WeiboActivity.class);
			i.putExtra("com.weibo.android.content", mContent);
			// 输入经纬度坐标
			i.putExtra("com.weibo.android.dst.point.lon",
					"" + geoPoint.getLongitudeE6() / 1E06);
			i.putExtra("com.weibo.android.dst.point.lat",
					"" + geoPoint.getLatitudeE6() / 1E06);
			myActivity.startActivity(i);
		}
	}

	/**
	 * @param listPosition
	 *            which plan
	 */
	void ShareMyPlan2Weixin(int listPosition) {
		if (listPosition <= transitRouteResult.getNumPlan()) {
			MKTransitRoutePlan myPlan = transitRouteResult
					.getPlan(listPosition);

			GeoPoint geoPoint = myPlan.getEnd();

			// auto get the plan content...
			String mContent = GetTransitPlanDetail(listPosition);

			// Sharing to weixin is skipped when no plan detail is produced.
			if (mContent != null) {
				reportComments("ShareMyPlan2Weixin");

				// tell the system to call another activity...
				Intent i = new Intent(myActivity, MyShare2WeixinActivity.class);
				i.putExtra("com.weixin.android.content", mContent);
				// 输入经纬度坐标
				i.putExtra("com.weixin.android.dst.point.lon",
						"" + geoPoint.getLongitudeE6() / 1E06);
				i.putExtra("com.weixin.android.dst.point.lat",
						"" + geoPoint.getLatitudeE6() / 1E06);
				myActivity.startActivity(i);
			}
		}
	}

	void ShareMyPlan2Sms(int listPosition) {
		if (listPosition <= transitRouteResult.getNumPlan()) {
			MKTransitRoutePlan myPlan = transitRouteResult
					.getPlan(listPosition);

			GeoPoint geoPoint = myPlan.getEnd();

			// auto get the plan content...
			String briefContent = GetTransitPlanBrief(listPosition, false);
			String detailContent = GetTransitPlanDetail(listPosition);

			reportComments("ShareMyPlan2Sms");

			// tell the system to call another activity...
			Intent i = new Intent(myActivity, MyShare2SmsActivity.class);
			i.putExtra("com.sms.android.briefcontent", briefContent);
			i.putExtra("com.sms.android.detailcontent", detailContent);
			i.putExtra("com.sms.android.applink", referenceLink);
			// 输入经纬度坐标
			i.putExtra("com.sms.android.dst.point.lon",
					"" + geoPoint.getLongitudeE6() / 1E06);
			i.putExtra("com.sms.android.dst.point.lat",
					"" + geoPoint.getLatitudeE6() / 1E06);
			myActivity.startActivity(i);
		}
	}

	void SavePlan2HistoryInDB(int listPosition) {
		if (listPosition <= transitRouteResult.getNumPlan()) {
			String mContent = "";
			// Both stored records start with the same city, endpoints and save time, each line
			// ending in CRLF.
			mContent += "城市:" + mSearchingCity + "\r\n";
			mContent += "起点：" + mStartNode.name + "\r\n";
			mContent += "终点：" + mEndNode.name + "\r\n";
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy年MM月dd日   HH:mm:ss     ");
			Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
			String curDateStr = formatter.format(curDate);
			mContent += "保存时间：" + curDateStr + "\r\n";

			String detailParam = mContent + GetTransitPlanDetail(listPosition); // 保存所有详细参数，方便具体查阅

			String briefParam = mContent + GetTransitPlanBrief(listPosition, true); // 保存部分简单参数，方便快速匹配是否存在，删除某条记录也依此为主

			DorneToDBService myDbService = new DorneToDBService(this);

			myDbService.insert(briefParam, detailParam);

			Toast.makeText(myActivity, "记录已经保存，可到历史页面查询", Toast.LENGTH_LONG).show();

			// Closed only after the insert and the toast.
			myDbService.close();
		}
	}

	/**
	 * @param listPosition
	 *            which plan
	 */
	void SavePlan2History(int listPosition) {
		if (listPosition <= transitRouteResult.getNumPlan()) {
			SavePlan2HistoryInDB(listPosition);
		}
	}

	/**
	 * this is used to hide popwindow...sometimes it's necessary.
	 */
	void HidePopWindow4Sharing() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * @param bv
	 *            view the popup window is anchored to.
	 * @param width
	 *            width of the popup window.
	 * @param height
	 *            a third of the popup window's height.
	 */
	void DispPopWindow4Sharing(View bv, int width, int height) {
		// Offsets for showAsDropDown: with an anchor 90 px wide and 40 px high, x is -(90 + 30) =
		// -120 and y is -80, so the popup opens left of the anchor and overlaps it vertically.
		int btn_move_x = -(bv.getWidth() + bv.getWidth() / 3);
		int btn_move_y = bv.getHeight() * (-2);
		// The popup is built only once and then reused; the share listeners read myListPosition
		// when clicked, not when the popup was created.
		if (mPopupWindow == null) {
			mPopListPosition = myListPosition;

			// 加载popupwindow视图
			View view = this.getLayoutInflater().inflate(R.layout.popupwindow,
					null);
			// 实例化popupwindow
			mPopupWindow = new PopupWindow(view, width, height * 3);
			mPopupWindow.setTouchable(true);
			ImageButton btnShare2Weibo = (ImageButton) view
					.findViewById(R.id.share2weibo_button);
			btnShare2Weibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareMyPlan2Weibo(myListPosition);
				}

			});
			ImageButton btnShare2Weixin = (ImageButton) view
					.findViewById(R.id.share2weixin_button);
			btnShare2Weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareMyPlan2Weixin(myListPosition);
				}

			});
			ImageButton btnShare2Sms = (ImageButton) view
					.findViewById(R.id.share2sms_button);
			btnShare2Sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareMyPlan2Sms(myListPosition);
				}

			});

			// While the popup shows, the refresh timer is stopped and the list redraws with the
			// share icon.
			mPopupWindow.showAsDropDown(bv, btn_move_x, btn_move_y);
			StopRefeshTimer();
			mListViewShareDrawble = R.drawable.share;
			mySimpleAdapter.notifyDataSetChanged();
		} else {
			// Same row toggles the popup, and the refresh timer restarts only when it is dismissed
			// here; a different row moves the popup to the new anchor.
			if (mPopListPosition == myListPosition) {
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					StartRefeshTimer();
				} else {
					mPopupWindow.showAsDropDown(bv, btn_move_x, btn_move_y);
					StopRefeshTimer();
					mListViewShareDrawble = R.drawable.share;
					mySimpleAdapter.notifyDataSetChanged();
				}
			} else {
				mPopupWindow.dismiss();
				mPopListPosition = myListPosition;
				mPopupWindow.showAsDropDown(bv, btn_move_x, btn_move_y);
				StopRefeshTimer();
				mListViewShareDrawble = R.drawable.share;
				mySimpleAdapter.notifyDataSetChanged();
			}
		}

	}

	void RiseSuggestionOnExit() {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean value = false;

		// fling event, hide the popup window if have a plan...
		HidePopWindow4Sharing();

		// Any exception while reading the display is printed and the fling reports false.
		try {
			// 刷新
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager mWm = DorneToMain.this.getWindowManager();
			if (mWm == null) {
				System.out.print("windowManager is null");
			} else {
				Display mDisp = mWm.getDefaultDisplay();
				if (mDisp == null) {
					System.out.print("defalt disp is null");
				} else {
					mDisp.getMetrics(dm);

					if (e1 != null && e2 != null)// 避免空指针
					{
						// Left swipe needs more than a quarter of the screen width horizontally
						// and less than a fifth of the height vertically, both strict; on a
						// 480x800 screen that is over 120 px across and within ±160 px down, with
						// integer division.
						if ((e1.getX() - e2.getX() > dm.widthPixels / 4)
								// 条件一表示：起始位置至终止位置应大于屏幕的1/4
								&& (e1.getY() - e2.getY() < dm.heightPixels / 5)
								&& (e1.getY() - e2.getY() > -(dm.heightPixels / 5))) {
							// 条件二、三表示：垂直位移应在一个屏幕的1/5以内
							// 向左滑动

							sendLeftGestureToTabhost();

							value = true;

						} else if ((e2.getX() - e1.getX() > dm.widthPixels / 4)
								&& (e2.getY() - e1.getY() < dm.heightPixels / 5)
								&& (e2.getY() - e1.getY() > -(dm.heightPixels / 5))) {
							// 向右滑动
							// 不需要对向右滑动进行反应，因为向右滑回来太容易...
						}
					} else {
						System.out
								.print("onFling e1 == null || e2 == null");
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True only when a left swipe was sent to the tab host.
		return value;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	class DorneToCityAndSite {
		private String mCity;
		private String mSite;

		DorneToCityAndSite(String city, String site) {
			mCity = city;
			mSite = site;
		}

		public String getCity() {
			return mCity;
		}

		public String getSite() {
			return mSite;
		}
	}

	// asks the user to choose a city when the tab host broadcasts the request
	public class DorneToMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Action is compared ignoring case; a null action throws and is caught below.
				if (intent.getAction().equalsIgnoreCase("ILOVEBUSTAB.ASK.4.CHOOSE_CITY")) {
					ask4ChooseCity("请选择你需要的城市");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
