/*
 * Shows a screen for sharing text by SMS. onCreate reads the brief text, detail text, app link,
 * picture path and destination coordinates from the launching Intent into fields, then fills the
 * editor with the brief text. When no picture path is given but both coordinates are, it downloads
 * a static map image and records its path before LoadImage shows it. Three radio buttons, kept
 * exclusive by onClick, swap the editor between the three texts, while a TextWatcher keeps a
 * character counter and enables Send only at 700 characters or fewer. Send hands the chosen text
 * to the system SMS composer, and any returned activity result closes the screen.
 */
package com.lorvivex.dorneto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MyShare2SmsActivity extends Activity implements View.OnClickListener {
    private static final int THUMB_SIZE = 150;
    
    /**
     * onCreate reads every key except EXTRA_SHARE_CITY with getStringExtra, so callers must put
     * the values as strings, coordinates included.
     */
    public static final String EXTRA_SMS_BRIEF_CONTENT = "com.sms.android.briefcontent";
    public static final String EXTRA_SMS_DETAIL_CONTENT = "com.sms.android.detailcontent";	
    public static final String EXTRA_PIC_URI = "com.sms.android.pic.uri";	
    public static final String EXTRA_SMS_APP_LINK = "com.sms.android.applink";
	public static final String EXTRA_SHARE_CITY = "com.sms.android.city";
	public static final String EXTRA_SHARE_DST_POINT_LAT = "com.sms.android.dst.point.lat";
	public static final String EXTRA_SHARE_DST_POINT_LON = "com.sms.android.dst.point.lon";

	/**
	 * These "" defaults are overwritten in onCreate by the Intent values, which can be null; only
	 * mLat and mLon are reset to "" afterwards.
	 */
	private String mPicPath = "";
	private String mBriefContent = "";
	private String mDetailContent = "";
	private String mAppLink = "";
	private String mLon = "";
    private String mLat = "";

	private EditText mEdit;
	private TextView mTextNum;
	private Button mSend;
	private FrameLayout mPiclayout;

	/**
	 * Set to this in onCreate and used by the send methods to store edited text back into the
	 * fields.
	 */
	MyShare2SmsActivity myActivity;
	/**
	 * Counts Java chars of the editor text, not SMS segments.
	 */
	public static final int SMS_MAX_LENGTH = 700;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_sms_view);

		myActivity = this;
		Intent in = getIntent();
		mPicPath = in.getStringExtra(EXTRA_PIC_URI);
		mBriefContent = in.getStringExtra(EXTRA_SMS_BRIEF_CONTENT);
		mDetailContent = in.getStringExtra(EXTRA_SMS_DETAIL_CONTENT);
		mAppLink = in.getStringExtra(EXTRA_SMS_APP_LINK);
		mLat = in.getStringExtra(EXTRA_SHARE_DST_POINT_LAT);	
		mLon = in.getStringExtra(EXTRA_SHARE_DST_POINT_LON);
		if (mLat == null) mLat = "";
		if (mLon == null) mLon = "";

        Button  close = (Button)  findViewById(R.id.btnsmsClose);
        close.setOnClickListener(this);
        mSend = (Button)  findViewById(R.id.btnsmsSend);
        mSend.setOnClickListener(this);
        // 清空文本按钮
        LinearLayout total = (LinearLayout) findViewById(R.id.ll_sms_text_limit_unit);
        total.setOnClickListener(this);
        mTextNum = (TextView) findViewById(R.id.tv_sms_text_limit);
        
        ImageView picture = (ImageView)  findViewById(R.id.ivsmsDelPic);
        picture.setOnClickListener(this);
        picture.setVisibility(View.GONE);
        
        mEdit = (EditText)  findViewById(R.id.etsmsEdit);
        // 监听文本框内容变化
        mEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Works from the whole editor text rather than the changed range, so the result is
                // right after setText as well as after typing. For example, 650 characters shows
                // 50 in gray with Send enabled, and 720 shows 20 in red with Send disabled.
                String text = mEdit.getText().toString();
                int len = text.length();

                if (len <= SMS_MAX_LENGTH) {
                    len = SMS_MAX_LENGTH - len;
                    mTextNum.setTextColor(getResources().getColor(R.color.text_num_gray));
                    if (!mSend.isEnabled()) {
                        mSend.setEnabled(true);
                    }
                } else {
                    len = len - SMS_MAX_LENGTH;
                    mTextNum.setTextColor(Color.RED);
                    if (mSend.isEnabled()) {
                        mSend.setEnabled(false);
                    }
                }
                mTextNum.setText(String.valueOf(len));                
            }

            public void afterTextChanged(Editable s) {

            }
        });
        
        // Set after the watcher is attached, so the counter and Send state are computed for the
        // initial text.
        mEdit.setText(mBriefContent);
        
        // getImage must run before LoadImage, because a successful download is what sets mPicPath
        // for LoadImage to display.
        if(TextUtils.isEmpty(mPicPath) 
        		&& !TextUtils.isEmpty(mLon)
        		&& !TextUtils.isEmpty(mLat)) {
        	getImage();
        }
        
        LoadImage();

        // Brief starts checked, matching the brief text already put in the editor.
        RadioButton rb = (RadioButton) findViewById(R.id.radioBtnBrief);
        rb.setOnClickListener(this);
        rb.setChecked(true);
        
        rb = (RadioButton) findViewById(R.id.radioBtnDetail);
        rb.setOnClickListener(this);
		rb.setChecked(false);

		rb = (RadioButton) findViewById(R.id.radioBtnAppLink);
        rb.setOnClickListener(this);
		rb.setChecked(false);
	}
	
	/**
	 * Hides the picture frame when the path is null, empty or names no existing file. Otherwise it
	 * decodes the whole file at full size into the image view.
	 */
	public void LoadImage() {
		mPiclayout = (FrameLayout)  findViewById(R.id.flsmsPic);
		
		if(TextUtils.isEmpty(mPicPath)) { 
			mPiclayout.setVisibility(View.GONE);
		} else {
			mPiclayout.setVisibility(View.VISIBLE);
			File file = new File(mPicPath);
			if (file.exists()) {
				Bitmap bit = BitmapFactory.decodeFile(mPicPath);	
				ImageView image = (ImageView)  findViewById(R.id.ivsmsImage);		
				image.setImageBitmap(bit);
			} else {
				mPiclayout.setVisibility(View.GONE);
			}
        }
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnsmsClose) {
			finish();
		}
		else if(v.getId() == R.id.btnsmsSend) {
			RadioButton rb1 = (RadioButton) findViewById(R.id.radioBtnBrief);	
			RadioButton rb2 = (RadioButton) findViewById(R.id.radioBtnDetail);	
			RadioButton rb3 = (RadioButton) findViewById(R.id.radioBtnAppLink);	

			// If none of the three is checked, nothing is sent.
			if(rb1.isChecked()) 
				SendBriefText2Sms();	
			else if (rb2.isChecked())
				SendDetailText2Sms();
			else if (rb3.isChecked())
				SendAppLink2Sms();
		}
		else if (v.getId() == R.id.ll_sms_text_limit_unit) {
			// Clearing goes through a confirmation dialog. Setting "" then makes the watcher show
			// 700 and enable Send.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.attention)
        	    .setMessage(R.string.delete_all)
        	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        	        public void onClick(DialogInterface dialog, int whichButton) {                    
        	        	mEdit.setText("");
        	        }
        	    })
        	    .setNegativeButton(R.string.cancel, null)
        	    .create();
        	dialog.show();
        }
		else if(v.getId() == R.id.ivsmsDelPic) {
			// Confirming only hides the picture frame, and mPicPath keeps its value.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.attention)
        	    .setMessage(R.string.del_pic)
        	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {                    
        	        	mPiclayout.setVisibility(View.GONE);
        	        }
        	    })
        	    .setNegativeButton(R.string.cancel, null)
        	    .create();
        	dialog.show();
		}
		else if (v.getId() == R.id.radioBtnBrief) {
			// Each mode button checks itself and unchecks the other two by hand. It then replaces
			// the editor contents with that mode's stored text, discarding unsent edits, and hides
			// the keyboard.
			RadioButton rb = (RadioButton) findViewById(R.id.radioBtnBrief);
			rb.setChecked(true);

			rb = (RadioButton) findViewById(R.id.radioBtnDetail);	
			rb.setChecked(false);
			
			rb = (RadioButton) findViewById(R.id.radioBtnAppLink);	
			rb.setChecked(false);
			
			mEdit.setText(mBriefContent);
			HideIME();
		}
		else if (v.getId() == R.id.radioBtnDetail) {
			RadioButton rb = (RadioButton) findViewById(R.id.radioBtnBrief);
			rb.setChecked(false);

			rb = (RadioButton) findViewById(R.id.radioBtnDetail);	
			rb.setChecked(true);
			
			rb = (RadioButton) findViewById(R.id.radioBtnAppLink);	
			rb.setChecked(false);
			
			mEdit.setText(mDetailContent);
			HideIME();
		}
		else if (v.getId() == R.id.radioBtnAppLink) {
			RadioButton rb = (RadioButton) findViewById(R.id.radioBtnBrief);
			rb.setChecked(false);

			rb = (RadioButton) findViewById(R.id.radioBtnDetail);	
			rb.setChecked(false);
			
			rb = (RadioButton) findViewById(R.id.radioBtnAppLink);	
			rb.setChecked(true);
			
			mEdit.setText(mAppLink);
			HideIME();
		}
	}

	/**
	 * Requests a static map image that puts longitude before latitude for both the centre and the
	 * marker. It streams the response into target.png under DorneToMain.myFolderName and only then
	 * points mPicPath at it. Any exception is printed and leaves mPicPath as it was, so LoadImage
	 * then hides the frame.
	 */
	private void getImage() {
		try {
			String sUrl = "http://api.map.baidu.com/staticimage";
			String sCenter = "center=" + mLon + "," + mLat;
			String sInfo = "&zoom=15&width=400&height=240" + 
					"&markerStyles=m,G,0x00FF00" + 
					"&markers=" + mLon +"," + mLat;
			sUrl += "?" + sCenter + sInfo;
			
			URL myURL = new URL(sUrl);

			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			int fileLength = conn.getContentLength();

			if (is == null) {
				throw new RuntimeException("stream is null");
			}

	      	File myTempFile = new File(DorneToMain.myFolderName + "/target.png");
	      	FileOutputStream fos = new FileOutputStream(myTempFile);

	        // The buffer size is derived from the reported length. For example, 24000 bytes gives
	        // a 240-byte buffer; an unknown or tiny length gives 1024 bytes.
	        byte[] buf = new byte[fileLength >= 100 ? fileLength / 100 : 1024];
	        // Copies until read reports end of stream with -1.
	        for (int numread = 0; (numread = is.read(buf)) > 0;) {
	        	fos.write(buf, 0, numread);
	        }
	        fos.close();
	        is.close();

	        // Assigned only after both streams are closed, so a failed download never leaves
	        // mPicPath pointing at a partial file.
	        mPicPath = DorneToMain.myFolderName + "/target.png";
	        return;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private void SendBriefText2Sms() {
		// The edited text is stored back before sending, so picking the same mode again shows
		// what was last sent; the detail mode keeps its own. myActivity is this activity.
		myActivity.mBriefContent = mEdit.getText().toString();
		String text = mBriefContent;
        if (text == null || text.length() == 0) {
            return;
        }
        SendText2Sms(text);
	}
	
	private void SendDetailText2Sms() {
		// Same store-back as the brief mode, for the detail text; an empty editor sends nothing.
		myActivity.mDetailContent = mEdit.getText().toString();
		String text = mDetailContent;
        if (text == null || text.length() == 0) {
            return;
        }
        SendText2Sms(text);
	}
	
	/**
	 * Sends the stored link rather than the editor contents, so text typed while this mode is
	 * selected is not what gets sent. No empty check is made here.
	 */
	private void SendAppLink2Sms() {
		SendText2Sms(mAppLink);
	}
	
	/**
	 * ACTION_SENDTO with a bare smsto: URI opens the SMS composer with no recipient, so the user
	 * picks one there. The text travels in the sms_body extra.
	 */
	void SendText2Sms(String text) {
		Uri smsToUri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
		it.putExtra("sms_body", text);
		startActivity(it);
	}
	
	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
	 */
	void HideIME() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	IBinder meditBinder = mEdit.getWindowToken();
     	imm.hideSoftInputFromWindow(meditBinder, InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	/**
	 * Finishes on any returned result, whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.finish();
	}
}
