package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.tencent.mapapi.map.MapActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class DorneToMain extends MapActivity implements MKOfflineMapListener,GestureDetector.OnGestureListener {
	Activity myActivity;
	private GestureDetector detector;

	AlertDialog.Builder displayBuilder;

	HttpGet httpRequest;
	private Handler mHandler;

	private boolean mNoDetailInPS = true;
	int mPoiSearchingMode=0;
	int mNetworkState = 0;
	HashMap<String , Object> mBusDetailResult = new HashMap<String, Object>();
	int myListPosition = 0xffff;

	int mSearchingMode = 6;
	ListView myListView=null;
	SimpleAdapter mySimpleAdapter=null;

    MKSearch mSearch=null;
    String mCurrentCity="";
    String mSearchingCity=null;

    int latitudeE6 = 0;
    int longitudeE6 = 0;

    MKPlanNode mStartNode= new MKPlanNode();//保存起始点信息

	int numPlan = 0;
	
	String[] myPlanArray = null;
	int[] myPlanNum = null;

	MKTransitRouteResult transitRouteResult = null;
	int mRoutePlanIndex = -1;
	int mLineNumIndex = -1;

	LocationChoiceOverlay locationChoiceOverlay = null;
	
	String reportQueryResultLnk = serverLink+"reportQueryResult.php?";
	String myDeviceID=null;
	String myLanguage=null;
	
	boolean mMapLocationReversed=false;

	void handlePoi(BDLocation poiLocation){
		// Once an address fix has been applied, later location callbacks are ignored.
		if(mMapLocationReversed){
			return;
		}
		if(poiLocation != null){
			String city = poiLocation.getCity();//设置当前城市
			HideProgressDialog();
			start5SecondTimer();
			enableInputBtns();
			
			ToastShowShort("handlePoi");
			if(city == null){
				setBaiduLocationFailed();
			}else{
				mCurrentCity = city;
				updateCityAndSite(city,"");
				if(poiLocation.hasPoi()){
					notify2ChooseSiteOfPOI(poiLocation.getPoi());
				}else if(poiLocation.hasAddr()){
					reportComments("Baidu Location Successfully");
					// Checked again before the address is applied, so it is applied at most once.
					if(mMapLocationReversed){
						return;
					}
					updateCityAndSite(city,poiLocation.getAddrStr());
					mMapLocationReversed=true;
					Toast.makeText(myActivity,"起点信息貌似不准确，建议手工输入或者在地图上点选。" ,Toast.LENGTH_LONG).show();
				}else{
					setBaiduLocationFailed();
					ToastShowShort("poiLocation no address");
				}
				mHandler.sendEmptyMessage(4);
				DownloadIcon();
			}	
		}else{
			setBaiduLocationFailed();
			ToastShowShort("poiLocation==null");
		}
	}

	private void sendEnableInputBtnsInTitle(){
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.ENABLE.INPUT.IN.TITLE");
		sendBroadcast(intent);
	}
	private void sendUpdateCityNameInTitle(String cityName){
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.UPDATE.CITY.NAME.IN.TITLE");
		intent.putExtra("ILOVEBUSTAB.UPDATE.CITY.NAME.CONTENTS", cityName);
		sendBroadcast(intent);
	}
	private void sendUpdateNetworkStatus(int status){
		String statusString;
		// Codes 0/1/2 map to NONE/PS/WIFI; any other code is reported as NONE. The extra key must
		// match the receiver's spelling exactly.
		switch(status)
		{
			case 0:
				statusString="NONE";
				break;
			case 1:
				statusString="PS";
				break;
			case 2:
				statusString="WIFI";
				break;
			default:
				statusString="NONE";
				break;
		}
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.UPDATE.NETWORK_STATUS");
		intent.putExtra("ILOVEBUSTAB.UPDATE.NETWORK_STATUES.CONTENTS", statusString);
		sendBroadcast(intent);
	}
	
	private void sendLeftGestureToTabhost(){
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.LEFT_GESTURE_FROM_MAIN");
		sendBroadcast(intent);
	}
	private void DisplayErrorDialog(String dispStr)
	{
		AlertDialog.Builder builder_tmp = new AlertDialog.Builder(myActivity);  
        builder_tmp.setTitle("谢谢使用\"我爱公交车！\"");
        builder_tmp.setMessage(dispStr);
        builder_tmp.setPositiveButton("OK",new DialogInterface.OnClickListener() {       
             public void onClick(DialogInterface dialog, int whichButton) {
             }
        });
        builder_tmp.show();
	}

	private void SendQueryResult(int result)
	{
		String mybase64city="nocity";
		
		try{
			// Each value is GB2312 bytes, then MyBase64, then URL-encoded; any failure, including
			// a null city, name or view, falls back to the placeholder.
			mybase64city=MyBase64.encode(mSearchingCity.getBytes("gb2312"));
			mybase64city=java.net.URLEncoder.encode(mybase64city);
		} catch(Exception e1){
			mybase64city = "nocity";
		}
		String mybase64Start = "nostart";
		try{
            mybase64Start=MyBase64.encode(mStartNode.name.getBytes("gb2312"));
			mybase64Start=java.net.URLEncoder.encode(mybase64Start);
		} catch(Exception e1){
			mybase64Start = "nostart";
		}
		String mybase64End = "noEnd";
		try{
			EditText endText=(EditText)findViewById(R.id.end);
			mybase64End= MyBase64.encode(endText.getText().toString().getBytes("gb2312"));
			mybase64End=java.net.URLEncoder.encode(mybase64End);
		} catch(Exception e1){
			mybase64End = "noEnd";
		}

		String searchingMode="searchNone";
		// Modes 6, 3, 4, 5 map to names; any other value is reported as "searchNone".
		switch(mSearchingMode)
		{
			case 6:
				searchingMode="busonly";
				break;
			case 3:
				searchingMode="timefirst";
				break;
			case 4:
				searchingMode="transferfirst";
				break;
			case 5:
				searchingMode="walkfirst";
				break;
			default:
				break;
		}

		String resultString=null;
		if((result==0)&&(transitRouteResult!=null))
		{
			resultString="plan_no_"+transitRouteResult.getNumPlan();
		}
		else
		{
			resultString="no_bus_found";
		}

		// The link ends in "?" and parameters start with "&". Spaces become "+" only in the
		// parameter part. Example: 3 plans gives "result=plan_no_3".
		String reqStr=reportQueryResultLnk+("&dev="+myDeviceID+"&lan="+myLanguage+"&la="+latitudeE6+"&lo="+longitudeE6+"&city="+mybase64city+"&start="+mybase64Start+"&end="+mybase64End+"&querymode="+searchingMode+"&result="+resultString).replace(" ", "+");
		
		httpRequest=new HttpGet(reqStr); 
		
		// Report is fire-and-forget: the status code is read and discarded, and all errors are
		// dropped.
		new Thread(){
			public void run(){
				
	 			try { 			
	 				HttpClient myhttpClient = new DefaultHttpClient();  
					HttpResponse httpResponse = myhttpClient.execute(httpRequest);
					httpResponse.getStatusLine().getStatusCode();
	 			} catch (ClientProtocolException e) {  
	 				  
	 			} catch (IOException e) {   
	 				  
	 			} catch (Exception e) {  
	 				e.printStackTrace();
	 			}  
			}
		}.start();
		
	}
	
	/************把公交车线路起止站名和更详细站名的关联保存到哈希表处理**************************/
	private int QueryLineDetail(String lineTitle)
	{
		if(lineTitle == null){
			return -1;
		}
		String linePerfix=getBusPrefix(lineTitle);
		if(!mBusDetailResult.containsKey(linePerfix))
		{
			mSearch.poiSearchInCity(mSearchingCity, linePerfix);
			mPoiSearchingMode=5;
			return 0;
		}

		return -1;
	}
	/**
	 * Assumes plan 0 has at least one line. If that first line needs no search, the cursor moves
	 * on at once.
	 */
	void StartQueryLineDetail()
	{
		if(null != transitRouteResult)
		{
			MKTransitRoutePlan routePlan0=transitRouteResult.getPlan(0);
			MKLine mkLine0=routePlan0.getLine(0);
			mRoutePlanIndex = 0;
			mLineNumIndex = 0;
			if(QueryLineDetail(mkLine0.getTitle())!=0)
			{
				QueryNextLineDetail();
			}
		}
	}
	/**
	 * Advances a (plan, line) cursor to the next line whose detail still has to be fetched.
	 * Example: plans with 2 and 1 lines, cursor (0,1) moves to (0,2), wraps to (1,0). It stops on
	 * the first line that started a search; when none is left, the finished message is sent.
	 */
	void QueryNextLineDetail()
	{
		MKTransitRoutePlan tmpPlan=transitRouteResult.getPlan(mRoutePlanIndex);
		mLineNumIndex++;
		if(mLineNumIndex >= tmpPlan.getNumLines())
		{
			mLineNumIndex = 0;
			mRoutePlanIndex++;
		}

		boolean waitingQueryResult = false;

		if(mRoutePlanIndex < transitRouteResult.getNumPlan())
		{
			while(mRoutePlanIndex < transitRouteResult.getNumPlan())//遍历每一套方案
			{
				tmpPlan = transitRouteResult.getPlan(mRoutePlanIndex);

				while(mLineNumIndex < tmpPlan.getNumLines())// 循环找出一套方案中所有公交线路的综述
				{
					MKLine tmpLine = tmpPlan.getLine(mLineNumIndex);
					if(QueryLineDetail(tmpLine.getTitle())==0)
					{
						waitingQueryResult = true;
						break;
					}
					else
					{
						mLineNumIndex++;
					}
				}
				if(waitingQueryResult == true)
				{
					break;
				}
				else
				{
					mLineNumIndex = 0;
					waitingQueryResult = false;
				}

				mRoutePlanIndex++;
			}

			if(waitingQueryResult == false)
			{
				sendLineDetailGotMsg();
			}
		}
		else
		{
			// Cursor was already past the last plan: both indexes become -1 and no finished
			// message is sent.
			mRoutePlanIndex=-1;
			mLineNumIndex=-1;
		}
		
	}

	private void HandleBusResult(MKTransitRouteResult res)
	{
		if(res!=null)
		{
			transitRouteResult = res;
			HideIME();
			numPlan=res.getNumPlan();
			myPlanArray = new String[numPlan];
			myPlanNum = new int[numPlan];
			for(int i=0;i<numPlan;i++)
			{
				myPlanArray[i] = GetTransitPlanBrief(i,true);
			}
			DisplayTransitPlans();
			// Line details are fetched only on WIFI (state 2) or when details are allowed on PS.
			if((mNetworkState == 2)||(!mNoDetailInPS)){
				StartQueryLineDetail();
			}
			SendQueryResult(0);
		}
		else
		{
			// Without a chosen location the generic tip is shown; otherwise a dialog, suggesting
			// metro when searching bus only (mode 6).
			if(locationChoiceOverlay==null)
			{
				ShowNoBusFoundTip();
			}
			else
			{
				if(mSearchingMode == 6)
				{
					DisplayErrorDialog(getResources().getString(R.string.noBusFoundTryMetro));
				}
				else
				{
					DisplayErrorDialog(getResources().getString(R.string.noBusFound));
				}
			}
			SendQueryResult(1);
		}
	}

	MKTransitRoutePlan transitRoutePlan = null;
	String GetTransitPlanBrief(int planIndex,boolean local)
	{
		
		// Overwrites the shared transitRoutePlan field as a side effect.
		transitRoutePlan = transitRouteResult.getPlan(planIndex);
		int transitNetDistance=0;
		int numLines=transitRoutePlan.getNumLines();
		String planBrief="";

		// A single line of type 1 is tagged as metro.
		if(numLines==1 && 1 == transitRoutePlan.getLine(0).getType())
		{
			planBrief+="，地铁";
		}

		for(int j=0;j<numLines;j++)
		{
			MKLine mkLine=transitRoutePlan.getLine(j);
			String lineTitle=mkLine.getTitle();
			transitNetDistance+=mkLine.getDistance();
			// Distance is in meters: 2350 shows as 2.35公里.
			planBrief = planBrief + "\r\n" + lineTitle + "\r\n上车点："+mkLine.getGetOnStop().name+ "\r\n车程："+(double)mkLine.getDistance()/1000+"公里";
			planBrief = planBrief+ "\r\n下车点："+mkLine.getGetOffStop().name+"\r\n站数："+mkLine.getNumViaStops()+"站\r\n";
		}
		// Transfers are lines minus one: 3 lines give 2 transfers. The "click for details" hint is
		// added only for local display.
		if(numLines>1)
		{
			if(local)
			{
				planBrief="方案："+(planIndex+1)+"  换乘:"+(numLines-1)+"次  "+"点击文字查看详情"+planBrief;
			}
			else
			{
				planBrief="方案："+(planIndex+1)+"  换乘:"+(numLines-1)+"次"+planBrief;
			}
		}
		else
		{
			if(local)
			{
				planBrief="方案："+(planIndex+1)+"  "+"点击文字查看详情"+planBrief;
			}
			else
			{
				planBrief="方案："+(planIndex+1)+planBrief;
			}
		}

		return planBrief;
	}
	int mListViewShareDrawble = R.drawable.weibo;
	void DisplayTransitPlans()
	{
		mListViewShareDrawble = R.drawable.weibo;
		List<Map<String, Object>> transitPlanList = new ArrayList<Map<String, Object>>();
		// One new detector is shared by every row's text and by the list itself.
		detector = new GestureDetector(this);
		for(int i=0;i<myPlanArray.length;i++)
		{
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("transitplan", myPlanArray[i]);
			map.put("map_detail",R.drawable.map_detail);
			map.put("info_detail",R.drawable.info_detail);
			transitPlanList.add(map);
		}

		mySimpleAdapter=new SimpleAdapter(myActivity,transitPlanList,R.layout.transite_list,
				new String[] {"transitplan", "map_detail","share2weibo","share2weixin","share2sms"},new int[] {R.id.transit_text,R.drawable.map_detail,R.drawable.weibo,R.drawable.weixin,R.drawable.sms})
		{
			// Listeners are rebound on each call because recycled rows may show a different
			// position.
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView t2 = (TextView) view.findViewById(R.id.transit_text);
				t2.setTextColor(Color.BLUE);
				t2.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						myListPosition = position;
						DisplayTransitPlanDetail(myListPosition);
						HidePopWindow4Sharing();
					}
				});
				t2.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return detector.onTouchEvent(event);
					}
				});
				
				ImageButton btn1=(ImageButton) view.findViewById(R.id.map_detail_button);
				btn1.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						myListPosition = position;
						ShowTransiteOverLay(myListPosition);
						HidePopWindow4Sharing();
					}
				});
				ImageButton btn2=(ImageButton)view.findViewById(R.id.common_share_btn);
				btn2.setImageResource(mListViewShareDrawble);
				btn2.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						myListPosition = position;
						DispPopWindow4Sharing(v,v.getWidth(),v.getHeight());
					}
				});

				ImageButton btn4=(ImageButton)view.findViewById(R.id.save_button);
				btn4.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						myListPosition = position;
						SavePlan2History(myListPosition);
					}
				});

				WindowManager manage  = getWindowManager();
				Display display = manage.getDefaultDisplay();
				int screenWidth=display.getWidth();

				// Text takes the screen minus the map button and a 1/50 margin: 1080 wide with a
				// 100 button gives 1080-100-21=959.
				int textViewWith=screenWidth-btn1.getWidth()-screenWidth/50;
				t2.setWidth(textViewWith);

				return view;
			}  
			
		};
		if(myListView==null)
		{
			myListView=(ListView)findViewById(R.id.listView);
		}
		myListView.setAdapter(mySimpleAdapter);
		myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		myListView.setVisibility(View.VISIBLE);
		myListView.setDividerHeight(1);
		
		myListView.setOnTouchListener(new View.OnTouchListener() {  
			  
		            @Override  
		            public boolean onTouch(View view, MotionEvent event) {
		            	return detector.onTouchEvent(event);  
		            }  
		        });  
		
		StartRefeshTimer();
        ChangeButtonColor(mSearchingMode);
	}
	int displayModelInMainView=-1;
	void showDisplayModelChoiceDlg()
	{
		// A non-null builder means the dialog is already up; every button clears it so a later
		// call can show it again. Not cancelable, so one button must be pressed.
		if(displayBuilder == null)
		{
			displayBuilder = new AlertDialog.Builder(myActivity);
			displayBuilder.setCancelable(false);
			displayBuilder.setTitle("请选择主界面显示模式");
			displayBuilder.setMessage("“简略显示”--仅显示简要信息，点击文字后将详细信息\r\n“详细显示”：直接显示票价等详细信息，默认为详细显示模式\r\n选择后如需更改，请到配置界面修改");

			// Positive button refreshes before saving; the refresh rereads the stored value, and
			// any value other than 1 gives the brief text. The builder is still non-null here, so
			// no second dialog opens.
			displayBuilder.setPositiveButton("简略显示",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					displayModelInMainView=0;
					displayTransitPlanAfterGotDetailInfo();
					writeMyPreferences("display_model",displayModelInMainView);
					displayBuilder=null;
				}
			});

			// Nothing is stored, so the value stays -1 and the dialog is offered again next time.
			displayBuilder.setNeutralButton("下次再决定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					displayBuilder=null;
				}
			});
			// Detailed choice is saved before the refresh, so the refresh rereads 1 and builds
			// full details.
			displayBuilder.setNegativeButton("详细显示",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					displayModelInMainView=1;
					writeMyPreferences("display_model",displayModelInMainView);
					displayBuilder=null;
					displayTransitPlanAfterGotDetailInfo();
				}
			});
			displayBuilder.show();
		}
	}
	void displayTransitPlanAfterGotDetailInfo()
	{
		displayModelInMainView=readMyPreferencesInt("display_model");
		if(displayModelInMainView == -1)
		{
			showDisplayModelChoiceDlg();
		}

		// Rebuilds only when the array matches the current result's plan count; with no stored
		// choice (-1) the brief text is used while the dialog is open.
		if((myPlanArray!=null)&&(myPlanArray.length == transitRouteResult.getNumPlan()))
		{

			for(int i=0;i<myPlanArray.length;i++)
			{
				if(displayModelInMainView == 1)
				{
					myPlanArray[i] = GetTransitPlanDetail(i);
				}
				else
				{
					myPlanArray[i] = GetTransitPlanBrief(i,true);
				}

			}

			DisplayTransitPlans();
		}
	}
	
	
	void DisplayTransitPlanDetail(final int position)
	{
		if(position<=transitRouteResult.getNumPlan())
		{
			String planDetail = GetTransitPlanDetail(position);
			
			if (null != planDetail) {
				AlertDialog.Builder builder_tmp = new AlertDialog.Builder(myActivity);  
		        builder_tmp.setTitle("谢谢使用\"我爱公交车！\"");
		        builder_tmp.setMessage(planDetail);
		        // "Previous" is offered except on the first plan, "next" except on the last; each
		        // opens a fresh dialog.
		        if(position!=0)
		        {
		        	builder_tmp.setPositiveButton("上一条",new DialogInterface.OnClickListener() {       
			             public void onClick(DialogInterface dialog, int whichButton) {
			            	 DisplayTransitPlanDetail(position-1);
			             }
			        });
		        }
		        builder_tmp.setNeutralButton("返回",new DialogInterface.OnClickListener() {       
		             public void onClick(DialogInterface dialog, int whichButton) {
		            	 
		             }
		        });
		        if(position!=transitRouteResult.getNumPlan()-1)
		        {
		        	builder_tmp.setNegativeButton("下一条",new DialogInterface.OnClickListener() {       
			             public void onClick(DialogInterface dialog, int whichButton) {
			            	 DisplayTransitPlanDetail(position+1);
			             }
			        });
		        }
		                  
		        builder_tmp.show();
			}
			
		}
		
	}
}
