package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.dorneto.util.Province;
import com.tencent.mapapi.map.LocationListener;
import com.tencent.mapapi.map.LocationManager;
import com.tencent.mapapi.map.MapActivity;
import com.tencent.mapapi.map.MapController;
import com.tencent.mapapi.map.QSearch;
import com.tencent.mapapi.poi.QGeocoderInfo;
import com.tencent.mapapi.poi.QPlaceMark;
import com.tencent.mapapi.poi.QPoiResult;
import com.tencent.mapapi.route.QBusLineInfo;
import com.tencent.mapapi.route.QRouteSearchResult;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements MKOfflineMapListener,
		GestureDetector.OnGestureListener {
	/**
	 * This is static, so it is shared by all instances; each initMapView call replaces it.
	 */
	static MapView mMapView = null;
	static String myFolderName = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/DorneTo";
	LocationClient mLocationClient;
	ProgressDialog mProgressDialog;
	private GestureDetector detector;
	Timer m30SecTimer, m5SecTimer;
	Timer mTimer;
	TimerTask mStartup30SecTimerTask, mStartup5SecTimerTask;
	TimerTask mTimerTask;
	Activity myActivity;
	long mStartupTime;

	private ArrayAdapter<String> citiesAdapter;
	AlertDialog.Builder displayBuilder;
	EditText editEnd;
	EditText editStart;
	HttpGet httpRequest;
	String[] knownLines;
	View mChooseCityDlg;
	PopupWindow mPopupWindow;
	MapController mSosoMapController;
	com.tencent.mapapi.map.MapView mSosoMapView;
	private ArrayAdapter<String> princesAdapter;
	private long lastOnlineTime = 0L;
	private boolean firstTime = true;
	private boolean mCheckOfflineMap = true;
	private boolean mCheckVersionStartup = true;
	private boolean mNoDetailInPS = true;
	int successTimes = 0;
	int mPrinvinceSelectionID = 0;
	private String[] cities = null;
	int mCitySelectionID = 0;
	Spinner citiesSpn = null;
	DorneToMainReceiver mReceiver = null;
	boolean mShared2weibo = false;
	boolean mShared2weixin = false;
	boolean mDownloadingApk = false;
	int apkLength = 0;
	int apkPkgRecved = 0;
	boolean mDisplayPkgRatio = false;
	File mApkFile = new File(myFolderName + "/DorneTo.apk");
	boolean mApkReady = false;
	boolean mAutoServerVersionChecked = false;
	int mPoiSearchingMode = 0;
	boolean confirmed2Exit = false;
	int mNetworkState = 0;
	MKTransitRouteResult myTransitRouteResult = null;
	HashMap<String, Object> mBusDetailResult = new HashMap<String, Object>();
	/**
	 * The array holds two entries, and an index of -1 means none is chosen yet.
	 */
	MKPoiInfo[] busLinePoiInfo = new MKPoiInfo[2];
	int mBusLinePoiInfoIndex = -1;
	boolean startChanged = false;
	int mLocationFailedTimes = 0;
	int mPoiFailedTimes = 0;
	int myListPosition = 65535;
	int mPopListPosition = -1;
	int mSearchingMode = 6;
	ImageButton mBtnSpkEnd = null;
	ImageButton mBtnSpkStart = null;
	String[] mySpkPoi = null;
	ListView myListView = null;
	SimpleAdapter mySimpleAdapter = null;
	int mListViewShareDrawble = R.drawable.weibo;
	MKSearch mSearch = null;
	Socket socket = null;
	String mCurrentCity = "";
	String mSearchingCity = null;
	String mySite = "";
	int latitudeE6 = 0;
	int longitudeE6 = 0;
	MKPlanNode mCurrentNode = new MKPlanNode();
	ArrayList<MKPoiInfo> mPoiList = null;
	MKPlanNode mStartNode = new MKPlanNode();
	MKPlanNode mEndNode = new MKPlanNode();
	int numPlan = 0;
	String[] myPlanArray = null;
	int[] myPlanNum = null;
	int displayModelInMainView = -1;
	int spking_status = 0;
	MKTransitRouteResult transitRouteResult = null;
	int mRoutePlanIndex = -1;
	int mLineNumIndex = -1;
	MKTransitRoutePlan transitRoutePlan = null;
	TransitOverlay lastTransitOverlay = null;
	LocationChoiceOverlay locationChoiceOverlay = null;
	int mLocationChoiceMode = -1;
	int mReverseCodeMode = -1;
	String serverLink = "http://www.transit-server.example/";
	String chkVersionLink = serverLink + "chkver.php?";
	String reportQueryResultLnk = serverLink + "reportQueryResult.php?";
	String reportCommentsLnk = serverLink + "reportComments.php?";
	String downloadLink = "http://3g.gfan.com/index.php?/index/download/264653";
	String referenceLink = "http://3g.gfan.com/index.php?/detail/index/264653";
	String downloadLink2 = "http://www.eoemarket.com/download/95909_1.apk";
	String donwloadLink3 = "http://down.apk.hiapk.com/Download?aid=1545240&module=256&info=EWIxcmxRpE5mjw%3D%3D&rel=nofollow";
	String myPhoneModel = null;
	String myOSVersion = null;
	String myDeviceID = null;
	String myLanguage = null;
	String currentVersionName = "";
	private MKOfflineMap mOffline = null;
	int myCityID = -1;
	int mOfflineStatus = 0;
	boolean mReminderOffline = true;
	boolean mOfflineMapDisplayed = false;
	boolean mBaiduLocationFailed = false;
	boolean mSosoLocationFailed = false;
	boolean mMapLocationReversed = false;
	LocationManager mSosoLocManager = null;
	LocationListener mSosoLocListener = null;
	int mSosoLocationNullTimes = 0;

	public class DorneToMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast without an action throws here, and the exception is caught below.
				if (intent.getAction().equalsIgnoreCase(
						"ILOVEBUSTAB.ASK.4.CHOOSE_CITY")) {
					ask4ChooseCity("请选择你需要的城市");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private QSearch mQsearch;
	private Handler mHandler;
	class DorneToCityAndSite {
		private String mCity, mSite;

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

	// Soso逆地理编码回调，只使用onGetReverseGeocoder
	QSearch.QSearchListener listenerQsearch = new QSearch.QSearchListener() {
		@Override
		public void onGetReverseGeocoder(int resultCode, QPlaceMark addr) {
			// A result code of 0 means success; any other code counts as a Soso location failure.
			if (resultCode == 0) {
				String cityName = mQsearch.getCityNameByPos(addr.point);
				String siteName = addr.name;
				ToastShowShort("soso city:" + cityName + " site:" + siteName);
				// The result is dropped if the map location was already reverse-geocoded or if
				// either name is null.
				if (!mMapLocationReversed && siteName != null && cityName != null) {
					reportComments("SOSO Location Successfully");
					sendSosoCityAndSiteReversed(cityName, siteName);
				}
			} else {
				ToastShowShort("onGetReverseGeocoder no result");
				setSosoLocationFailed();
			}
		}

		@Override
		public void onGetBusLineSearch(int resultCode, QBusLineInfo busLineInfo) {
			// Only reverseGeocode is ever issued on mQsearch, so the other callbacks are not
			// expected to fire.
			ToastShowShort("error: can't enter onGetBusLineSearch");
		}

		@Override
		public void onGetGeocoder(int resultCode, QGeocoderInfo geocodeInfo) {
			ToastShowShort("error: can't enter onGetGeocoder");
		}

		@Override
		public void onGetPoiSearch(int resultCode, QPoiResult poiResult) {
			ToastShowShort("error: can't enter onGetPoiSearch");
		}

		@Override
		public void onGetRouteSearchResult(int resultCode, QRouteSearchResult routeResult) {
			ToastShowShort("error: can't enter onGetRouteSearchResult");
		}

		@Override
		public void onGetSmartTrips(int resultCode, List<String> trips) {
			ToastShowShort("error: can't enter onGetSmartTrips");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStartupTime = System.currentTimeMillis();
		myActivity = this;
		getDeviceID();
		// Without a network only the exit dialog is shown: no layout is set and no handler, timers
		// or location services are created.
		if (!GetNetworkState()) {
			DisplayNoNewtorkToExit();
		} else {
			sendUpdateNetworkStatus(mNetworkState);
			setContentView(R.layout.main);
			restoreNoWifiDispMode();
			DisplayProgressDiglog("欢迎使用\"我爱公交车\",请稍后，正在为您初始化网络，谢谢！");
			// The handler must exist before the location services and timers start, because their
			// callbacks post to mHandler.
			initMsgHandle();
			// 未捕获的异常写入日志后退出
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					System.out.println(ex.getLocalizedMessage());
					WriteLog(ex.getLocalizedMessage());
					WriteLog("\r\n" + ex.toString());
					finish();
				}
			});
			mTimer = new Timer();
			startLocationService();
			// This must follow setContentView, because it looks up sosoMapView from the layout.
			startSosoLocationReverse();
			delayInit();
			start30SecondTimer();
		}
	}

	/**
	 * This can be called repeatedly. Each resource is released only while its field is still
	 * non-null.
	 */
	void stopSosoMap() {
		if (mSosoLocManager != null) {
			// 移除位置监听
			mSosoLocManager.removeUpdates(mSosoLocListener);
			// 停止位置管理
			mSosoLocManager.disableProvider();
			// 释放位置管理资源
			mSosoLocManager.release();
			mSosoLocManager = null;
		}
		mSosoMapView = null;
		if(mQsearch != null) {
			mQsearch.clear();
			mQsearch = null;
		}
	}

	/**
	 * Tencent (Soso) location runs in parallel with Baidu location. The first non-null fix stops
	 * further updates and triggers a single reverse-geocode lookup.
	 */
	void startSosoLocationReverse() {
		mSosoMapView = (com.tencent.mapapi.map.MapView) findViewById(R.id.sosoMapView);

		mSosoLocListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if(location == null) {
					mSosoLocationNullTimes++;
					// The fourth null fix marks Soso location as failed. The counter is never
					// reset.
					if(mSosoLocationNullTimes > 3)
						setSosoLocationFailed();
				}
				else {
					double iLongti = location.getLongitude();
					double iLatitu = location.getLatitude();
					// Updates are removed before the lookup so that later fixes cannot start
					// another reverse geocode.
					mSosoLocManager.removeUpdates(mSosoLocListener);	// 移除位置监听
					mSosoLocManager.disableProvider();
					if (mQsearch == null) {
						mQsearch = new QSearch(mSosoMapView, listenerQsearch);	// 初始化QSearch,mSosoMapView为MapView的对象
					}
					// Degrees are scaled to integer micro-degrees, and the cast truncates: 39.9151
					// becomes 39915100.
					com.tencent.mapapi.map.GeoPoint sosoGP = new com.tencent.mapapi.map.GeoPoint(
							(int) (iLatitu * 1E6), (int) (iLongti * 1E6));
					mQsearch.reverseGeocode(sosoGP);
				}
			}
		};
		// The listener must be assigned before updates are requested. The provider is enabled only
		// after the listener is registered.
		mSosoLocManager = LocationManager.getInstance();				// 初始化位置管理
		mSosoLocManager.requestLocationUpdates(mSosoLocListener);
		// 启动位置监听
		mSosoLocManager.enableProvider(this);
	}
	boolean mBackPressed = false;
	/**
	 * The final POI failure is handled only once Baidu location has also failed. Otherwise this
	 * just tears down Soso and reports.
	 */
	void setSosoLocationFailed() {
		mSosoLocationFailed = true;
		if(mSosoLocationFailed && mBaiduLocationFailed)
			handlePoiFinalFailed();
		stopSosoMap();
		reportComments("SosoLocationFailed");
	}
	/**
	 * Message 19 carries the city and site. The 30-second timer is stopped only if the message was
	 * actually posted. With a null handler nothing is sent and the timer keeps running.
	 */
	void sendSosoCityAndSiteReversed(String cityName, String siteName) {
		DorneToCityAndSite myCityAndSite = new DorneToCityAndSite(cityName, siteName);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = 19;
			msg.obj = myCityAndSite;
			mHandler.sendMessage(msg);
			stop30SecondTimer();
		}
	}
	void sendLineDetailGotMsg() {
		if(mHandler != null) {
			Message msg = new Message();
			msg.what = 20;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * There is no null check here, so this may only be called after initMsgHandle.
	 */
	void sendDelayInitMsg() {
		mHandler.sendEmptyMessage(12);
	}

	/**
	 * The order matters: the search and map view are set up and the buttons exist before any
	 * location callback can arrive.
	 */
	void delayInit() {
		initMySearch();
		
		initMapView();

		initButtons();

		requestLocation();
	}

	// 获取省份资源
	static private String[] provinces = null;
	ArrayList<Province> provincesArray;
	/**
	 * If the parsed list is empty, the shared static provinces array keeps its previous value,
	 * which may be null.
	 */
	void getProvinces() {
		provincesArray = Province.parseCitys(myActivity);
		int size = provincesArray.size();
		if (size > 0) {
			provinces = new String[size];
			for (int i = 0; i < size; i++)
				provinces[i] = provincesArray.get(i).name;
		} else {
			return;
		}
	}

	/**
	 * The Baidu map starts hidden at zoom level 15.
	 */
	void initMapView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().enableClick(true);
		mMapView.getController().setZoom(15);
		mMapView.setDoubleClickZooming(true);
		mMapView.setVisibility(View.INVISIBLE);
	}

	void startLocationService() {
		DorneToApp app = (DorneToApp) this.getApplication();
		mLocationClient = app.mLocationClient;
		setLocationOption();
		mLocationClient.start();
	}

	void stopLocationService() {
		DorneToApp app = (DorneToApp) this.getApplication();
		mLocationClient = app.mLocationClient;
		setLocationOption();
		mLocationClient.stop();
	}

	/**
	 * @brief 设置定位参数，包括定位模式（坐标类型），定位服务（服务名），是否需要地址信息，定位结果最少更新间隔，
	 * 是否需要位置描述
	 */
	void setLocationOption() {
		DorneToApp app = (DorneToApp) this.getApplication();
		mLocationClient = app.mLocationClient;
		
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度,默认值gcj02
		option.setServiceName("com.lorvivex.dorneto.baiduservice");
		option.setAddrType("all");		// 返回的定位结果包含地址信息
		option.setPoiExtraInfo(true);
		option.setScanSpan(0);
		option.setPriority(2);		// 设置GPS优先,还是Network优先
		option.setPoiNumber(10);	// 最多返回POI个数
		option.disableCache(true);	// 禁止启用缓存定位
		mLocationClient.setLocOption(option);
	}
	/**
	 * This does nothing, not even the toast, unless the client was already started by
	 * startLocationService.
	 */
	void requestLocation() {
		DorneToApp app = (DorneToApp) this.getApplication();
		mLocationClient = app.mLocationClient;
		if (mLocationClient.isStarted()) {
			setLocationOption();
			mLocationClient.start();
			mLocationClient.requestLocation();
			ToastShowShort("requestLocation");
		}
	}

	/**
	 * Unlike requestLocation, this does not check whether the client is started.
	 */
	void requestPoi() {
		DorneToApp app = (DorneToApp) this.getApplication();
		mLocationClient = app.mLocationClient;
		mLocationClient.requestPoi();
		ToastShowShort("requestPoi");
	}
	void enableSearchingBtn() {
		mBtnPureBus = (Button)findViewById(R.id.pure_bus);
		mBtnPureBus.setEnabled(true);
		mBtnWalkFirst = (Button)findViewById(R.id.walk_first);
		mBtnWalkFirst.setEnabled(true);
		mBtnLessTransfer = (Button) findViewById(R.id.less_transfer);
		mBtnLessTransfer.setEnabled(true);
		mBtnLessTime = (Button) findViewById(R.id.less_time);
		mBtnLessTime.setEnabled(true);
	}

	/**
	 * This needs initButtons to have run first; otherwise the button fields are null.
	 */
	void enableInputBtns() {
		mBtnStart.setEnabled(true);
		mBtnEnd.setEnabled(true);
		editStart.setEnabled(true);
		editEnd.setEnabled(true);
		mBtnSpkEnd.setEnabled(true);
		mBtnSpkStart.setEnabled(true);
		mBtnExchange.setEnabled(true);
		sendEnableInputBtnsInTitle();
	}

	ImageButton mBtnStart, mBtnEnd, mBtnExchange;
	Button mBtnPureBus, mBtnWalkFirst, mBtnLessTransfer, mBtnLessTime, mBtnReturnToSearch;
	ToggleButton mBtnSatelliteMap, mBtnTrafficMap;
	boolean dispSatelliteMap = false;
	boolean dispTrafficMap = false;
	View.OnClickListener clickListener;
	/**
	 * The search, start, end and exchange buttons start disabled until enableSearchingBtn and
	 * enableInputBtns run. The speech buttons get their listener only in checkRecognizer.
	 */
	void initButtons() {
		clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				SearchButtonProcess(v);
			}
		};

		mBtnPureBus = (Button) findViewById(R.id.pure_bus);
		mBtnWalkFirst = (Button) findViewById(R.id.walk_first);
		mBtnLessTransfer = (Button) findViewById(R.id.less_transfer);
		mBtnLessTime = (Button) findViewById(R.id.less_time);
		mBtnReturnToSearch = (Button) findViewById(R.id.return_to_search);
		mBtnSatelliteMap = (ToggleButton) findViewById(R.id.btn_satellite_map);
		mBtnSatelliteMap.setTextOn("卫星地图开启");
		mBtnSatelliteMap.setTextOff("卫星地图隐藏");
		// The toggles reflect the current display flags, so a rebuild keeps their state.
		mBtnSatelliteMap.setChecked(dispSatelliteMap);
		mBtnTrafficMap = (ToggleButton) findViewById(R.id.btn_traffic_map);
		mBtnTrafficMap.setTextOn("实时地图开启");
		mBtnTrafficMap.setTextOff("实时地图隐藏");
		mBtnTrafficMap.setChecked(dispTrafficMap);
		mBtnSpkEnd = (ImageButton) findViewById(R.id.spk_button_end);
		mBtnSpkStart = (ImageButton) findViewById(R.id.spk_button_start);

		mBtnPureBus.setOnClickListener(clickListener);
		mBtnPureBus.setEnabled(false);
		mBtnWalkFirst.setOnClickListener(clickListener);
		mBtnWalkFirst.setEnabled(false);
		mBtnLessTransfer.setOnClickListener(clickListener);
		mBtnLessTransfer.setEnabled(false);
		mBtnLessTime.setOnClickListener(clickListener);
		mBtnLessTime.setEnabled(false);
		mBtnReturnToSearch.setOnClickListener(clickListener);
		mBtnSatelliteMap.setOnClickListener(clickListener);
		mBtnTrafficMap.setOnClickListener(clickListener);

		mBtnExchange = (ImageButton) findViewById(R.id.exchange_button);
		mBtnExchange.setOnClickListener(clickListener);
		mBtnExchange.setEnabled(false);
		mBtnStart = (ImageButton) findViewById(R.id.start_button);
		mBtnStart.setOnClickListener(clickListener);
		mBtnStart.setEnabled(false);
		mBtnEnd = (ImageButton) findViewById(R.id.end_button);
		mBtnEnd.setOnClickListener(clickListener);
		mBtnEnd.setEnabled(false);
		editEnd = (EditText) findViewById(R.id.end);
		editEnd.requestFocus();
		editStart = (EditText) findViewById(R.id.start);
	}

	// 检查是否有可用的语音识别，没有则隐藏语音按钮
	void checkRecognizer() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm
				.queryIntentActivities(new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			mBtnSpkEnd.setEnabled(false);
			mBtnSpkStart.setEnabled(false);
			mBtnSpkEnd.setVisibility(View.GONE);
			mBtnSpkStart.setVisibility(View.GONE);
			if (firstTime)
				reportComments("NonSpeech");
		} else {
			mBtnSpkEnd.setOnClickListener(clickListener);
			mBtnSpkStart.setOnClickListener(clickListener);
			mBtnSpkEnd.setVisibility(View.VISIBLE);
			mBtnSpkStart.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Posts message 10 once after 5000 ms. Each call creates a new Timer.
	 */
	void start5SecondTimer() {
		mStartup5SecTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
			}
		};
		m5SecTimer = new Timer();
		m5SecTimer.schedule(mStartup5SecTimerTask, 5000);

	}

	/**
	 * Only the task is cancelled, which stops message 10 from being posted if it has not fired
	 * yet. m5SecTimer itself is left as it is.
	 */
	void stop5SecondTimer() {
		if (mStartup5SecTimerTask != null) {
			mStartup5SecTimerTask.cancel();
			mStartup5SecTimerTask = null;
		}
	}
	/**
	 * Posts message 16 once after 30000 ms unless stop30SecondTimer runs first, for example after
	 * a Soso city and site are sent.
	 */
	void start30SecondTimer() {
		mStartup30SecTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(16);
			}
		};
		m30SecTimer = new Timer();
		m30SecTimer.schedule(mStartup30SecTimerTask, 30000);

	}

}
