package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dorneto.util.City;
import com.dorneto.util.Province;
import com.tencent.mapapi.map.MapActivity;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements
		MKOfflineMapListener, GestureDetector.OnGestureListener {

	Activity myActivity;
	static MapView mMapView = null;
	
	static GeoPoint mLastKnowGeoPoint;
	
	private ArrayAdapter<String> princesAdapter;
	
	private static String[] provinces = null;
	EditText editStart;
	EditText editEnd;
	private Handler mHandler;
	ArrayList<Province> provincesArray;
    private ArrayAdapter<String> citiesAdapter;
    int mPrinvinceSelectionID = 0;
    private String[] cities = null;
    int mCitySelectionID = 0;
    Spinner citiesSpn = null;
    View mChooseCityDlg;
    MKTransitRouteResult myTransitRouteResult = null;
    HashMap<String, Object> mBusDetailResult = new HashMap<String, Object>();
	boolean startChanged = false;
	int mLocationFailedTimes = 0;
	int mPoiFailedTimes = 0;
	ListView myListView = null;
	SimpleAdapter mySimpleAdapter = null;
	int mListViewShareDrawble = R.drawable.weibo;
	String mCurrentCity = "";
	String mSearchingCity = null;
	String mySite = "";
	int latitudeE6 = 0;
	int longitudeE6 = 0;
   
	class DorneToCityAndSite{
		private String mCity;
		private String mSite;
		DorneToCityAndSite(String city, String site){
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

    
    class ProvinceSpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			updateCitiesSpinner(arg2);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
    }
    class CitySpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mCitySelectionID = arg2;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
    }
    
    MKPlanNode mCurrentNode = new MKPlanNode();
	ArrayList<MKPoiInfo> mPoiList = null; 
	MKPlanNode mStartNode = new MKPlanNode();
	MKPlanNode mEndNode = new MKPlanNode();
	MKTransitRouteResult transitRouteResult = null;
	int mRoutePlanIndex = -1;
	int mLineNumIndex = -1;
	String myDeviceID = null;
	boolean mBaiduLocationFailed = false;
	boolean mSosoLocationFailed = false;
	boolean mMapLocationReversed = false;
	
    /**
     * Reads the plan and line chosen by mRoutePlanIndex and mLineNumIndex, so both must point into
     * transitRouteResult before this is called; their -1 defaults are not valid indexes.
     */
    boolean isCurrentBusDetailCorrect(MKBusLineResult res){
    	MKTransitRoutePlan routePlan = transitRouteResult.getPlan(mRoutePlanIndex);
    	final MKLine mkLine = routePlan.getLine(mLineNumIndex);
    	final MKRoute route = res.getBusRoute();
    	MKPoiInfo onStop = mkLine.getGetOnStop();
    	MKPoiInfo offStop = mkLine.getGetOffStop();
    	boolean isSearchCorrect = false;

    	// the line is correct only if the get-on stop comes before the get-off stop
    	int steps = route.getNumSteps();
    	// Matching is by exact GeoPoint equality. If neither stop matches any step, the result
    	// stays false.
    	for (int i = 0; i < steps; ++i) {
    		GeoPoint point = route.getStep(i).getPoint();
    		if(point.equals(onStop.pt)){
    			isSearchCorrect = true;
    			break;
    		}else if(point.equals(offStop.pt)){
    			break;
    		}
    	}
    	return isSearchCorrect;
    }
    
    void updateCityAndSite(String city, String site){
    	enableSearchingBtn();
    	mCurrentCity = city;
		mySite = site;
		mCurrentNode.name = mySite;
		// startChanged false means the user has not edited the start, so the located site becomes
		// the start, the searching city follows, and the old destination is cleared.
		if(startChanged == false){
			mSearchingCity = mCurrentCity;
			mStartNode.name = mySite;
			if(mStartNode.name != null)
				editStart.setText(mStartNode.name);
			sendUpdateCityNameInTitle(mSearchingCity);
			editEnd.setText("");
			HideIME();
		}
		// Bus details from the previous city or site no longer apply.
		if(mBusDetailResult != null){
			mBusDetailResult.clear();
		}
		// site must not be null here.
		if(site.length() == 0){
			editStart.requestFocus(); 
		}else{
			editEnd.requestFocus();
		}
    }
    
    void notify2ChooseSiteOfPOI(String poi){
    	try {
    		JSONObject supoi = new JSONObject(poi);
			JSONArray pois = supoi.getJSONArray("p");
			CharSequence[] mypoi = null;
			if(pois.length() > 0){
				mypoi = new String[pois.length()];
				mPoiList = new ArrayList<MKPoiInfo>();
				for(int i=0; i< pois.length(); i++){
					JSONObject obj = pois.getJSONObject(i);
					MKPoiInfo  mkpoi = new MKPoiInfo();
					mkpoi.name = obj.getString("name");
					Double lo = obj.getDouble("x");
					Double la = obj.getDouble("y");
					// "x" is the longitude and "y" the latitude, but GeoPoint takes latitude
					// first. Degrees are scaled by 1e6 and truncated, so y=39.9 gives 39900000.
					mkpoi.pt = new GeoPoint((int)(la*1E6), (int)(lo*1E6));
					mPoiList.add(i, mkpoi);
					mypoi[i] = mkpoi.name;
				}
				
				// Once a location has been reversed, the POI list is still refreshed but no second
				// choice dialog is shown.
				if(mMapLocationReversed)
					return;
				
				String title = "请选你的位置或附近最近点";
				// The click handler reads mPoiList when tapped, so the list must still match these
				// items at that time.
				new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(mypoi, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	mStartNode.pt = mPoiList.get(id).pt;
						MKPoiInfo poi = mPoiList.get(id);
						updateCityAndSite(mCurrentCity, getPoiName(poi));
				    }
			    })
				.show();
				reportComments("Baidu Location Successfully");
				// Set after the dialog is shown so later POI results for the same fix return early
				// above.
				mMapLocationReversed = true;
			}else{
				ToastShowShort("poi length==0");
				setBaiduLocationFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			setBaiduLocationFailed();
		}
    	
    }
    
    void notify2ChooseSite(MKAddrInfo res){
    	String site = "";
		if(res != null){
			boolean notified = false;
			if(res.poiList != null){
				mPoiList = res.poiList;
				int poisNum = mPoiList.size();
				if(poisNum > 0){
					CharSequence[] myPoi = new CharSequence[poisNum];
					for(int i = 0; i < poisNum; i++){
						MKPoiInfo poiInfo = res.poiList.get(i);
						myPoi[i] = getPoiName(poiInfo);
					}
					String title = "请选择你附近最近点";
					new AlertDialog.Builder(this)
					.setTitle(title)
					.setItems(myPoi, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	mStartNode.pt = mPoiList.get(id).pt;
							MKPoiInfo poi = mPoiList.get(id);
							updateCityAndSite(mCurrentCity, getPoiName(poi));
					    }
				    })
					.show();
					notified = true;
				}
			}
			// With no POIs, the start falls back to the street address, or to an empty site. An
			// empty site puts focus on the start field so the user can type it.
			if(notified == false){
				site = "";
				if(res.strAddr != null && res.strAddr.length() > 0)
					site = res.strAddr;

				updateCityAndSite(mCurrentCity, site);
				Toast.makeText(myActivity, "起点信息貌似不准确，建议手工输入或者在地图上点选。", 1).show();
			}	
		}
    }
    
    /**
     * Prefers the POI name, then its address, and returns "" when both are empty.
     */
    String getPoiName(MKPoiInfo poi){
    	if(poi.name != null && poi.name.length() > 0)
    		return poi.name;
    	else if(poi.address != null && poi.address.length() > 0)
    		return poi.address;
     		
    	return "";
    }
    String getCityName(final MKAddrInfo res){
    	
    	String city = null;
		if(res != null){
			if(res.addressComponents != null && res.addressComponents.city != null && res.addressComponents.city.length() > 0){
				city = res.addressComponents.city;
			}

			// A non-empty city on the first POI overrides the city from addressComponents. Returns
			// null when neither gives one.
			if(res.poiList != null){
				MKPoiInfo poiInfo = res.poiList.get(0);
				if (poiInfo.city != null && poiInfo.city.length() > 0){
					city = poiInfo.city;
				}
			}
		}
		return city;
    }
    
	private void initMsgHandle() {
		// Senders pass data by code: 6 and 18 carry a BDLocation in obj, 7 a mode in arg1, and 19
		// an DorneToCityAndSite in obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					 HandleBusResult(myTransitRouteResult);
					break;
				case 2:
			        Ask4DownloadApk();
			        break;
				case 3:
					OneApkPkgRecieved();

					break;
				case 4:
					checkServerVersion();
					break;
				case 5:
		            if(mySimpleAdapter != null){
		                // Cycles the share icon weixin -> sms -> weibo -> weixin. share goes to
		                // weibo, and any other value resets to share.
		                switch(mListViewShareDrawble){
		                case R.drawable.weixin:
		                	mListViewShareDrawble = R.drawable.sms;
		                	break;
		                case R.drawable.sms:
		                	mListViewShareDrawble = R.drawable.weibo;
		                	break;
		                case R.drawable.weibo:
		                	mListViewShareDrawble = R.drawable.weixin;
		                	break;
		                case R.drawable.share:
		                	mListViewShareDrawble = R.drawable.weibo;
		                	break;
		                default:
		                	mListViewShareDrawble = R.drawable.share;
							break;
		                }
		                mySimpleAdapter.notifyDataSetChanged();
		            }
					break;
				case 6:{
						final BDLocation locaLatLng = (BDLocation)msg.obj;
						handleLocationChanged(locaLatLng);
					}
					break;
				case 7:
					ShowLocationChoiceOverLay(msg.arg1);
					break;
				case 8:
					ManageOfflineMapByNetworkState();
					break;
				case 9:
					GotoLastKnowGeoPoint();
					break;
				case 10:
					readRecordAndConfigure();
					initOfflineMap();
					checkRecognizer();
		            sendManageOfflineMapMsg();
					break;
				case 11:
			        ask4ChooseCity("无法自动定位您的城市，请自助选择!打开WiFi定位更快！");
					break;
				case 12:
					delayInit();
					break;
				case 13:
					DisplayNetworkErrorToExit();
					break;
				case 14:
					notify4InstallNewVersion();
					break;
				case 15:
					requestLocation();
					break;
				case 16:
					hanldle30SecondsTimer();
					break;
				case 17:
					handlePoiFailed();
					break;
				case 18:
					handlePoi((BDLocation) msg.obj);
					break;
				case 19:
					handleCityAndSite((DorneToCityAndSite) msg.obj);
					break;
				case 20:
					displayTransitPlanAfterGotDetailInfo();
					break;
				}
			}
		};

	}

	
	void handlePoiFailed(){
		 ToastShowShort("handlePoiFailed");
		// sendPoiFailed also increments this counter, so each failure adds two. The first failure
		// reaches 2 and retries; the second reaches 3 and stops.
		if(mPoiFailedTimes >= 3){
			reportComments("mPoiFailedTimes>=3 la:"+mCurrentNode.pt.getLatitudeE6()
					+"  lo:"+ mCurrentNode.pt.getLongitudeE6());
		}else{
			requestPoi();
			mPoiFailedTimes++;
		}
	}
	
	void setBaiduLocationFailed(){
		mBaiduLocationFailed = true;
		// The final failure path runs only after both Baidu and Soso location have failed.
		if(mSosoLocationFailed && mBaiduLocationFailed)
			handlePoiFinalFailed();
		reportComments("BaiduLocationFailed");
	}
	
	void handlePoiFinalFailed(){
		sendCityNotReversed();
		mHandler.sendEmptyMessage(4);
	}
	
	void hanldle30SecondsTimer(){
		HideProgressDialog();
		start5SecondTimer();
		enableInputBtns();
		sendCityNotReversed();
		// After the timeout both sources count as failed, so any later Baidu failure goes straight
		// to handlePoiFinalFailed.
		mBaiduLocationFailed = true;
		mSosoLocationFailed = true;
		reportComments("30seconds");
	}
	void updateCitiesSpinner(int provinceID){
    	mPrinvinceSelectionID = provinceID;
		Province province = provincesArray.get(mPrinvinceSelectionID);
		ArrayList<City> cityArray = province.cities;
		if(cityArray != null){
	    	int size = cityArray.size();
	    	cities = new String[size];
			for(int i=0; i<size; i++){
				City city =  cityArray.get(i);
				String cityName = city.name;
				cities[i] = cityName;
			}

	        citiesAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, cities); 
	        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        citiesSpn.setAdapter(citiesAdapter);  
		}else{
			citiesSpn.setVisibility(View.INVISIBLE);
		}
		// The previous city index belonged to the old province's list.
		mCitySelectionID = 0;
	}
    void ask4ChooseCity(String title){

        // Builds a new dialog only when none is pending or the old one is no longer on screen.
        // Confirming clears the reference so the next call builds again.
        if(mChooseCityDlg == null || (mChooseCityDlg.isShown() == false)){
        	mChooseCityDlg = LayoutInflater.from(myActivity).
        			inflate(R.layout.ask_4_choose_city, null);
	        Spinner prinvinceSpn =(Spinner) mChooseCityDlg.findViewById(R.id.choose_provinces);
	        citiesSpn =(Spinner) mChooseCityDlg.findViewById(R.id.choose_cities);
	        prinvinceSpn.setOnItemSelectedListener(new ProvinceSpinnerSelectedListener());
	        citiesSpn.setOnItemSelectedListener(new CitySpinnerSelectedListener());

			// Provinces are loaded once into a static array and shared afterwards.
			if(provinces==null){
				getProvinces();
			}
			
	        princesAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinces); 
	        princesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        prinvinceSpn.setAdapter(princesAdapter);
	        
	        
	        // The province spinner starts on its first entry, so the city list is filled for
	        // province 0.
	        updateCitiesSpinner(0);
		    new AlertDialog.Builder(myActivity).setTitle(title).
		    setView(mChooseCityDlg).
		    setNeutralButton("退出", new DialogInterface.OnClickListener() { 
		                public void onClick(DialogInterface dialog, int whichButton) { 
		                } 
		    }).
		    setPositiveButton("确定", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) { 
                	selectedCity();
                	
                	// A new city invalidates both route endpoints.
                	if(mStartNode != null){
						mStartNode.pt = null;
						mStartNode.name = "";
                	}
                	if(mEndNode != null){
                		mEndNode.pt = null;
                		mEndNode.name = "";
                	}

                	editStart.requestFocus();
                	if(mMapView != null)
                		mMapView.setVisibility(View.INVISIBLE);
                	reportComments("choose_city"+mCurrentCity+" baidu:"+mBaiduLocationFailed+"soso: "+mSosoLocationFailed);
        			mChooseCityDlg = null;
                }
		    })
		    .show();
        }
	}
    
    void selectedCity(){
		Province province = provincesArray.get(mPrinvinceSelectionID);
		ArrayList<City> cityArray = province.cities;
		if(mCitySelectionID > cityArray.size())
			mCitySelectionID = 0;
		City city = cityArray.get(mCitySelectionID);
		// Clearing startChanged lets updateCityAndSite replace the start with the chosen city and
		// an empty site.
		startChanged = false;
		if(myListView != null)
			myListView.setVisibility(View.VISIBLE);
		updateCityAndSite(city.name, "");
    }
	void sendCityNotReversed(){
		ToastShowShort("sendCityNotReversed");
	 	if(mHandler != null)
	 		mHandler.sendEmptyMessage(11);
	}
	
	void sendGotLastKnowGeoPointMsg(){
		if(mMapView != null)
			mMapView.setVisibility(View.VISIBLE);
		if(mHandler != null)
			mHandler.sendEmptyMessage(9);
	}
	
	void GotoLastKnowGeoPoint(){
	    if(mMapView != null && mLastKnowGeoPoint != null && mCurrentNode == null){
	    	mMapView.getController().animateTo(mLastKnowGeoPoint);
	    }
	}
	
	void sendManageOfflineMapMsg(){
		mHandler.sendEmptyMessage(8);
	}
	
    public void sendSetLocationChoice(int mode){
		if(mMapView != null)
			mMapView.setVisibility(View.VISIBLE);
    	if(mHandler != null){
    		Message msg = new Message();
    		msg.what = 7;
    		msg.arg1 = mode;
    		mHandler.sendMessage(msg);
    	}
    }

    public void sendLocationChange(BDLocation loca){
    	if(mHandler != null){
    		Message msg = new Message();
    		msg.what = 6;
    		msg.obj = loca;
    		mHandler.sendMessage(msg);
    	}
    }
    public void sendPoi(BDLocation poi){
    	if(mHandler != null){
    		Message msg = new Message();
    		msg.what = 18;
    		msg.obj = poi;
    		mHandler.sendMessage(msg);
    	}
    }
    
    public void ToastShowShort(String str){
    	// Diagnostic toasts appear only on the one device whose id matches this constant.
    	if(myDeviceID != null && myDeviceID.equalsIgnoreCase("A00000427DA64B")){
    		// Duration 0 is Toast.LENGTH_SHORT and 1 is LENGTH_LONG.
    		Toast.makeText(myActivity, str, 0).show();
    	}
    }
    
    public void ToastShowLong(String str){
    	if(myDeviceID != null && myDeviceID.equalsIgnoreCase("A00000427DA64B")){
    		Toast.makeText(myActivity, str, 1).show();
    	}
    }
    public void sendLocationFailed(String where){
    	// Counted even when no handler exists yet. Code 15 asks for a new location.
    	mLocationFailedTimes++;
    	if(mHandler != null){
    		Message msg = new Message();
    		msg.what = 15;
    		mHandler.sendMessage(msg);
    		reportComments("locationFailed "+where+" "+mLocationFailedTimes);
    		Toast.makeText(myActivity, "secondlocationfailed", Toast.LENGTH_SHORT).show();
    	}
    }
    public void sendPoiFailed(String where){
    	mPoiFailedTimes++;
    	if(mHandler != null){
    		Message msg = new Message();
    		msg.what = 17;
    		mHandler.sendMessage(msg);
    		reportComments("locationFailed "+where+" "+mPoiFailedTimes);
    	}
    }
    
    void handleLocationChanged(BDLocation location){
	    ToastShowShort("handleLocationChanged");

	    if (location != null){
		    // Degrees times 1e6, truncated: 31.2304 becomes 31230400.
		    latitudeE6 = (int) (location.getLatitude()* 1e6);
		    longitudeE6 = (int) (location.getLongitude()* 1e6);
			GeoPoint myGeoPoint = new GeoPoint(latitudeE6, longitudeE6);
		    // A fix at exactly 0,0 is treated as no fix.
		    if(myGeoPoint.getLatitudeE6() == 0 && myGeoPoint.getLongitudeE6() == 0){
		    	sendLocationFailed("la0 lo0");
		    }else{
		    	stop30SecondTimer();
		    	// A start set by the user is kept, but the current node always follows the fix.
		    	if(startChanged == false)
		    		mStartNode.pt = myGeoPoint;
		    	mCurrentNode.pt = myGeoPoint;
		    	requestPoi();
		    }
    	}else{
    		sendLocationFailed("location null");
    	}
    }
    
    void handleCityAndSite(DorneToCityAndSite cityAndSite){
    	if(cityAndSite != null){
    		// Marks the location as reversed so later POI replies do not open the choice dialog.
    		mMapLocationReversed = true;
    		String city = cityAndSite.getCity();
			HideProgressDialog();
			start5SecondTimer();
			enableInputBtns();
			ToastShowShort("handleCityAndSite");
			mCurrentCity = city;
			updateCityAndSite(city, cityAndSite.getSite());
			// Code 4 runs checkServerVersion.
			mHandler.sendEmptyMessage(4);
			DownloadIcon();
    	}
    }
    
}
