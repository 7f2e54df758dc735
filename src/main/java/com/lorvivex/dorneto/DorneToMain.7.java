package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.tencent.mapapi.map.MapActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class DorneToMain extends MapActivity implements MKOfflineMapListener,
		GestureDetector.OnGestureListener {
	private static String lastVersion = "lastVersion";
	private static String successTimesString = "succssTimes";
	public static String shared2WeiboString = "shared2WeiboString";
	public static String shared2WeixinString = "shared2WeixinString";
	public static String lastKnowGeoPointString = "lastKnowGeoPoint";
	static MapView mMapView = null;
	Activity myActivity;
	private boolean firstTime = true;
	private boolean mCheckOfflineMap = true;
	private boolean mCheckVersionStartup = true;
	private boolean mNoDetailInPS = true;
	int successTimes = 0;
	DorneToMainReceiver mReceiver = null;
	boolean mBackPressed = false;
	boolean mShared2weibo = false;
	boolean mShared2weixin = false;
	boolean confirmed2Exit = false;
	int mNetworkState = 0;
	Button mBtnReturnToSearch = null;
	String mSearchingCity = null;
	int numPlan = 0;
	MKTransitRouteResult transitRouteResult = null;
	String currentVersionName = "";
	private MKOfflineMap mOffline = null;
	int mOfflineStatus = 0;
	boolean mReminderOffline = true;
	boolean mOfflineMapDisplayed = false;
	long mStartupTime = 0;
	static GeoPoint mLastKnowGeoPoint = null;

	@Override
	protected void onPause() {
		// The progress dialog is left up while a download is running or while mNetworkState is 0.
		if ((mOfflineStatus != 1) && (mNetworkState != 0)) {
			HideProgressDialog();
		}

		// Nulling the receiver keeps a second onPause from unregistering it again, which would
		// throw IllegalArgumentException.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	/**
	 * checkRecordedVersion may show dialogs through myActivity, so myActivity must be set before
	 * this runs.
	 */
	void readRecordAndConfigure() {
		checkRecordedVersion();
		readSuccessTimes();
		readShared2Weibo();
		readShared2Weixin();
		readLastKnowGeoPoint();
		readStartupCheckOfflineMap();
		readCheckVersionStartup();
		readNoDetaiInPS();
	}

	public void checkRecordedVersion() {
		String lastVersionName = readMyPreferences(lastVersion);
		try {
			String tmpVersion = getPackageManager().getPackageInfo(
					"com.lorvivex.dorneto", 0).versionName;
			if (tmpVersion != null)
				currentVersionName = tmpVersion;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An absent lastVersion key means a fresh install and shows help; a stored version
		// differing, ignoring case, shows release notes.
		if (lastVersionName != null) {
			// It's not a new copy
			if (!lastVersionName.equalsIgnoreCase(currentVersionName)) {
				WriteVersion(currentVersionName);
				ShowReleaseNotes();
			}
		} else {
			// New copy
			WriteVersion(currentVersionName);
			Help(myActivity);
		}
	}

	/**
	 * Stored as JSON in microdegrees (E6), e.g. 39.9°N 116.4°E is saved as
	 * {"la":39900000,"lo":116400000}; readLastKnowGeoPoint parses the same two keys.
	 */
	void writeLastKnowGeoPoint(GeoPoint gp) {
		String geoStr = "{" + "\"la\":" + gp.getLatitudeE6() + "," + "\"lo\":"
				+ gp.getLongitudeE6() + "}";
		writeMyPreferences(lastKnowGeoPointString, geoStr);
	}

	/**
	 * A missing key or malformed JSON leaves mLastKnowGeoPoint as it was; the JSON error is only
	 * logged.
	 */
	void readLastKnowGeoPoint() {
		String geoStr = readMyPreferences(lastKnowGeoPointString);
		if (geoStr != null) {
			try {
				JSONObject gp = new JSONObject(geoStr);
				int la = gp.getInt("la");
				int lo = gp.getInt("lo");
				mLastKnowGeoPoint = new GeoPoint(la, lo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	void WriteVersion(String lastVersionName) {
		writeMyPreferences(lastVersion, lastVersionName);
	}

	public void readSuccessTimes() {
		String tSuccessTimes = readMyPreferences(successTimesString);
		if (tSuccessTimes != null) {
			// Integer.valueOf throws NumberFormatException for non-numeric text; writeSuccessTimes
			// always stores decimal digits.
			successTimes = Integer.valueOf(tSuccessTimes);

			if (successTimes > 0) {
				reportComments("successTimes:" + successTimes);
			}
			// First run is decided by the presence of the success count key; a fresh install
			// writes 0, so the next launch is not first time.
			firstTime = false;
		} else {
			// It's first time install
			writeSuccessTimes(0);
			reportComments("FirstTime");
			firstTime = true;
		}
	}

	public void restoreNoWifiDispMode() {
		// The marker key makes the reset of no_detail_in_ps to false happen only once per install.
		if (readMyPreferences("restoreNoWifiDispMode") == null) {
			writeMyPreferences("no_detail_in_ps", false);
			writeMyPreferences("restoreNoWifiDispMode", "yes");
		}
	}

	public void readCheckVersionStartup() {
		mCheckVersionStartup = readMyPreferencesBool("checkversionstartup");
	}

	public void readNoDetaiInPS() {
		mNoDetailInPS = readMyPreferencesBool("no_detail_in_ps");
	}

	public void readStartupCheckOfflineMap() {
		mCheckOfflineMap = readMyPreferencesBool("checkofflinemap");
	}

	public void writeStartupCheckOfflineMap(boolean check) {
		writeMyPreferences("checkofflinemap", check);
	}

	void writeSuccessTimes(int successTimes) {
		writeMyPreferences(successTimesString, "" + successTimes);
	}

	void readShared2Weibo() {
		String shared2Weibo = readMyPreferences(shared2WeiboString);
		// A missing key is written back as "false"; Boolean.valueOf yields true only for "true" in
		// any case.
		if (shared2Weibo != null) {
			mShared2weibo = Boolean.valueOf(shared2Weibo);
		} else {
			mShared2weibo = false;
			writeMyPreferences(shared2WeiboString, "false");
		}
	}

	void readShared2Weixin() {
		String shared2Weixin = readMyPreferences(shared2WeixinString);
		if (shared2Weixin != null) {
			mShared2weixin = Boolean.valueOf(shared2Weixin);
		} else {
			mShared2weixin = false;
			writeMyPreferences(shared2WeixinString, "false");
		}
	}

	public void recordShare2WeiboSuccess() {
		writeMyPreferences(shared2WeiboString, "false");
	}

	// Read preference value from local storage
	private String readMyPreferences(String preferencesName) {
		// All preferences share one private file named by the app_name string resource; renaming
		// that resource loses every saved value.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		return mySharedPreferences.getString(preferencesName, null);
	}

	// Read preference bool value from local storage
	private boolean readMyPreferencesBool(String preferencesName) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		// Absent boolean keys read as true, so checkversionstartup, checkofflinemap and
		// no_detail_in_ps default to enabled.
		return mySharedPreferences.getBoolean(preferencesName, true);
	}

	private int readMyPreferencesInt(String preferencesName) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		// Absent int keys read as -1.
		return mySharedPreferences.getInt(preferencesName, -1);
	}

	// Write preference contents in local storage
	private void writeMyPreferences(String preferencesName, int value) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt(preferencesName, value);
		// commit() writes synchronously, so values are on disk before exit paths call System.exit.
		editor.commit();
	}

	private void writeMyPreferences(String preferencesName, String value) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(preferencesName, value);
		editor.commit();
	}

	private void writeMyPreferences(String preferencesName, boolean value) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				getResources().getString(R.string.app_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(preferencesName, value);
		editor.commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs also set the order; onOptionsItemSelected switches on these same IDs, and ID 3
		// reaches the default toast.
		menu.add(0, 2, 2, "我要分享").setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, 3, 3, "配置").setIcon(R.drawable.configuration);
		menu.add(0, 4, 4, "离线地图").setIcon(R.drawable.offlinemap);
		menu.add(0, 5, 5, "Help").setIcon(android.R.drawable.ic_menu_help);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		if (confirmed2Exit) {
			super.onBackPressed();
		}
		// mBtnReturnToSearch is dereferenced without a null check, so it must be set before back
		// can be pressed; a visible return button takes priority over both the download and exit
		// dialogs.
		if (mBtnReturnToSearch.getVisibility() == View.VISIBLE) {
			ReturnToSearch();
		} else if (mOfflineStatus == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
			builder.setTitle("！提示");
			builder.setMessage("程序正在下载离线地图，建议继续后台下载，下载完成可减少查询流量90%，程序仅通过Wi-Fi下载，不会消耗手机流量，不影响手机使用。");
			// 添加按钮
			builder.setPositiveButton("退出",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							myActivity.finish();
							System.exit(0);
						}
					});
			builder.setNegativeButton("后台下载",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent MyIntent = new Intent(
									Intent.ACTION_MAIN);// 设置为主菜单动作
							MyIntent.addCategory(Intent.CATEGORY_HOME);// 设置主菜单动作为Home动作
							startActivity(MyIntent);// 启动主菜单
						}
					});
			builder.setNeutralButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 取消按钮不做任何事情
						}
					});
			builder.show();
		} else {
			// The count rises only when at least one plan was found, and it is written at once so
			// it survives System.exit.
			if (numPlan > 0) {
				successTimes++;
				writeSuccessTimes(successTimes);
			}
			HidePopWindow4Sharing();
			// The share prompt replaces the exit dialog only when successTimes is a multiple of 8
			// above 1 (8, 16, 24...) and mShared2weibo is false.
			if ((successTimes > 1) && (successTimes % 8 == 0)
					&& !mShared2weibo) {
				mBackPressed = true;
				ShareApp2SNS(mBackPressed);
			} else {
				// 创建一个AlertDialog.Builder对象
				AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
				// 设置标题
				builder.setTitle("请确认是否退出！");
				// 添加按钮
				builder.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The report and the 2000 ms sleep run on the UI thread and only
								// when no route result was obtained.
								if (transitRouteResult == null) {
									reportComments("nothing doing exit: "
											+ (System.currentTimeMillis() - mStartupTime));
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								myActivity.finish();
								System.exit(0);
								
								confirmed2Exit = true;
								onBackPressed();
							}
						});
				builder.setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				// 创建对话框并显示
				builder.show();
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			break;

		case 1:
			Toast.makeText(this, "保存", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			ShareApp2SNS(false);
			break;

		case 4:
			manageOfflineMap();
			break;

		case 5:
			// Show help manual
			Help(myActivity);
			break;

		default:
			Toast.makeText(this, "方法还没定义", Toast.LENGTH_SHORT).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void manageOfflineMap() {
		initOfflineMap();
		// A null list leads to the download suggestion; otherwise only the first unfinished entry
		// (ratio below 100) matching mSearchingCity is shown, and nothing if all are complete.
		ArrayList<MKOLUpdateElement> updateInfo = mOffline.getAllUpdateInfo();
		if (updateInfo != null) {
			Log.d("OfflineDemo",
					String.format("has %d city info", updateInfo.size()));
			for (int i = 0; i < updateInfo.size(); i++) {
				MKOLUpdateElement updateElement = updateInfo.get(i);
				if (updateElement.cityName.equalsIgnoreCase(mSearchingCity)
						&& (updateElement.ratio < 100)) {
					DisplayDownloadingInfo(updateElement);
					break;
				}
			}
		} else {
			AskDownloadingCurrentCity();
		}
	}

	boolean isWXInstalled() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		if (api == null) {
			finish();
		}
		api.registerApp("YOUR_WECHAT_APP_ID");
		return api.isWXAppInstalled();
	}

	/*
	 * Display suggestion to let user to download offline map.
	 */
	void AskDownloadingCurrentCity() {
			// mOfflineMapDisplayed is set before the city checks, so the suggestion appears at
			// most once per activity instance even when it returns early.
			if (mReminderOffline && !mOfflineMapDisplayed && mCheckOfflineMap) {

				mOfflineMapDisplayed = true;
				if ((mSearchingCity == null)||(mSearchingCity.length() == 0)){
					return;
				}
				ArrayList<MKOLSearchRecord> cityList = mOffline
						.searchCity(mSearchingCity);
				if (cityList == null) {
					Toast.makeText(
							myActivity,
							mSearchingCity + "的离线地图当前不存在，请稍后再试",
							Toast.LENGTH_LONG).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						myActivity);
				// Only the first search match is offered.
				final MKOLSearchRecord record = cityList.get(0);
				// 设置标题

				builder.setTitle("是否下载\"" + record.cityName + "\"离线地图");
				// 添加按钮
				builder.setMessage("\r\n离线地图将减少查询流量90%" + "\r\n地图大小："
						+ record.size + " Bytes");
				builder.setPositiveButton("启动下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								DownloadOfflineMap(record.cityID);
							}
						});
				builder.setNeutralButton("暂不下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining lasts only for this instance; "不再提醒" persists
								// checkofflinemap as false instead.
								mReminderOffline = false;
							}
						});
				builder.setNegativeButton("不再提醒",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								writeStartupCheckOfflineMap(false);
							}
						});

				// 创建对话框并显示
				builder.show();
			}
	}

	void DisplayDownloadingInfo(MKOLUpdateElement updateElement) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// 设置标题及图标
		builder.setTitle("提醒");
		String sPrompt = "未完成离线地图，建议下载，将减少查询流量90%，程序仅通过Wi-Fi后台下载，不会消耗手机流量，不影响查询功能\r\n\r\n";
		if (mNetworkState != 2) {
			sPrompt = "未完成离线地图，下载离线地图，将减少查询流量90%，请到Wi-Fi环境下下载\r\n\r\n";
		}
		builder.setMessage(sPrompt + updateElement.cityName + " 大小："
				+ updateElement.size + "(B)");
		// The continue button appears only when no download is running and mNetworkState is 2.
		if ((mOfflineStatus != 1) && (mNetworkState == 2)) {
			builder.setPositiveButton("继续下载",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DownloadOfflineMap(updateElement.cityID);
						}
					});
		}
		builder.setNeutralButton("返回",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 取消按钮不做任何事情
					}
				});

		// 创建对话框并显示
		builder.show();
	}

	/**
	 * Resolves a name to the first matching city ID.
	 */
	void DownloadOfflineMap(String cityName) {
		initOfflineMap();
		ArrayList<MKOLSearchRecord> cityList = mOffline.searchCity(cityName);
		if (cityList != null) {
			MKOLSearchRecord record = cityList.get(0);
			int cityId = record.cityID;
			DownloadOfflineMap(cityId);
		} else {
			Toast.makeText(myActivity, "no city available", Toast.LENGTH_LONG)
					.show();
		}
	}

	void DownloadOfflineMap(int cityId) {
		// A city ID of -1 is ignored and leaves mOfflineStatus unchanged.
		if (cityId != -1) {
			if (mOffline.start(cityId)) {
				Toast.makeText(myActivity, "启动离线地图下载...",
						Toast.LENGTH_LONG).show();
				mOfflineStatus = 1;
			} else {
				Toast.makeText(myActivity, "启动离线地图下载失败",
						Toast.LENGTH_LONG).show();
				mOfflineStatus = 0;
			}
		}
	}

	/**
	 * If the package lookup fails the version line is left empty and the help text is still shown.
	 */
	public static void Help(Context context) {
		String versionName = "";
		try {
			String tmpVersion = context.getPackageManager().getPackageInfo(
					"com.lorvivex.dorneto", 0).versionName;
			if (tmpVersion != null)
				versionName = "Version: " + tmpVersion;

		} catch (Exception e) {
			e.printStackTrace();
		}

		String helpStr = versionName
				+ "\r\n"
				+ "本软件需要访问网络数据库，请确保本软件能上网，使用本软件将产生一定流量，输入起点和目的地，即可查询公交及地铁(中国大陆200多个城市及香港)。起点及目的地可以通过点击话筒通过语音输入，请注意语音输入也会产生流量，城市名为程序根据地理位置而来，可以点击城市名进行更改。新功能将不断推出，敬请期待！"
				+ "\r\n如有建议或合作，请联系\r\nfeedback@mail.example\r\n\r\n";
		new AlertDialog.Builder(context)
				.setTitle("谢谢使用\"我爱公交车！\"")
				.setMessage(helpStr + releaseNote)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public void ShowReleaseNotes() {
		new AlertDialog.Builder(this)
				.setTitle("谢谢使用\"我爱公交车！\"")
				.setMessage(releaseNote)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
