/*
 * Hosts the app's tab screen under a custom title bar that shows the app name, an underlined city
 * name, and download percentages for the offline map and the APK. onCreate registers a broadcast
 * receiver, builds the title and three tabs, and leaves the city label and configuration button
 * disabled until ENABLE_INPUT_INTITLE_ACTION arrives. Other components drive the title by
 * broadcasting the action constants below, and the inner receiver routes each one to an update
 * method. A network status of NONE rebuilds the tabs as history only and hides the city label. The
 * stored status later decides whether a left gesture from history may switch to the search tab.
 */
package com.lorvivex.dorneto;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

/*
 * 标题栏 定义
 * */
public class DorneToTab extends TabActivity {
	/**
	 * Set to this in onCreate so the dialog's anonymous listener can hand the activity to Toast.
	 */
	TabActivity myActivity = null;
	private TabHost mTabHost;
	/**
	 * Last city shown in the title. It prefills the input dialog and lets an unchanged entry be
	 * ignored, and onCreate replaces it with the cityNameTips resource.
	 */
	String 		mLastCityName = "点我修改城市名";
	/**
	 * Holds whatever string the last network broadcast carried and is compared ignoring case
	 * against NETWORK_STATUS_NONE.
	 */
	String		mNetworkStatus = NETWORK_STATUS_NONE;
	
	
	static final String NETWORK_STATUS_NONE = "NONE";
	static final String NETWORK_STATUS_PS = "PS";
	static final String NETWORK_STATUS_WIFI = "WIFI";
	
	/**
	 * Each action has a matching CONTENTS constant that is the extra key for its string payload.
	 */
	static final String UPDATE_CITY_NAME_INTITLE_ACTION = "ILOVEBUSTAB.UPDATE.CITY.NAME.IN.TITLE";
	static final String UPDATE_CITY_NAME_CONTENTS = "ILOVEBUSTAB.UPDATE.CITY.NAME.CONTENTS";
	static final String UPDATE_CITY_NAME_ACTION = "ILOVEBUSTAB.UPDATE.CITY.NAME";
	static final String ENABLE_INPUT_INTITLE_ACTION = "ILOVEBUSTAB.ENABLE.INPUT.IN.TITLE";
	
	static final String UPDATE_OFFLINE_MAP_RATIO = "ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO";
	static final String UPDATE_OFFLINE_MAP_RATIO_CONTENTS = "ILOVEBUSTAB.UPDATE.OFFLINE_MAP_RATIO_CONTENTS";
	
	static final String UPDATE_APK_RATIO = "ILOVEBUSTAB.UPDATE.APK_RATIO";
	static final String UPDATE_APK_RATIO_CONTENTS = "ILOVEBUSTAB.UPDATE.APK_RATIO_CONTENTS";
	
	static final String UPDATE_NETWORK_STATUES = "ILOVEBUSTAB.UPDATE.NETWORK_STATUS";
	static final String UPDATE_NETWORK_STATUES_CONTENTS = "ILOVEBUSTAB.UPDATE.NETWORK_STATUES.CONTENTS";
	
	static final String ASK_4_CHOOSE_CITY_ACTION = "ILOVEBUSTAB.ASK.4.CHOOSE_CITY";
	
	/**
	 * The receiver switches tabs for LEFT_GESTURE_FROM_MAIN and LEFT_GESTURE_FROM_HISTORY, and
	 * accepts RIGHT_GESTURE_FROM_HISTORY but does nothing with it.
	 */
	static final String RIGHT_GESTURE_FROM_HISTORY = "ILOVEBUSTAB.LEFT_GESTURE_FROM_HISTORY";
	static final String LEFT_GESTURE_FROM_MAIN = "ILOVEBUSTAB.LEFT_GESTURE_FROM_MAIN";
	static final String LEFT_GESTURE_FROM_HISTORY = "ILOVEBUSTAB.RIGHT_GESTURE_FROM_HISTORY";
	
	
    /**
     * A TabHost found by id must have setup() called before any addTab call.
     */
    private void setupTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
    }

    
    /**
     * Null whenever nothing is registered, which is how onPause and onResume decide whether to
     * unregister.
     */
    DorneToTabReceiver mTabReceiver = null;
    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // onResume unregisters this instance and registers a fresh one, so the receiver from
        // onCreate is soon replaced.
        registerBroadCastReceiver(); 
        myActivity = this; 
        
        // 使用自定义标题栏，布局为 custom_title_1
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tab_buttom_view);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_1);
        
        //隐藏 右上角的 OfflineRatio.
        TextView offlineRatioTv = (TextView)findViewById(R.id.offline_ratio);
        
        // Stays hidden until an UPDATE_OFFLINE_MAP_RATIO broadcast carries a value other than
        // "100".
        offlineRatioTv.setVisibility(View.INVISIBLE);
        
        
        // One listener is shared by the city label and the configuration button, and
        // SearchButtonProcess tells them apart by view id.
        View.OnClickListener ourOnClickListener = new View.OnClickListener() {
			
			//点击时，调过来找这个方法。
			@Override
			public void onClick(View v) {
				SearchButtonProcess(v);
				
			}
		}; 
		
		
		TextView apk_ratio = (TextView)findViewById(R.id.apk_ratio);
		apk_ratio.setVisibility(View.INVISIBLE);
		
		String appName = getResources().getString(R.string.app_name);
		// Placeholder city text that also becomes mLastCityName through UpdateCityNameInTitle.
		String cityName = getResources().getString(R.string.cityNameTips);
		
		TextView apptiltetv = (TextView)findViewById(R.id.apptitle); 
		apptiltetv.setText(appName);
 
		
		
		TextView TextViewCityName = (TextView)findViewById(R.id.city);
		TextViewCityName.setOnClickListener(ourOnClickListener);
		
		// Only an ENABLE_INPUT_INTITLE_ACTION broadcast enables it again.
		TextViewCityName.setEnabled(false); //然后，就不能再点击了
        
        UpdateCityNameInTitle(cityName);
        
        //make the input and configuration disabled!
        ImageButton ib_configuration = (ImageButton)findViewById(R.id.configuration);
        ib_configuration.setOnClickListener(ourOnClickListener);
        
        ib_configuration.setEnabled(false);
        
        
        // initTabs uses mTabHost, so setupTabHost must run first.
        setupTabHost();
        initTabs();
    }
    
    
    private void initTabs(){
    	// Rebuilds from empty. The add order makes index 0 the search tab and index 1 the history
    	// tab, and the gesture handling in the receiver depends on those indexes.
    	mTabHost.clearAllTabs();
    	
        Intent i = new Intent().setClass(this, DorneToMain.class);
        setupTab(new TextView(this), "搜索", R.drawable.search, i);

        i = new Intent().setClass(this, DorneToHistory.class);
        setupTab(new TextView(this), "历史", R.drawable.favorite, i);

        i =new Intent().setClass(this,DorneToPreferences.class);
        setupTab(new TextView(this), "配置", R.drawable.preference, i);
        
    }
    
    private void initTabsWithoutSearching(){
    	// Used when there is no network, so history becomes the only tab, at index 0.
    	mTabHost.clearAllTabs();

        Intent i = new Intent().setClass(this, DorneToHistory.class);
        setupTab(new TextView(this), "历史", R.drawable.favorite, i);

    }
    
    /**
     * Hides the city label as well as disabling it, and disables the configuration button.
     */
    private void disableButtons()
    {
        TextView topTextView = (TextView)findViewById(R.id.city);
        topTextView.setEnabled(false);
        topTextView.setVisibility(View.INVISIBLE);
        ImageButton ibConfiguration = (ImageButton)findViewById(R.id.configuration);
        ibConfiguration.setEnabled(false);
    }
    
    
    /**
     * Text-only variant. The tag serves as both the spec tag and the label, and the indicator
     * comes from createTabView.
     */
    private void setupTab(final View view, final String tag, final Intent toOpenActivity) {
        View tabview = createTabView(mTabHost.getContext(), tag);

        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(toOpenActivity);
        mTabHost.addTab(setContent);
    }
    
    /**
     * Same as above with an icon. For example "搜索" with R.drawable.search gives the search tab its
     * label and image.
     */
    private void setupTab(final View view, final String tag, final int resourceIcon, final Intent toOpenActivity) {
        View tabview = createTabView(mTabHost.getContext(), tag, resourceIcon);

        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(toOpenActivity);
        mTabHost.addTab(setContent);
    }

    /**
     * Fills the tabsText and tabicon views of a fresh tabs_bg layout.
     */
    private static View createTabView(final Context context, final String text, int resourceIcon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);    
        
        ImageView iv = (ImageView) view.findViewById(R.id.tabicon);
        iv.setImageResource(resourceIcon);
        return view;
    }
    
    /**
     * Same layout as above, but tabicon keeps whatever the layout gives it.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        
        return view;
    }
    
   
    @Override
	protected void onResume() {
		if( mTabReceiver != null) // 先卸载前一次注册，避免重复注册
		{
			unregisterReceiver(mTabReceiver);
			mTabReceiver = null;

		}
		// Together with the unregister in onPause, this keeps the receiver active only while the
		// activity is in the foreground.
		registerBroadCastReceiver();
 
		super.onResume();
	}
    
    
    
    /**
     * One receiver instance is registered under eight filters, and a single unregisterReceiver
     * call with that instance removes them all.
     */
    void registerBroadCastReceiver()
    {    	
    	try{
    	 mTabReceiver = new DorneToTabReceiver();
    	 
    	 IntentFilter mFilter = new IntentFilter(UPDATE_CITY_NAME_INTITLE_ACTION);
    	 registerReceiver(mTabReceiver,mFilter);
    	 
    	 IntentFilter mFilter1 = new IntentFilter(ENABLE_INPUT_INTITLE_ACTION);
    	 registerReceiver(mTabReceiver,mFilter1);
    	 
    	 IntentFilter mFilter2 = new IntentFilter(UPDATE_OFFLINE_MAP_RATIO);
    	 registerReceiver(mTabReceiver,mFilter2);  
    	 
    	 IntentFilter mFilter3 = new IntentFilter(UPDATE_APK_RATIO);
    	 registerReceiver(mTabReceiver,mFilter3);          	 
    	 
    	 IntentFilter mFilter4 = new IntentFilter(UPDATE_NETWORK_STATUES);
    	 registerReceiver(mTabReceiver,mFilter4); 
    	 
    	 IntentFilter mFilter5 = new IntentFilter(LEFT_GESTURE_FROM_MAIN);
    	 registerReceiver(mTabReceiver,mFilter5);
    	 
    	 
    	 IntentFilter mFilter6 = new IntentFilter(LEFT_GESTURE_FROM_HISTORY);
    	 registerReceiver(mTabReceiver,mFilter6);
    	 
    	 
    	 IntentFilter mFilter7 = new IntentFilter(RIGHT_GESTURE_FROM_HISTORY);
    	 registerReceiver(mTabReceiver,mFilter7);
    	 
    	 
    	}catch(Exception e)
    	{
    		// Registration stops at the filter that failed. mTabReceiver still points to the new
    		// receiver, so onPause will still try to unregister it.
    		e.printStackTrace();
    	}
    }
    
    
	@Override
	protected void onPause() {
		// After the first unregister the field is null, so a second pause skips the call.
		if( mTabReceiver != null)
		{
			unregisterReceiver(mTabReceiver);
			mTabReceiver = null;

		} 
		super.onPause();
	}


	public class DorneToTabReceiver extends BroadcastReceiver
	{

		/**
		 * Dispatches on the action, compared ignoring case. A broadcast without extras makes
		 * getExtras() return null and throw, and the catch below only prints it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) { 
			try{
				String msg = null;
				String action = intent.getAction(); //拿出发送Broadcast时的Action。
				
				if( action.equalsIgnoreCase(UPDATE_CITY_NAME_INTITLE_ACTION))
				{ 
					 msg = intent.getExtras().getString(UPDATE_CITY_NAME_CONTENTS);
					   UpdateCityNameInTitle(msg);
				} else if(action.equalsIgnoreCase(ENABLE_INPUT_INTITLE_ACTION)){
					 TextView topTextView = (TextView)findViewById(R.id.city);
					 topTextView.setEnabled(true);
					 
					 ImageButton ibConfiguration = (ImageButton)findViewById(R.id.configuration);
					 ibConfiguration.setEnabled(true);
					 
				} else if(action.equalsIgnoreCase(UPDATE_OFFLINE_MAP_RATIO) ){
					 msg = intent.getExtras().getString(UPDATE_OFFLINE_MAP_RATIO_CONTENTS);
					 updateMapRatioInTitle(msg);
					 
				} else if(action.equalsIgnoreCase(UPDATE_APK_RATIO) ){
					 msg = intent.getExtras().getString(UPDATE_APK_RATIO_CONTENTS);
					 updateApkRatioInTitle(msg);
					 
				} else if(action.equalsIgnoreCase(UPDATE_NETWORK_STATUES) ){
					 msg = intent.getExtras().getString(UPDATE_NETWORK_STATUES_CONTENTS);
					 handleNetworkStatus(msg);
				} else if(action.equalsIgnoreCase(LEFT_GESTURE_FROM_MAIN)){
					// In the three-tab layout built by initTabs, index 1 is history.
					mTabHost.setCurrentTab(1);
				} else if(action.equalsIgnoreCase(RIGHT_GESTURE_FROM_HISTORY)) {
					// 不做处理
				} else if(action.equalsIgnoreCase(LEFT_GESTURE_FROM_HISTORY)) {
					// 无网络时没有搜索页
					if(!mNetworkStatus.equalsIgnoreCase(NETWORK_STATUS_NONE))
					{
						// Index 0 is search only while the three-tab layout is in place.
						mTabHost.setCurrentTab(0);
					}
				} 
				
			}catch(Exception e)
			{
				e.printStackTrace();
			} 
			
		}
		
	}
	
    
	/**
	 * Only NONE changes the UI. Any other value, such as PS or WIFI, is just stored and does not
	 * bring the search tab back.
	 */
	private void handleNetworkStatus(String networkStatus)
	{
		if(networkStatus.equalsIgnoreCase(NETWORK_STATUS_NONE)){
			
			// Skips the tab rebuild if the tab host is not set up yet, while disableButtons still
			// runs.
			if( mTabHost != null)
				initTabsWithoutSearching();			
			disableButtons();
		} 
		
		mNetworkStatus = networkStatus; 
	}
 
	private void updateMapRatioInTitle(String msg)
	{
		// Only the exact text "100" hides the label. For example "42" shows "↓42%".
		if(msg.equalsIgnoreCase("100") )
		{ 
			TextView ratioView = (TextView)findViewById(R.id.offline_ratio);
			ratioView.setVisibility(View.INVISIBLE);
		}else{
			TextView ratioView = (TextView)findViewById(R.id.offline_ratio);
			ratioView.setVisibility(View.VISIBLE);
				ratioView.setText("↓" + msg+"%");			
		}
	}
	
	private void updateApkRatioInTitle(String msg)
	{
		TextView ratioView = (TextView)findViewById(R.id.apk_ratio);
		ratioView.setVisibility(View.VISIBLE);
		
		// The label was already made visible above. Non-integer text throws NumberFormatException,
		// which is caught in onReceive. For example "37" shows "↓37%", and any value of 100 or
		// more hides the label.
		int intratio = Integer.valueOf(msg);
		if( intratio >= 100 )
		    ratioView.setVisibility(View.INVISIBLE);
		else
			ratioView.setText("↓" + intratio+"%");			
	}
	
	
    private void UpdateCityNameInTitle(String cityName)
    {
         TextView tvCityName = (TextView)findViewById(R.id.city); 
         
         // The name goes into the HTML unescaped, so any markup in it is interpreted. For example
         // "深圳市" is shown as <<深圳市>> with the name underlined.
         String cityInHtml = "<u>"+cityName+"</u>";
         tvCityName.setText(TextUtils.concat("<<", Html.fromHtml(cityInHtml), ">>"));
         
         mLastCityName = cityName;
    }
    
    
    /**
     * Both views send the same choose-city broadcast, and any other id does nothing.
     */
    void SearchButtonProcess(View v) {
		int id = v.getId();
	 switch(id){
	   case R.id.city:
		   sendAsk4ChooseCityName();
		   break;
	   case R.id.configuration:  
		   sendAsk4ChooseCityName();		   
		   break;
	 }
	}



	/**
	 * Shows a dialog prefilled with mLastCityName. OK with a new non-empty name updates the title
	 * and broadcasts UPDATE_CITY_NAME_ACTION.
	 */
	void InputCityName() {
		 LayoutInflater factory = LayoutInflater.from(this); 
		 final View textEntryView = factory.inflate(R.layout.city_input_dialog, null); 
		 
		 EditText et = (EditText)textEntryView.findViewById(R.id.input_city_name);
		 et.setText(mLastCityName);
		 
    new AlertDialog.Builder(this)    
    .setMessage("不含省份名字，如\"深圳市\"")
    .setTitle(getResources().getString(R.string.inputCityTip))    
    .setView(textEntryView)    
    .setPositiveButton("OK", new DialogInterface.OnClickListener() {    
        public void onClick(DialogInterface dialog, int whichButton) {                   
        	
        	// Looks the field up again through the final textEntryView, because the outer et
        	// cannot be used inside the listener.
        	EditText et = (EditText)textEntryView.findViewById(R.id.input_city_name);
        	String cityInput = et.getText().toString();
        	
        	
        	// Empty input shows inputCityError as a long toast and leaves the title unchanged.
        	if((cityInput == null) || (cityInput.length() == 0))
       	 {
       		 String errorMsg = getResources().getString(R.string.inputCityError);
       		 Toast.makeText(myActivity, errorMsg, Toast.LENGTH_LONG).show();
       	 }else{
       		 // Case is ignored, so "shenzhen" after "Shenzhen" changes nothing and sends no
       		 // broadcast.
       		 if(!mLastCityName.equalsIgnoreCase(cityInput))
       		 {
       			 
       			 mLastCityName = cityInput;
               
       			 UpdateCityNameInTitle(mLastCityName);
               
       			 SendUpdateCityName(mLastCityName);
       		 }
       	 }
       	 }
    })     
    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {    
        public void onClick(DialogInterface dialog, int whichButton) {     
                          
            /* User clicked Cancel */       
        }    
    })    
    .show();    
    
}
	
	/**
	 * Uses the same extra key, UPDATE_CITY_NAME_CONTENTS, as the incoming title update.
	 */
	void SendUpdateCityName(String cityName)
	{	
		Intent intent = new Intent();

		intent.setAction(UPDATE_CITY_NAME_ACTION);    
		 
		intent.putExtra(UPDATE_CITY_NAME_CONTENTS, cityName);
	
		this.sendBroadcast(intent);
		
	}
	
	/**
	 * The broadcast carries no extras.
	 */
	void sendAsk4ChooseCityName()
	{
		Intent intent = new Intent();
		intent.setAction(ASK_4_CHOOSE_CITY_ACTION);
		
		this.sendBroadcast(intent);
	}
}
