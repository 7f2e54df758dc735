/*
 * Starts the Baidu map engine and location client when the process starts, and passes their
 * callbacks on to whichever main activity registered itself. onCreate stores the singleton first,
 * then sets up the map manager and the location client with the same key. Network, location and
 * POI results reach the main activity only through the static mLoveBusMain, and are dropped while
 * it is null.
 */
package com.lorvivex.dorneto;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class DorneToApp extends Application {

	// 当前正在呼出的主Activity,以便接收消息等
	static DorneToMain mLoveBusMain =null;
		
	// 保存单例
	private static DorneToApp mInstance = null;
	// 是否校验码成功
	public boolean m_bKeyRight = true;
	// 百度地图管理者
	BMapManager mBMapManager = null;
	public static final String strKey = "YOUR_BAIDU_API_KEY";
	
	// 百度定位服务
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();	

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before initEngineManager because MyGeneralListener reaches the application
		// context through getInstance.
		mInstance = this;
		// 初始化BMapManager
		initEngineManager(this);
		
		////////////////////////////////
		// 定位服务初始化
		// 声明LocationClient类 
		mLocationClient = new LocationClient(getApplicationContext());
		// 设置授权Key
		mLocationClient.setAK(strKey);
		// 注册监听函数
		mLocationClient.registerLocationListener( myListener );
		
	}
	
	@Override
	public void onTerminate() {
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		
		super.onTerminate();
	}
	
	public void initEngineManager(Context context) {
		// The manager is created only once, but init runs again with a new listener on every call.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		mBMapManager.init(strKey,
				new MyGeneralListener());
	}

	// 获取单例
	public static DorneToApp getInstance() {
		return mInstance;
	}
	
	public void setMainActivity(DorneToMain mainActivity)
	{
		mLoveBusMain = mainActivity;
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// 网络连接错误
			if (iError == 2) {
				Toast.makeText(DorneToApp.getInstance().getApplicationContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
				// Only code 2 also notifies the main activity; code 3 shows a toast only, and any
				// other code is ignored.
				if (DorneToApp.mLoveBusMain != null) {
					DorneToApp.mLoveBusMain.sendNetworkErrorMsg();
				}
			}
			// 网络数据错误
			else if (iError == 3) {
				Toast.makeText(DorneToApp.getInstance().getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误
				DorneToApp.getInstance().m_bKeyRight = false;
			}
		}
	}

	// 定位监听函数
	public class MyLocationListenner implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 定位结果为空时，通知定位失败
			if (location == null)
			{
				if(mLoveBusMain != null)
				{
					mLoveBusMain.sendLocationFailed("null-app");
				}
				return;
			}
			
			if(mLoveBusMain != null)
			{
				mLoveBusMain.sendLocationChange(location);
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null)
			{
				if(mLoveBusMain != null)
				{
					mLoveBusMain.sendPoiFailed("null-app");
				}
				return;
			}

			if(mLoveBusMain != null)
			{
				mLoveBusMain.sendPoi(poiLocation);
			}
		}
	}
}
