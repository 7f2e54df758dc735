/*
 * Collects a typed suggestion and sends it to a feedback endpoint as one HTTP GET, with device
 * model, OS version, a device identifier, network type, language and app version as query
 * parameters. onCreate wires the close and send buttons, resolves the identifier, records the
 * network type and reads the installed versionName. The send button leads to riseSuggestion, which
 * builds the URL on the UI thread and stores the request in a field. A background thread then
 * executes it, shows a thanks toast on status 200 and closes the activity.
 */
package com.lorvivex.dorneto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class riseSuggestionActivity extends Activity implements View.OnClickListener {
	riseSuggestionActivity myActivity;
	//for network state
	private static final int NETWORK_NONE=0;
	private static final int NETWORK_PS=1;
	private static final int NETWORK_WIFI=2;
	public final static int SMS_MAX_LENGTH=700;
	private TextView mTextNum;
	private Button mSend;
	private EditText mEdit;
	/**
	 * Set only by GetNetworkState; it stays NETWORK_NONE when neither Wi-Fi nor mobile is
	 * connected, and riseSuggestion turns it into "NONE", "PS" or "WIFI".
	 */
	int mNetworkState = NETWORK_NONE;
	String myPhoneModel=null;
	String myOSVersion=null;
	String myDeviceID=null;
	String myLanguage=null;
	String serverLink = "http://www.feedback-server.example/";
	/**
	 * The query string is appended right after the "?", so the script URL must keep it.
	 */
	String reportSuggestionLnk=serverLink + "riseSuggestion.php?";
	private FrameLayout mPiclayout;	
	/**
	 * Stays "0.0" when the package lookup in onCreate fails.
	 */
	String currentVersion="0.0";
	/**
	 * Written on the UI thread and read by the worker thread in riseSuggestion; each send replaces
	 * it.
	 */
	HttpGet httpRequest;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.risesuggestion_view);
        myActivity=this;
        // 关闭窗口
        Button close = (Button) findViewById(R.id.rsbtnClose);
        close.setOnClickListener(this);  
        // 发送经过选择处理的反馈或者建议
        mSend = (Button) findViewById(R.id.rsbtnSend);
        mSend.setOnClickListener(this);
        mEdit = (EditText) findViewById(R.id.rsetEdit);              
        // The app name doubles as the SharedPreferences file name, so it must match the name
        // riseSuggestion passes, or a different fallback ID would be created.
        getDeviceID("DorneTo");
        // Network type is captured once here and is not refreshed at send time; the boolean result
        // is ignored.
        GetNetworkState();
        try{
        currentVersion=riseSuggestionActivity.this.getPackageManager().getPackageInfo("com.lorvivex.dorneto", 0).versionName;
        }catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
       }
    } 

	@Override
	public void onClick(View v) {
	      switch (v.getId()) {
	        case R.id.rsbtnClose:
	             finish();
	        break;
	        case R.id.rsbtnSend:
    	         // Any non-empty text passes, including text that is only spaces.
    	         if( mEdit.getText().toString().length()>0)
    	           riseSuggestion("DorneTo",mEdit.getText().toString());
    	         else Toast.makeText(myActivity, "还没写建议呢，来吧", Toast.LENGTH_LONG).show();
	        break;
	      }
	  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		    // Closes on any returned result, whatever the request or result code.
		    finish();
	}
    
    public void riseSuggestion(String myAppName,String suggestion){
    	Toast.makeText(myActivity,"正在提交您的建议，请稍后", Toast.LENGTH_LONG).show();
    	getDeviceID(myAppName);
    	myPhoneModel=Build.MODEL;//The end-user-visible name of the device model
    	myOSVersion=Build.VERSION.RELEASE;//The user-visible version string
    	myLanguage=Locale.getDefault().getLanguage();//get Language
    	
    	String suggestionTmp="没意见";
        try
        {
          // The text is turned into GB2312 bytes, passed through MyBase64.encode, then
          // URL-encoded; if any step throws, the placeholder above is sent instead.
          suggestionTmp=URLEncoder.encode(MyBase64.encode(suggestion.getBytes("gb2312")));
        }catch (Exception e) {
        }
        
        String NetType="NONE";
        if(mNetworkState == NETWORK_PS)
            NetType="PS";
        else if(NETWORK_WIFI == mNetworkState)
        	NetType="WIFI";
        // Only the suggestion is URL-encoded; the other values go in as they are.
        String RequestStr="mdl="+myPhoneModel+"&ostype=Android&osver="+myOSVersion+"&dev="+myDeviceID+"&nettype="+NetType+"&lan="+myLanguage+"&suggestion="+suggestionTmp+"&ver="+currentVersion+"&swname="+myAppName;
        // Spaces in raw values become "+", so a model "A B" is sent as "mdl=A+B".
        RequestStr=RequestStr.replace(" ", "+");
        String urlStr=reportSuggestionLnk+RequestStr;
        
        // HttpGet实例
         httpRequest  = new HttpGet(urlStr); 
         // 新建线程，发送HttpGet请求
         new Thread(){
          @Override
          public void run(){
           try{
            // HttpClient对象
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // 获取HttpResponse实例
            HttpResponse httpResp = httpClient.execute(httpRequest);
            // 获取返回的数据
            EntityUtils.toString(httpResp.getEntity());
            // 判断是够请求成功
            if(httpResp.getStatusLine().getStatusCode() == 200){
             // Toast must be shown on the UI thread
             runOnUiThread(new Runnable(){
              public void run(){
               Toast.makeText(myActivity, "thanks for your suggestion", Toast.LENGTH_LONG).show();
              }
             });
            }
           }catch(Exception e){
            e.printStackTrace();
           }
           // Runs after success, a non-200 status or an exception, so the screen closes even when
           // the send fails.
           finish();
          }

       }.start();
      
        
    }
    
    private void getDeviceID(String myAppName){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myDeviceID = tm.getDeviceId();
    	// A null or one-character ID from the telephony service falls back to the stored random
    	// one.
    	if(myDeviceID == null) getOrGenerateRandomID(myAppName);
    	else if(myDeviceID.length()<=1) getOrGenerateRandomID(myAppName);
    }
    private void getOrGenerateRandomID(String myAppName)
    {
    	myDeviceID=getSharedPreferences(myAppName,Context.MODE_PRIVATE).getString("myDeviceID", null);
    	if(myDeviceID == null){
    		Random random = new Random();
			// nextInt spans the full int range, so the ID may be negative, e.g. "R-42"; it is
			// saved once and reused on later calls.
			myDeviceID="R"+random.nextInt();
	   	    SharedPreferences mySharedPreferences=getSharedPreferences(myAppName, Context.MODE_PRIVATE); 
		   	//实例化SharedPreferences.Editor对象（第二步） 
		   	SharedPreferences.Editor editor = mySharedPreferences.edit(); 
		   	//用putString的方法保存数据 
		   	editor.putString("myDeviceID", myDeviceID); 
		   	//提交当前数据
		   	editor.commit(); 
    		}
    }
    /**
     * Returns false only when network info exists but neither Wi-Fi nor mobile is connected. It
     * returns true when either is connected, and also when the state can't be determined, in which
     * case a toast is shown. Wi-Fi wins when both are connected.
     */
    public boolean GetNetworkState() {
    	boolean breturn=true;
		ConnectivityManager connManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if(connManager==null)
		{
			Toast.makeText(myActivity, "程序无法判断是否有网络连接，请确保手机有上网能力后使用本软件！", Toast.LENGTH_LONG).show();
			breturn=true;		
		}
		else{
			NetworkInfo.State statePS=NetworkInfo.State.UNKNOWN;
			NetworkInfo psNetinfo=connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(psNetinfo!=null)
			{
				statePS=psNetinfo.getState();
			}
			
			NetworkInfo.State stateWIFI=NetworkInfo.State.UNKNOWN;
			NetworkInfo wifiNetinfo=connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiNetinfo!=null)
			{
				stateWIFI=wifiNetinfo.getState();
			}
			
			if(stateWIFI==NetworkInfo.State.CONNECTED)
			{
				mNetworkState=NETWORK_WIFI;
			}
			else if(statePS==NetworkInfo.State.CONNECTED)
			{
				mNetworkState=NETWORK_PS;
			}
			else
			{
				if(wifiNetinfo==null&&psNetinfo==null)
				{
					Toast.makeText(myActivity, "程序无法判断是否有网络连接，请确保手机有上网能力后使用本软件！", Toast.LENGTH_LONG).show();
					breturn=true;
				}
				else
				{
					breturn=false;
				}				
			}
		}
		 return breturn;
	}
}
