package com.lorvivex.dorneto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.webkit.URLUtil;
import android.widget.Toast;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.tencent.mapapi.map.MapActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;


@SuppressLint("NewApi")
public  class DorneToMain extends MapActivity implements MKOfflineMapListener, GestureDetector.OnGestureListener
{
	private static String lastOnlineTimeString="lastOnlineTimeString";
	private long lastOnlineTime=0;
	
	private boolean mCheckOfflineMap=true;
	private boolean mCheckVersionStartup=true;
	static MapView mMapView =null;    
	long mStartupTime;
	Activity myActivity;
	int apkLength=0;
	int apkPkgRecved=0;
	boolean mDisplayPkgRatio=false;
	static String myFolderName=Environment.getExternalStorageDirectory().getAbsolutePath()+"/DorneTo";
	File mApkFile=new File(myFolderName+"/DorneTo.apk");
	boolean mApkReady=false;
	boolean mAutoServerVersionChecked=false;
	int mNetworkState=0;
   
	MKSearch mSearch=null;
	String mSearchingCity=null;
	int latitudeE6=0;
	int longitudeE6=0;
	MKPlanNode mStartNode=new MKPlanNode();
	LocationChoiceOverlay locationChoiceOverlay = null; 
	int mReverseCodeMode=-1;
	
	String chkVersionLink=serverLink+"chkver.php?";
	String reportCommentsLnk=serverLink+"reportComments.php?";
	String downloadLink="http://3g.gfan.com/index.php?/index/download/264653";
	String myPhoneModel=null;
	String myOSVersion=null;
	String myDeviceID=null;
	String myLanguage=null;
	String currentVersionName="";
	HttpGet httpRequest;
	public Handler getHandler() {
		return mHandler;
	}

	
    private Handler mHandler;
   
	private MKOfflineMap mOffline = null;
	int mOfflineStatus=0;
	@Override
	  public void onGetOfflineMapState(int type, int state) {
	
		  if(mCheckOfflineMap)
			  switch (type) {
			  // download progress of a city
			  case 0: {
			      Log.d("OfflineDemo", String.format("cityid:%d update" ,state));
			      MKOLUpdateElement update = mOffline. getUpdateInfo(state);
			      Log.d("OfflineDemo", String.format("",update.cityName, update.ratio));   
			      if (update.ratio == 100) {
							Toast.makeText(myActivity, ""+update.cityName+"\u79bb\u7ebf\u5730\u56fe\u4e0b\u8f7d\u5b8c\u6210\uff0c\u540e\u7eed\u5c06\u51cf\u5c1190%\u6d41\u91cf", Toast. LENGTH_LONG).show();
							mOfflineStatus=3;
						}
						
		      SendOffLineMapRatio(""+update.ratio);
			  break;
			  }
			  case 4 :{
			  Log.d("OfflineDemo", String.format ("new offlinemap ver"));
			    break;
			  }
			 case 6 :{
			 Log.d("OfflineDemo", String.format("add offlinemap num:%d" ,state));
			 	  break;
			 	  }
			  default : break ;
			}
	 }
	 
	 private void SendOffLineMapRatio(String ratio){
			Intent intent = new Intent();
			intent.setAction("ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO");
			intent.putExtra("ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO_CONTENTS",ratio);
			sendBroadcast(intent);
	    }

	 
	 public void ManageOfflineMapByNetworkState(){
		 if((mNetworkState==2)&&(mOfflineStatus!=1))
		 {
			 manageOfflineMap();
		 }
	 }

// Returns false only when network information exists but nothing is connected.
public boolean GetNetworkState() {
	ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
	
	if (manager == null)
	{
		Toast.makeText(myActivity, "\u7a0b\u5e8f\u65e0\u6cd5\u5224\u65ad\u662f\u5426\u6709\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u786e\u4fdd\u624b\u673a\u6709\u4e0a\u7f51\u80fd\u529b\u540e\u4f7f\u7528\u672c\u8f6f\u4ef6\uff01", Toast.LENGTH_LONG).show();
		reportComments("ManagerNull");
		return true;
	}
	
     NetworkInfo psNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
     NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN	;
     if(psNetworkInfo!=null)
     {
    	 mobile = psNetworkInfo.getState(); 
     }
     
     NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
     NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;   
     if(wifiNetworkInfo!=null)
     {
    	 wifi=wifiNetworkInfo.getState(); 
     }
     
     if (wifi == NetworkInfo.State.CONNECTED) {

    	 mNetworkState=2;
         return true;
     } 
     else if(mobile==NetworkInfo.State.CONNECTED)
     {
    	 mNetworkState=1;
         return true;
     }
     else
     {
    	 if((wifiNetworkInfo==null)&&(psNetworkInfo==null))
    	 {
    		 Toast.makeText(myActivity, "\u7a0b\u5e8f\u65e0\u6cd5\u5224\u65ad\u662f\u5426\u6709\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u786e\u4fdd\u624b\u673a\u6709\u4e0a\u7f51\u80fd\u529b\u540e\u4f7f\u7528\u672c\u8f6f\u4ef6\uff01", Toast.LENGTH_LONG).show();
    		 reportComments("wifi&psnull");
    		 return true;
    	 }
    	 else 
         return false;
     }
}
    
	void DisplayNoNewtorkToExit(){
		AlertDialog.Builder 	builder = new AlertDialog.Builder(myActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("");
		builder.setMessage("\u7a0b\u5e8f\u68c0\u67e5\u4e0d\u5230\u6570\u636e\u7f51\u7edc\u8fde\u63a5\uff0c\u4ec5\u80fd\u67e5\u770b\u5386\u53f2\u8bb0\u5f55\uff1b\u5982\u9700\u67e5\u8be2\uff0c\u9700\u9000\u51fa\uff0c\u6253\u5f00\u6570\u636e\u8fde\u63a5\u540e\u91cd\u65b0\u6253\u5f00\u7a0b\u5e8f\uff0c\u8c22\u8c22!");
		builder.setPositiveButton("", 
			new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
 sendUpdateNetworkStatus(0);
				}
			});
		builder.setNeutralButton("", 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						myActivity.finish();
						System.exit(0);
					}
				});
		builder.setCancelable(false);
		builder.show();
	}
    
	public void sendNetworkErrorMsg()
	{
		if(mHandler!=null){
			mHandler.sendEmptyMessage(13);
		}		
	}
	void DisplayNetworkErrorToExit(){
		stop30SecondTimer();
		AlertDialog.Builder 	builder = new AlertDialog.Builder(myActivity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("");
		builder.setMessage("\u8fde\u63a5\u670d\u52a1\u5668\u51fa\u9519\uff0c\u65e0\u6cd5\u67e5\u8be2\uff1b\u5982\u9700\u67e5\u8be2\uff0c\u9700\u9000\u51fa\uff0c\u786e\u4fdd\u7a0b\u5e8f\u80fd\u8bbf\u95eeinternet\uff0c\u8c22\u8c22!");
		builder.setPositiveButton("", 
			new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					sendUpdateNetworkStatus(0);
				}
			});
		builder.setNeutralButton("", 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						myActivity.finish();
						System.exit(0);
					}
				});
		builder.setCancelable(false);
		builder.show();
	}
    
	
    // Falls back to a stored random ID when the telephony device ID is missing.
    private void getDeviceID(){
    	TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	myDeviceID=tm.getDeviceId();
    	if(myDeviceID==null)
    		getOrGenerateRandomID();
    	else if(myDeviceID.length()<=1)
    		getOrGenerateRandomID();
    }
    
    private void getOrGenerateRandomID(){
		myDeviceID = getSharedPreferences("DorneTo", 0).getString("myDeviceID",null);
		if(myDeviceID==null){
		Random random = new Random(); 
		Integer  nextint = random.nextInt();  
		myDeviceID=""+nextint.toString();
		
	    SharedPreferences mySharedPreferences = getSharedPreferences("DorneTo", Activity.MODE_PRIVATE); 	       
	    SharedPreferences.Editor editor = mySharedPreferences.edit(); 	
		editor.putString("myDeviceID", myDeviceID);
		editor.commit();
		}    	
    }
	
    long getLastOnlineTime(){
		String str=readMyPreferences(lastOnlineTimeString);
		if(str==null)
		{
			return 0;
		}
		else
		{
			return Long.valueOf(str);
		}
    }
    
    void writeLastOnlineTime(long time){
		writeMyPreferences(lastOnlineTimeString,""+time);
    }
    
    void checkServerVersion(){
    	if(!mAutoServerVersionChecked)
    	{
    	mAutoServerVersionChecked=true;
		lastOnlineTime=getLastOnlineTime();
		long currentTime=System.currentTimeMillis();
		reportComments("online duration:"+(currentTime-mStartupTime));
		if((currentTime-lastOnlineTime)<(3600000))
		{
			System.out.print("last used time less than 1 hour");
		}
		
		else
		{	writeLastOnlineTime(currentTime);
			myPhoneModel=Build.MODEL;
			myOSVersion=Build.VERSION.RELEASE;
			myLanguage =Locale.getDefault().getLanguage();
	        String mybase64city="nocity";
	        try {
	        	if(mSearchingCity!=null)
	        	{
	        		mybase64city=MyBase64.encode(mSearchingCity.getBytes(""));
	        		mybase64city =URLEncoder.encode(mybase64city);
	        	}
	        	else
	        	{
	        		mybase64city=MyBase64.encode("".getBytes(""));
	        		mybase64city =URLEncoder.encode(mybase64city);
	        	}
	        } catch (Exception e1) {
	        }
			String netType="NONE";
			if(mNetworkState==1)
				netType="";
			else if(2==mNetworkState)
				netType="WIFI";
			String para=""+myPhoneModel+"&ostype="+"Android"+"&osver="+myOSVersion+"&dev="+myDeviceID+
				"&nettype="+netType+""+myLanguage+""+latitudeE6+
				""+longitudeE6+"&city="+mybase64city+""+currentVersionName;

	        para=para.replace(" ", "+");
			String reqStr=chkVersionLink+para;
			
			httpRequest = new HttpGet(reqStr);
			final HttpGet versionRequest = httpRequest;
			new Thread() {
			public void run() {
					        try {
					            DefaultHttpClient httpclient = new DefaultHttpClient();
					            HttpResponse httpResponse = httpclient.execute(versionRequest);
					            String strResult = EntityUtils.toString(httpResponse.getEntity());       
					            int code=httpResponse.getStatusLine().getStatusCode();
					            if(code==200)
					            {
					            	if(strResult.equalsIgnoreCase("lower"))
					            	{
							            	if(mNetworkState==2)
							            	startDownloadApk(false);
							            else {
							            	mHandler.sendEmptyMessage(2);
										}
									}
					            }
					        } catch (ClientProtocolException e) {
					        } catch (IOException e) {

	    	    	 	runOnUiThread(new Runnable() {
	    	    	 		public void run() {
	    	    	 			Toast.makeText(myActivity, "\u8c8c\u4f3c\u7f51\u7edc\u4e0d\u7ed9\u529b\u554a\uff0c\u8bf7\u786e\u4fdd\u7f51\u7edc\u4e0a\u7f51\u987a\u7545\uff0c\u5426\u5219\u53ef\u80fd\u67e5\u8be2\u5931\u8d25", Toast. LENGTH_LONG).show();
	    	    	 		}
	    	    	 	});
					            
					        } catch (Exception e) {
					            e.printStackTrace();
					        }
					    }
					}.start();
		}
    	}
    }
    
    public void reportComments(String comments){
		myPhoneModel=Build.MODEL;
		myOSVersion=Build.VERSION.RELEASE;
		myLanguage =Locale.getDefault().getLanguage();
		String mybase64comments="nocommens";
	      try {
	    	  mybase64comments =URLEncoder.encode(MyBase64.encode(comments.getBytes("")));
		} catch (Exception e1) {
		}
		String netType="NONE";
		if(mNetworkState==1)
			netType="";
		else if(2==mNetworkState)
			netType="WIFI";
		String para=""+myPhoneModel+"&ostype="+"Android"+"&osver="+myOSVersion+"&dev="+myDeviceID+
			"&nettype="+netType+""+myLanguage+"&comments="+
			""+mybase64comments+""+currentVersionName;
	    para=para.replace(" ", "+");
			String reqStr=reportCommentsLnk+para;
			httpRequest = new HttpGet(reqStr);
			final HttpGet commentsRequest = httpRequest;
		new Thread() {
		public void run() {
				        try {
				            DefaultHttpClient httpclient = new DefaultHttpClient();
				            HttpResponse httpResponse = httpclient.execute(commentsRequest);				    
				            httpResponse.getStatusLine().getStatusCode();
				        }
		            catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		}.start();
    }

    void OneApkPkgRecieved(){
    	apkPkgRecved++;
    	SendPkgRecved(""+apkPkgRecved);
    }
    void SendPkgRecved(String pkgRecved){
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.UPDATE.APK_RATIO");
		intent.putExtra("ILOVEBUSTAB.UPDATE.APK_RATIO_CONTENTS",pkgRecved);
		sendBroadcast(intent);
    }
    
	void Ask4DownloadApk(){
		if(mCheckVersionStartup)
		{
			AlertDialog.Builder 	builder = new AlertDialog.Builder(myActivity);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("");
			builder.setMessage(	"");
			builder.setPositiveButton("", 
				new android.content.DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						startDownloadApk(true);
					}
				});
			builder.setNegativeButton("", 
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			builder.show();
		}
	}

	void startDownloadApk(boolean dispPktRatio){
		mDisplayPkgRatio=dispPktRatio;
		apkPkgRecved=0;
	
		new Thread() {
	    	 public void run() {
	    		 try {
						getDataSource(downloadLink);
				} catch (Exception e) {
					e.printStackTrace();
				}
	         }
	     }.start();
	}
	
	void PrepardMyFolder(){
    	try {
			File myDir=new File(myFolderName);
			if(!myDir.exists()){
				myDir.mkdir();	    
			}
		} catch (Exception e1) {
		}
	}
	private void getDataSource(String strPath) throws Exception {
	  	PrepardMyFolder();
		if (!URLUtil.isNetworkUrl(strPath)) {
		} else {
		   URL myURL = new URL(strPath);
		   URLConnection conn = myURL.openConnection();
		   conn.connect();
		   InputStream is = conn.getInputStream();
		   apkLength=conn.getContentLength();
		   if (is == null) {
		    throw new RuntimeException("stream is null");
		   }
		   FileOutputStream fos = new FileOutputStream(mApkFile);
		   
		  byte[] buf = new byte[apkLength/100];
		  
		  int numread;
		  
		  while ((numread = is.read(buf)) > 0) {
			  fos.write(buf, 0, numread);
			  if(mDisplayPkgRatio)
			  {
				  mHandler.sendEmptyMessage(3);
			  }
		  }

				HideIME();
				mApkReady=true;
				sendNewVersionReadyMsg();
				try {
		   is.close();
		  } catch (Exception e) {
		  } 
		 }
		 }
	
	private void sendNewVersionReadyMsg()
	{
		if(mHandler!=null)
			mHandler.sendEmptyMessage(14);
	}
	
	private void notify4InstallNewVersion(){
		AlertDialog.Builder 	builder = new AlertDialog.Builder(myActivity);
		builder.setTitle("\u5df2\u7ecf\u4e3a\u4f60\u51c6\u5907\u4e86\u65b0\u7248\u672c\uff0c\u8bf7\u5b89\u88c5\uff01\uff01");
		builder.setPositiveButton("", 
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					openFile(mApkFile);	
				}
			});
		builder.setNeutralButton("", 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	 private void openFile(File f) { 
     Intent intent = new Intent(); 
     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     intent.setAction(android.content.Intent.ACTION_VIEW); 

     Uri uri = Uri.fromFile(f); 

     String type = getMIMEType(f); 
     intent.setDataAndType(uri, type); 
     startActivity(intent);

    System.exit(0);
} 

     private String getMIMEType(File f) { 
      String type=""; 
      String fName=f.getName(); 
      String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
      
      if(end.equals("")||end.equals("")||end.equals("mid")|| 
              end.equals("")||end.equals("ogg")||end.equals("wav")){ 
          type = "audio"; 
      } 
      else if(end.equals("")||end.equals("")){ 
          type = "video"; 
      } 
      else if(end.equals("jpg")||end.equals("gif")||end.equals("png")|| 
              end.equals("jpeg")||end.equals("bmp")){ 
          type = "image"; 
      } 
      else if(end.equals("apk")){ 
          type = "application/vnd.android.package-archive"; 
      } 
      else{ 
          type = "*"; 
      }      
      
      if(end.equals("apk")) { 
          } 
      else{ 
          type += "/*";   
      } 
      return type; 
}
	
	private void DownloadIcon(){
		new Thread() {
		 public void run() {
			try {
				    PrepardMyFolder();

				    URL myURL = new URL("");
				    URLConnection conn = myURL.openConnection();
				    conn.connect();
				    InputStream is = conn.getInputStream();
				    int iconLength = conn.getContentLength();
				    if (is == null) {
				        throw new RuntimeException("stream is null");
				    }
				
				    File mApkFile=new File(myFolderName+"/DorneTo.png");
				    if(!mApkFile.exists()||(mApkFile.length()!=iconLength))
					{
					FileOutputStream fos = new FileOutputStream(mApkFile);		
					byte[] buf = new byte[iconLength/100];	  
					int numread;	  
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
					}
					}
			   }
			   catch (Exception e) {
			    	e.printStackTrace();
			   }				
		    }
		}.start();
	} 
	
	void setStartPointGeo(GeoPoint startPoint)
	{
		mStartNode.pt = startPoint;
	        mSearch.reverseGeocode(startPoint);
	        mReverseCodeMode=0;
	        if (null != locationChoiceOverlay) {
	            locationChoiceOverlay.removeAll();
	            
	            Drawable myMarker = this.getResources().getDrawable(R.drawable.mystart);
	    		   myMarker.setBounds(0, 0, myMarker.getIntrinsicWidth(), myMarker.getIntrinsicHeight());
	    		   mMapView.getController().animateTo(startPoint);
	    		   OverlayItem item = new OverlayItem(startPoint,"","");
	    		   item.setMarker(myMarker);
	    		locationChoiceOverlay.addItem(item);
		        mMapView.refresh();

	        }
	}
	
}
