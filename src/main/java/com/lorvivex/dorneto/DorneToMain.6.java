package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.tencent.mapapi.map.MapActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements MKOfflineMapListener, GestureDetector.OnGestureListener {
	/**
	 * Maps a line title to its MKBusLineResult, for first/last times and stops.
	 */
	HashMap<String, Object> mBusDetailResult = new HashMap<String, Object>();

	EditText editStart;
	EditText editEnd;

	ImageButton mBtnExchange;
	ImageButton mBtnEnd;
	ImageButton mBtnStart;
	/**
	 * This is fixed once when the class loads, from the external storage root.
	 */
	static String myFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorneTo";
	boolean startChanged = false;

	Button mBtnPureBus = null;
	Button mBtnWalkFirst = null;
	Button mBtnLessTransfer = null;
	Button mBtnLessTime = null;

	Button mBtnReturnToSearch = null;
	ToggleButton mBtnSatelliteMap = null;
	boolean dispSatelliteMap = false;

	ToggleButton mBtnTrafficMap = null;
	boolean dispTrafficMap = false;

	int mSearchingMode = 6; // transit policy: 3 less time, 4 less transfer, 5 walk first, 6 pure bus

	ImageButton mBtnSpkEnd = null;
	ImageButton mBtnSpkStart = null;

	String[] mySpkPoi = null;

	ListView myListView = null;
	MKSearch mSearch = null; // 搜索模块
	String mSearchingCity = null;

	MKPlanNode mCurrentNode = new MKPlanNode();
	MKPlanNode mStartNode = new MKPlanNode();
	MKPlanNode mEndNode = new MKPlanNode();

	int spking_status = 0;
	MKTransitRouteResult transitRouteResult = null;

	int mLocationChoiceMode = -1; // -1：not in location choice 0:set start point 1: set end point

	static MapView mMapView = null;

	Activity myActivity;

	String GetTransitPlanDetail(int transitRouteIndex) {
		String planDetail = "";
		if (transitRouteIndex <= transitRouteResult.getNumPlan()) {
			MKTransitRoutePlan tmpTransitRoutePlan = transitRouteResult.getPlan(transitRouteIndex);
			int transitNetDistance = 0;

			int numLines = tmpTransitRoutePlan.getNumLines();

			double totalDistance = 0;
			if (numLines == 1 && 1 == tmpTransitRoutePlan.getLine(0).getType()) {
				planDetail += "，地铁"; // lets deal with the metro
			}
			for (int j = 0; j < numLines; j++) {
				MKLine mkLine = tmpTransitRoutePlan.getLine(j);
				String lineTitle = mkLine.getTitle();
				int zonePrice = mkLine.getZonePrice();
				int lineTotalMinutes = mkLine.getTime();
				// The line time is split as seconds, e.g. 4500 gives 1 hour and (4500 - 3600) / 60
				// = 15 minutes.
				int lineHours = lineTotalMinutes / 3600;
				int lineMinutes = (lineTotalMinutes - lineHours * 3600) / 60;
				String timeString = "\r\n约耗时:";
				if (lineHours == 0)
					timeString += lineMinutes + "分钟";
				else {
					timeString += lineHours + "小时 " + lineMinutes + " 分钟";
				}
				// Distances are divided by 1000 for kilometres, e.g. 2500 shows as 2.5.
				planDetail += ("\r\n" + lineTitle + "\r\n上车点：" + mkLine.getGetOnStop().name + "\r\n车程：" + (double) (mkLine
						.getDistance()) / 1000 + "公里" + "\r\n下车点：" + mkLine.getGetOffStop().name + "\r\n站数："
						+ mkLine.getNumViaStops() + "站" + timeString + "\r\n全程票价:" + mkLine.getTotalPrice() + "元");
				if (zonePrice <= 0)
					planDetail += ("\r\n区间票价:" + "未知");
				else
					planDetail += ("\r\n区间票价:" + mkLine.getZonePrice());
				totalDistance += (double) mkLine.getDistance() / 1000;

				// Bus details are cached by line title and hold for the current start only; every
				// start change clears this map, so a hit still matches this plan's boarding side.
				if (mBusDetailResult.containsKey(mkLine.getTitle())) {
					MKBusLineResult tmpBusLineResult = (MKBusLineResult) mBusDetailResult.get(mkLine.getTitle());
					int numSteps = tmpBusLineResult.getBusRoute().getNumSteps();
					boolean onStopFound = false;
					// Stops are matched by exact point equality. The scan appends the stops from
					// the get-on stop, joined with arrows, and ends at the first step equal to the
					// get-off stop.
					for (int k = 0; k < numSteps; k++) {
						if (tmpBusLineResult.getBusRoute().getStep(k).getPoint().equals(mkLine.getGetOnStop().pt)) {
							onStopFound = true;
							planDetail += ("\r\n首末班：");
							if (tmpBusLineResult.getStartTime() != null)
								planDetail += (tmpBusLineResult.getStartTime() + "-");
							else
								planDetail += ("未知-");
							if (tmpBusLineResult.getEndTime() != null)
								planDetail += (tmpBusLineResult.getEndTime());
							else
								planDetail += ("未知");
							planDetail += ("\r\n途经点：");
						}
						if (tmpBusLineResult.getBusRoute().getStep(k).getPoint().equals(mkLine.getGetOffStop().pt)) {
							planDetail += (tmpBusLineResult.getBusRoute().getStep(k).getContent());
							break;
						}
						if (onStopFound)
							planDetail += (tmpBusLineResult.getBusRoute().getStep(k).getContent() + "→");
					}
				}

				planDetail += "\r\n";
				transitNetDistance += mkLine.getDistance();
			}
			int totalTime = tmpTransitRoutePlan.getTime();
			int hours = totalTime / 3600;
			// Example: 5430 seconds gives 1 hour and (5430 - 3600) / 60 = 30 minutes.
			int minutes = (totalTime - hours * 3600) / 60;
			if (numLines > 1) {

				// The header is prefixed after the loop because the totals are known only then.
				// Three lines mean 2 transfers, and the plan number is shown 1-based.
				planDetail = "方案：" + (transitRouteIndex + 1) + " 换乘:" + (numLines - 1) + "次" + "\r\n约："
						+ totalDistance + "公里" + "\r\n耗时" + hours + "小时" + minutes + "分钟" + planDetail;
			} else {
				planDetail = "方案：" + (transitRouteIndex + 1) + "\r\n约：" + totalDistance + "公里" + "\r\n总耗时约:" + hours
						+ "小时" + minutes + "分钟" + planDetail;
			}
			planDetail += "\r\n";
		} else
			planDetail = null;
		return planDetail;
	}

	void ShowNoBusFoundTip() {
		LayoutInflater factory = LayoutInflater.from(myActivity);
		final View textEntryView = factory.inflate(R.layout.no_bus_found_tip_dialog, null);

		TextView textView = ((TextView) textEntryView.findViewById(R.id.no_bus_found_tips));
		// The pure-bus mode gets a tip that suggests trying the metro.
		if (mSearchingMode == 6)
			textView.setText(getResources().getString(R.string.noBusFoundTipTryMetro));
		else
			textView.setText(getResources().getString(R.string.noBusFoundTip));

		new AlertDialog.Builder(myActivity).setTitle("请点选").setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	TransitOverlay lastTransitOverlay = null;

	void ShowTransiteOverLay(int transitRouteIndex) {

		if (transitRouteIndex < transitRouteResult.getNumPlan()) {

			HideSearchingButtonsShowReturnButton();
			mMapView.getOverlays().clear();
			if (lastTransitOverlay != null)
				mMapView.getOverlays().remove(lastTransitOverlay);
			// Only the newest transit overlay is kept in lastTransitOverlay.
			lastTransitOverlay = new TransitOverlay(this, mMapView);
			lastTransitOverlay.setData(transitRouteResult.getPlan(transitRouteIndex));
			mMapView.getOverlays().add(lastTransitOverlay);
			if (mMapView.getVisibility() != View.VISIBLE)
				mMapView.setVisibility(View.VISIBLE);

			// With no resolved start point, the map centres on the first line's get-on stop
			// instead.
			if (mStartNode.pt == null) {
				MKTransitRoutePlan myTmpTransitRoutePlan = transitRouteResult.getPlan(transitRouteIndex);
				mMapView.getController().animateTo(myTmpTransitRoutePlan.getLine(0).getGetOnStop().pt);
			} else {
				mMapView.getController().animateTo(mStartNode.pt);
			}
			// Satellite and traffic layers are reapplied after the overlay is replaced so the
			// toggle state carries over.
			mMapView.setSatellite(dispSatelliteMap);
			mMapView.setTraffic(dispTrafficMap);
			mMapView.refresh();
		}
	}

	ProgressDialog mProgressDialog;

	void DisplayProgressDiglog(String strMsg) {
		// One dialog is created lazily and reused; each call only updates its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(myActivity);
		}

		mProgressDialog.setMessage(strMsg);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}

	public void HideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	void HideIME() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden only when a view has focus and is attached to a window.
		if (inputMethodManager != null && myActivity.getCurrentFocus() != null
				&& myActivity.getCurrentFocus().getWindowToken() != null)
			inputMethodManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected void WriteLog(String strLog) {
		String fileName = myFolderName + "/log.txt";
		try {
			// The file is opened in append mode, so each entry adds to the existing log.
			DataOutputStream logRecorder = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName,
					true)));
			if (logRecorder.size() <= 2000000) {
				Date d = new Date();
				String time = d.toLocaleString();
				// writeChars writes every char as two bytes.
				logRecorder.writeChars(time + "\r\n" + strLog);
			}
			logRecorder.flush();
			logRecorder.close();
		} catch (Exception e) {
		}
	}

	void SearchButtonProcess(View v) {
		int myButtonViewId = v.getId();
		HidePopWindow4Sharing();
		switch (myButtonViewId) {
			case R.id.exchange_button:
				ExchangeStartAndEndSite();
				break;
			case R.id.start_button:
				sendSetLocationChoice(0);
				break;
			case R.id.spk_button_start:
				startVoiceRecognitionActivity();
				// spking_status tells the voice result which field to fill: 1 is start, 2 is end.
				// It goes back to 0 after a choice or when a search starts.
				spking_status = 1;
				break;
			case R.id.end_button:
				sendSetLocationChoice(1);
				break;
			case R.id.spk_button_end:
				startVoiceRecognitionActivity();
				spking_status = 2;
				break;
			case R.id.pure_bus:
				mSearchingMode = 6;
				StartSearching(mSearchingMode);
				break;
			case R.id.less_time:
				mSearchingMode = 3;
				StartSearching(mSearchingMode);
				break;
			case R.id.walk_first:
				mSearchingMode = 5;
				StartSearching(mSearchingMode);
				break;
			case R.id.less_transfer:
				mSearchingMode = 4;
				StartSearching(mSearchingMode);
				break;
			case R.id.return_to_search:
				ReturnToSearch();
				break;
			case R.id.btn_satellite_map:
				ToggleDisplaySataliteMap(!dispSatelliteMap);
				break;
			case R.id.btn_traffic_map:
				ToggleDisplayTrafficMap(!dispTrafficMap);
				break;
			default:
				break;
		}
	}

	/**
	 * Typed names are copied into the nodes before the swap so edits are not lost; swapping the
	 * node objects swaps their points along with the names.
	 */
	void ExchangeStartAndEndSite() {
		mStartNode.name = editStart.getText().toString();
		mEndNode.name = editEnd.getText().toString();
		MKPlanNode tmpNode = mStartNode;
		mStartNode = mEndNode;
		mEndNode = tmpNode;
		if (mEndNode.name != null) {
			editEnd.setText(mEndNode.name);
		} else {
			editEnd.setText("");
		}
		if (mStartNode.name != null) {
			editStart.setText(mStartNode.name);
		} else {
			editStart.setText("");
		}
		startChanged = true;
		mBusDetailResult.clear();
	}

	void SetCurrentSiteAsStart() {
		if (mCurrentNode.pt == null) {
			Toast.makeText(myActivity, "current geo not located! please wait...", Toast.LENGTH_SHORT).show();
			return;
		} else {
			mStartNode.pt = mCurrentNode.pt;
			mStartNode.name = mCurrentNode.name;
			if (mStartNode.name != null) {
				editStart.setText(mStartNode.name);
			} else {
				editStart.setText("");
			}
			// A start taken from the current location counts as unchanged.
			startChanged = false;
			if (mEndNode.pt != null && mEndNode.pt == mStartNode.pt) {
				mEndNode.pt = null;
				mEndNode.name = "";
				editEnd.setText("");
			}
		}
	}

	void SetCurrentSiteAsEnd() {
		if (mCurrentNode.pt == null) {
			Toast.makeText(myActivity, "current geo not located! please wait...", Toast.LENGTH_SHORT).show();
			return;
		} else {
			mEndNode.pt = mCurrentNode.pt;
			mEndNode.name = mCurrentNode.name;
			if (mEndNode.name != null) {
				editEnd.setText(mEndNode.name);
			} else {
				editEnd.setText("");
			}

			if (mStartNode.pt != null && mStartNode.pt == mEndNode.pt) {
				mStartNode.pt = null;
				mStartNode.name = "";
				editStart.setText("");
			}
		}
	}

	/**
	 *
	 * @param searchingMode transit policy: 3 less time, 4 less transfer, 5 walk first, 6 pure bus
	 */
	void StartSearching(int searchingMode) {
		// The map is hidden before validation, so it stays hidden even when a missing start or end
		// returns early.
		mMapView.setVisibility(View.GONE);

		mLocationChoiceMode = -1;

		editEnd = (EditText) findViewById(R.id.end);
		if (editEnd.getText().toString().length() == 0) {
			Toast.makeText(myActivity, getResources().getString(R.string.endPointNotInput), Toast.LENGTH_LONG).show();
			return;
		}

		if (editStart.getText().toString().length() == 0) {
			Toast.makeText(myActivity, getResources().getString(R.string.startPointNotInput), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (spking_status != 0) {
			startApp();
			spking_status = 0;
		}

		mSearch.setTransitPolicy(searchingMode);

		String endNodeName = editEnd.getText().toString();
		// The end point is dropped only when the typed name differs, ignoring case, so an end
		// resolved earlier is reused. The start check below is case-sensitive.
		if (mEndNode.name == null) {
			mEndNode.name = endNodeName;
			mEndNode.pt = null;
		} else if (!mEndNode.name.equalsIgnoreCase(endNodeName)) {
			mEndNode.name = endNodeName;
			mEndNode.pt = null;
		}

		String startNodeName = editStart.getText().toString();
		// Changing the start name drops its point, marks it changed and empties the bus detail
		// cache, because cached details depend on the start.
		if (mStartNode.name == null || !mStartNode.name.equals(startNodeName)) {
			mStartNode.pt = null;
			mStartNode.name = startNodeName;
			startChanged = true;
			mBusDetailResult.clear();
		}
		mSearch.transitSearch(mSearchingCity, mStartNode, mEndNode);

		if (myListView == null) {
			myListView = (ListView) findViewById(R.id.listView);
		}
		myListView.setVisibility(View.INVISIBLE);
		ChangeButtonColor(0xFFFF); // matches no mode, so every button turns black
		DisplayProgressDiglog("开始查找最佳方案，请稍候~");

		// The point is nulled above whenever the start name changed, so only an unchanged start
		// with a resolved point is saved.
		if (mStartNode.pt != null)
			writeLastKnowGeoPoint(mStartNode.pt);
	}

	void ChangeButtonColor(int searchingMode) {
		// Colours are ARGB with a full alpha byte.
		mBtnPureBus.setTextColor(0xFF000000); // black
		mBtnWalkFirst.setTextColor(0xFF000000);
		mBtnLessTransfer.setTextColor(0xFF000000);
		mBtnLessTime.setTextColor(0xFF000000);
		switch (searchingMode) {
			case 6:
				mBtnPureBus.setTextColor(0xFFFF0000); // red
				break;
			case 3:
				mBtnLessTime.setTextColor(0xFFFF0000);
				break;
			case 4:
				mBtnLessTransfer.setTextColor(0xFFFF0000);
				break;
			case 5:
				mBtnWalkFirst.setTextColor(0xFFFF0000);
				break;
			default:
				break;
		}
	}

	void ToggleDisplaySataliteMap(boolean changeSataliteDisplay) {
		dispSatelliteMap = changeSataliteDisplay;
		mMapView.setSatellite(changeSataliteDisplay);
		mBtnSatelliteMap.setChecked(changeSataliteDisplay);
	}

	void ToggleDisplayTrafficMap(boolean changeTrafficDisplay) {
		dispTrafficMap = changeTrafficDisplay;
		mMapView.setTraffic(changeTrafficDisplay);
		mBtnTrafficMap.setChecked(changeTrafficDisplay);
	}

	void ReturnToSearch() {
		///real searching buttons.
		mBtnPureBus.setVisibility(View.VISIBLE);
		mBtnWalkFirst.setVisibility(View.VISIBLE);
		mBtnLessTransfer.setVisibility(View.VISIBLE);
		mBtnLessTime.setVisibility(View.VISIBLE);
		mBtnExchange.setVisibility(View.VISIBLE);
		mBtnStart.setVisibility(View.VISIBLE);
		mBtnEnd.setVisibility(View.VISIBLE);

		////edits......
		editEnd.setVisibility(View.VISIBLE);
		editStart.setVisibility(View.VISIBLE);
		mBtnSpkEnd.setVisibility(View.VISIBLE);
		mBtnSpkStart.setVisibility(View.VISIBLE);

		mBtnReturnToSearch.setVisibility(View.GONE);

		mBtnSatelliteMap.setVisibility(View.GONE);

		mBtnTrafficMap.setVisibility(View.GONE);

		mMapView.setVisibility(View.GONE);

	}

	void HideSearchingButtonsShowReturnButton() {
		mBtnPureBus.setVisibility(View.GONE);
		mBtnWalkFirst.setVisibility(View.GONE);
		mBtnLessTransfer.setVisibility(View.GONE);
		mBtnLessTime.setVisibility(View.GONE);
		mBtnExchange.setVisibility(View.GONE);
		mBtnStart.setVisibility(View.GONE);
		mBtnEnd.setVisibility(View.GONE);

		editEnd.setVisibility(View.GONE);
		editStart.setVisibility(View.GONE);
		mBtnSpkEnd.setVisibility(View.GONE);
		mBtnSpkStart.setVisibility(View.GONE);

		mBtnReturnToSearch.setVisibility(View.VISIBLE);

		mBtnSatelliteMap.setVisibility(View.VISIBLE);
		mBtnSatelliteMap.setChecked(dispSatelliteMap);

		mBtnTrafficMap.setVisibility(View.VISIBLE);
		mBtnTrafficMap.setChecked(dispTrafficMap);

	}

	// Monitoring the speech key Button
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
		DisplayProgressDiglog("请稍后，马上为您启动语音识别~");
		startActivityForResult(intent, 1234); // voice recognition request code
	}

	// speech recognition을 통해 산출된 값을 받아온다.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code must equal the one passed in startVoiceRecognitionActivity. Other codes
		// and cancelled results go straight to super.
		if (requestCode == 1234 && resultCode == RESULT_OK) {
			// Populate the wordsList with the String values the
			// recognition engine thought it heard
			HideProgressDialog();
			String mySpking = "";
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// The matches are kept in a field because the dialog listener indexes them by the
			// chosen item, poiNum.
			mySpkPoi = new String[matches.size()];
			for (int i = 0; i < matches.size(); i++) {
				mySpkPoi[i] = matches.get(i);
				mySpking += matches.get(i) + "\r\n";
			}

			new AlertDialog.Builder(this).setTitle("您说的是下面哪个地方啊？").setItems(mySpkPoi,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int poiNum) {
					// Picking an end runs a pure-bus search at once (policy 6), whatever mode is
					// selected. Picking a start only fills the field and marks it changed.
					if (spking_status == 2) {
						mEndNode.name = mySpkPoi[poiNum];
						mEndNode.pt = null;

						mSearch.setTransitPolicy(6);
						mSearch.transitSearch(mSearchingCity, mStartNode, mEndNode);
						editEnd.setText(mySpkPoi[poiNum]);
					} else {
						editStart.setText(mySpkPoi[poiNum]);
						editEnd.setSelected(true);

						mStartNode.pt = null;
						mStartNode.name = (mySpkPoi[poiNum]);

						startChanged = true;
					}
					spking_status = 0;

					reportComments("VoiceSpking");
				}

			}).show();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
