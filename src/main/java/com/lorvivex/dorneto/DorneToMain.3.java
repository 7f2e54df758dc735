package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.EditText;
import android.widget.Toast;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.tencent.mapapi.map.MapActivity;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements MKOfflineMapListener,GestureDetector.OnGestureListener{
	
	DorneToMainReceiver mReceiver = null;
	int mPoiSearchingMode = 0;

	LocationClient mLocationClient;
	int mNetworkState = 0;
	Timer mTimer;
	TimerTask mTimerTask;
	TimerTask mStartup30SecTimerTask;
	static MapView mMapView = null;
	private Handler mHandler;
	MKTransitRouteResult myTransitRouteResult = null;
	HashMap<String,Object> mBusDetailResult = new HashMap<String,Object>();
	MKPoiInfo[] busLinePoiInfo = new MKPoiInfo[2];
	/**
	 * -1 when no line lookup is pending, otherwise the busLinePoiInfo slot whose details were
	 * requested.
	 */
	int mBusLinePoiInfoIndex = -1;
	int mSearchingMode = 6;	//use metro or bus

	MKSearch mSearch = null; // 搜索模块
	String mCurrentCity = "";
	String mSearchingCity = null;	//city in searching

	String mySite = "";
	MKPlanNode mCurrentNode = new MKPlanNode();//GPS got point
	MKPlanNode mStartNode = new MKPlanNode();
	MKPlanNode mEndNode = new MKPlanNode();
	LocationChoiceOverlay locationChoiceOverlay = null;
	int mReverseCodeMode = -1;
	Activity myActivity;
	
	// 离线地图相关
	private MKOfflineMap mOffline = null;
	EditText editStart;
	EditText editEnd;
	
	public class DorneToMainReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			try
			{
				// The action is matched case-insensitively.
				if(intent.getAction().equalsIgnoreCase("ILOVEBUSTAB.ASK.4.CHOOSE_CITY"))
				{
					//ask for choose city
					String title="请选择你需要的城市";
					ask4ChooseCity(title);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}   
	}	
	
	/**
	 * Cancels the task only. mTimer itself keeps running.
	 */
	void stop30SecondTimer()
	{
		// Nulling after cancel makes repeated calls harmless.
		if( mStartup30SecTimerTask != null )
		{
			mStartup30SecTimerTask.cancel();
			mStartup30SecTimerTask = null;
		}		
	}
	
	/**
	 * Fires message 5 every 1500 ms after a 1000 ms delay. Posting to mHandler moves the work off
	 * the Timer thread.
	 */
	void StartRefeshTimer()
	{
		mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(5);
			}
		};
		mTimer.schedule(mTimerTask, 1000L, 1500L);		
	}
	
	void  StopRefeshTimer()
	{
		if( mTimerTask != null )
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}		
	}
	
	@Override
	protected void onResume() 
	{
		// The key check only runs once mNetworkState is nonzero.
		if( mNetworkState != 0)
		{
			DorneToApp app = (DorneToApp)this.getApplication();
			if( !app.m_bKeyRight)
			{
				String str = "好像出错了，请重启程序后再试，谢谢配合~";
				Toast.makeText(myActivity, (CharSequence)str, Toast.LENGTH_LONG).show();
				String comment ="onResume, 授权Key错误！";
				reportComments(comment);		
				
				stop30SecondTimer();
			}			
		}
			
		try
		{
			IntentFilter mFilter =null;
			mFilter = new IntentFilter("ILOVEBUSTAB.ASK.4.CHOOSE_CITY"); //城市选择
			mReceiver = new DorneToMainReceiver();
			this.registerReceiver(mReceiver, mFilter);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (mMapView != null)
			mMapView.onResume();
		
		//start request GPS location
		if( mLocationClient != null && mCurrentNode.pt == null)
		{
			mLocationClient.start();
			mLocationClient.requestLocation();
		}
		
		readRecordAndConfigure();
		// super.onResume runs after the receiver, map view and location client are resumed.
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Location updates stop before the map view is destroyed.
		if( mLocationClient != null )
		{
			mLocationClient.stop();
		}		
		
		if (mMapView != null) {
			mMapView.destroy();
		}
		
		stopSosoMap();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (mMapView != null)
		{
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	void startApp()
	{
		DorneToApp app = (DorneToApp)this.getApplication();
		app.setMainActivity(this);
		// One BMapManager is shared through the application object and created only the first
		// time. mSearch.init below depends on it.
		if ( app.mBMapManager == null)
		{
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new DorneToApp.MyGeneralListener());
		}		
	}
	
	void initOfflineMap()
	{
		if( mOffline == null )
			mOffline = new MKOfflineMap();
		// Needs mMapView already created, since its controller is passed in. A failed init is only
		// reported, not retried.
		if (!mOffline.init(mMapView.getController(), this))
		{
			String str ="offlinemap init failed";
			reportComments(str);	
		}
	}
	
	void initMySearch()
	{
		DorneToApp app = (DorneToApp)this.getApplication();
		app.setMainActivity(this);
		if ( app.mBMapManager == null)
		{
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new DorneToApp.MyGeneralListener());
		}
		
		// 初始化搜索模块，注册搜索事件监听
		mSearch = new MKSearch();
		mSearch.init(app.mBMapManager, new MKSearchListener() {
			
			MKPoiResult myPoiResult = null;
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) 
			{

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) 
			{
				HideProgressDialog();				
				if (error == 0 && res != null)
				{
					myTransitRouteResult = res;
					mHandler.sendEmptyMessage(1);
				}
				else if( mStartNode.pt == null )
				{
					mPoiSearchingMode = 1; //poi search for start point
					mSearch.poiSearchInCity(mSearchingCity, mStartNode.name);
				}
				else if( mEndNode.pt == null && mEndNode.name != null)
				{
					mPoiSearchingMode = 2; //poi search for end point
					mSearch.poiSearchInCity(mSearchingCity, mEndNode.name);
				}
				else
				{
					if( locationChoiceOverlay == null )
					{
						ShowNoBusFoundTip();
					}
					else
					{
						// Mode 6 is the bus-or-metro setting, so the tip suggests switching to
						// metro.
						if(mSearchingMode == 6)
							DisplayErrorDialog(getResources().getString(R.string.noBusFoundTryMetro));
						else
							DisplayErrorDialog(getResources().getString(R.string.noBusFound));
					}
					SendQueryResult(1);
				}				
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) 
			{
				
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) 
			{
				if (error == 0) 
				{
					String city = getCityName(res);
					// Type 1 is a reverse geocode. mReverseCodeMode chooses the target: -1 GPS
					// position, 0 start field, 1 end field.
					if( res.type == 1)	//reverse geocodes
					{
						switch( mReverseCodeMode)
						{
						case -1://GPS
							//try to get main site
							HideProgressDialog();
							start5SecondTimer();
							enableInputBtns();
							if( city == null)
							{
								mHandler.sendEmptyMessage(4);
								sendCityNotReversed();
								// E6 values are degrees times one million, so 39900000 is 39.9
								// degrees.
								String comment ="citynotreversed,la:"+ res.geoPt.getLatitudeE6()+
										",lo:"+res.geoPt.getLongitudeE6();
								reportComments(comment);									
								break;
							}
							mCurrentCity = city;
							updateCityAndSite(city, "");
							notify2ChooseSite(res);
							writeLastKnowGeoPoint(mCurrentNode.pt);
							mHandler.sendEmptyMessage(4);
							DownloadIcon();
							break;
						case 0:			//start
							mCurrentCity = res.addressComponents.city;
							// The first nearby POI names the site. Without a POI list, the plain
							// address string is used.
							if( res.poiList!= null )
								mySite = getPoiName(res.poiList.get(0));
							else
								mySite = res.strAddr;
							sendUpdateCityNameInTitle(mSearchingCity);
							mCurrentNode.name = mySite;
							mStartNode.name = mySite;
							editStart.setText(mStartNode.name);
							break;
						case 1:			//end
							String endNameString;
							if( res.poiList!= null )
								endNameString = getPoiName(res.poiList.get(0));
							else
								endNameString = res.strAddr;
							mEndNode.name = endNameString;
							editEnd.setText(endNameString);
							break;
						}
					}
					else					// geocode
					{
						// A forward geocode always fills the start point, never the end point.
						mStartNode.pt = res.geoPt;
					}
					
				}
				
			}
			
			public void onGetPoiResultModeNone(MKPoiResult res, int type, int error)
			{
			}
			
			public void onGetPoiResultModeStartPoi(MKPoiResult res, int type, int error)
			{
				if (res == null || error != 0)
				{
					DisplayErrorDialog("起点\"" + mStartNode.name + "\"在\""+mSearchingCity+"\"不存在，请确认输入是否正确？点击正上方的尖括号可修改城市名称");
					return;
				}
				// 找到poi，让用户选择起点
				int poisNum = res.getCurrentNumPois();
				if(poisNum > 0)
				{
					final CharSequence[] myPoi =  new CharSequence[poisNum];
					for( int i=0; i<res.getCurrentNumPois(); i++)
					{
						myPoi[i] = getPoiName(res.getPoi(i));
					}
					String title = "亲，看看从哪里走？";
					
					new AlertDialog.Builder(DorneToMain.this).setTitle(title).setItems(myPoi, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							mStartNode.name = getPoiName(myPoiResult.getPoi(which));
							mStartNode.pt = myPoiResult.getPoi(which).pt;
							editStart.setText(getPoiName(myPoiResult.getPoi(which)));
							
							EditText editEn = (EditText) findViewById(R.id.end);
							mEndNode.name = editEn.getText().toString();
							mSearch.transitSearch(mSearchingCity, mStartNode, mEndNode);
						}
					}).show();
				}
				else
				{
					DisplayErrorDialog("起点\"" + mStartNode.name + "\"在\"" + mSearchingCity + "\"不存在，请确认输入是否正确？点击正上方的城市名可修改城市名称");
				}
			}
			
			public void onGetPoiResultModeEndPoi(MKPoiResult res, int type, int error)
			{
				if (res == null || error != 0) 
				{
					DisplayErrorDialog("终点\"" + mEndNode.name + "\"在\""+mSearchingCity+"\"不存在，请确认输入是否正确？点击正上方的城市名可修改城市名称");
					return;
				}

				int poisNum = res.getCurrentNumPois();
				if(poisNum > 0)
				{
					final CharSequence[] myPoi =  new CharSequence[poisNum];
					for( int i=0; i<res.getCurrentNumPois(); i++)
					{
						myPoi[i] = getPoiName(res.getPoi(i));
					}
					new AlertDialog.Builder(DorneToMain.this).setTitle("亲，看看哪里离你去的地方近？").setItems(myPoi, 
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							mEndNode.name=getPoiName(myPoiResult.getPoi(which));
							mEndNode.pt = myPoiResult.getPoi(which).pt;
							
							EditText edittesw = (EditText) findViewById(R.id.end);
							edittesw.setText(mEndNode.name);
							mSearch.transitSearch(mSearchingCity, mStartNode, mEndNode);
						}
					}).show();						
				}
				else
				{
					DisplayErrorDialog("终点\"" + mEndNode.name + "\"在\""+mSearchingCity+"\"不存在，请确认输入是否正确？点击正上方的城市名可修改城市名称");
				}					
			}
			
			public void onGetPoiResultModeCityCenter4Selection(MKPoiResult res, int type, int error, int mode)
			{				
				if (res == null || error != 0) 
				{
					DisplayErrorDialog("终点\"" + mEndNode.name + "\"在\""+mSearchingCity+"\"不存在，请确认输入是否正确？点击正上方的城市名可修改城市名称");
					return;
				}

				if(res.getCurrentNumPois() > 0)
				{
					if(mode == 0)			//start
					{
						// Only the first hit is used, with no choice offered. Mode 0 sets the
						// start, anything else the end.
						mStartNode.pt = res.getPoi(0).pt;
						mStartNode.name = getPoiName(res.getPoi(0));
						editStart.setText(mStartNode.name);
					}
					else
					{
						mEndNode.pt = res.getPoi(0).pt;
						mEndNode.name = getPoiName(res.getPoi(0));
						editEnd.setText(mEndNode.name);
					}
					
					sendSetLocationChoice(mode);
				}
			}
			
			public void onGetPoiResultModeBusDetailLine(MKPoiResult res, int type, int error)
			{
				if (error == 0 && res != null)
				{
					int totalPoiNum = res.getCurrentNumPois();					
					int busLinePoiIndex = 0;
					// Keeps at most two bus (type 2) or subway (type 4) hits, matching the two
					// slots of busLinePoiInfo. The break stops a third match from overflowing the
					// array.
					for(int idx = 0; idx < totalPoiNum; idx++)
					{
						MKPoiInfo curPoi = res.getPoi(idx);
						// 2: bus line, 4: subway line
						if( 2 == curPoi.ePoiType || 4 == curPoi.ePoiType)
						{
							busLinePoiInfo[busLinePoiIndex++] = curPoi;
							if(busLinePoiIndex == 2)
								break;
						}
					}
					
					if( busLinePoiInfo[0] != null )
					{
						mSearch.busLineSearch(busLinePoiInfo[0].city, busLinePoiInfo[0].uid);
						mBusLinePoiInfoIndex = 0;
					}
					else
					{
						QueryNextLineDetail();
					}
				}				
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) 
			{
				myPoiResult = res;
				// myPoiResult is set before dispatch because the selection dialogs read it when
				// the user taps a row. A newer POI result arriving while a dialog is open replaces
				// what the tap resolves against.
				switch( mPoiSearchingMode )
				{
				case 0:
					onGetPoiResultModeNone(res, type, error);
					break;
					
				case 1:
					onGetPoiResultModeStartPoi( res, type, error);
					break;
					
				case 2:
					onGetPoiResultModeEndPoi(res, type, error);
					break;
					
				case 3:
					onGetPoiResultModeCityCenter4Selection( res, type, error, 0);
					break;
					
				case 4:
					onGetPoiResultModeCityCenter4Selection( res, type, error, 1);
					break;
					
				case 5:
					onGetPoiResultModeBusDetailLine( res, type, error);
					break;
				}
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult res, int error) 
			{
				if(error == 0 && res != null)
				{
					// Index 1 means the second candidate was already tried, so its result is
					// stored without a further check.
					if( mBusLinePoiInfoIndex == 1 )
					{
						saveBusDetial( res );
						mBusLinePoiInfoIndex = -1;
					}
					else
					{
						// If the first candidate does not match, the second is queried and
						// QueryNextLineDetail waits for that reply.
						if( !isCurrentBusDetailCorrect( res ) )
						{
							mSearch.busLineSearch(busLinePoiInfo[1].city, busLinePoiInfo[1].uid);
							mBusLinePoiInfoIndex = 1;
							return;
						}
						else
						{
							saveBusDetial( res );
							mBusLinePoiInfoIndex = -1;
						}
					}
					QueryNextLineDetail();
				}					
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) 
			{
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) 
			{
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult res, int type, int error) 
			{
				
			}
		});	
	}
	
	void saveBusDetial( MKBusLineResult res )
	{
		String busName = res.getBusName();
		String busPrefix = getBusPrefix( busName );
		mBusDetailResult.put(busPrefix, res);
		sendLineDetailGotMsg();
	}
	
	String getBusPrefix( String busName )
	{
		// Names with the same text before the first "(" share one key, e.g. "12(A-B)" and
		// "12(B-A)" both become "12". The later put replaces the earlier one. A name starting with
		// "(" gives an empty key.
		int parenPos = busName.indexOf("(");
		if( parenPos != -1)
			return busName.substring(0, parenPos);
		else
			return busName;
	}
}
