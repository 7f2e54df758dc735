/*
 * Hosts the app's settings screen and its account flows: phone registration with an SMS code, and
 * login with phone and password. Clicks on preference entries open AlertDialogs. Their buttons
 * copy the typed values into fields such as phoneNumber and mPwd, and the next dialog shows those
 * values again when it is reopened after a validation error. Network calls run on new threads and
 * pass their raw reply to sendResult, which posts it to mHandler, so parsing, toasts and the next
 * dialog run on the UI thread. Registration runs fetch-code dialog, SMS request, register dialog,
 * register request; the identifier from the SMS reply stays in mIdentifier until register sends
 * it.
 */
package com.lorvivex.dorneto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorneto.util.Send;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DorneToPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * These codes tag each worker reply so mHandler can route it to one result handler; any new
	 * code needs its own case in initMsgHandle.
	 */
	private static final int MSG_VERIFY_CODE_RESULT = 0;
	private static final int MSG_REGISTER_RESULT = 1;
	private static final int MSG_LOGIN_RESULT = 2;
	/**
	 * Holds the last phone number typed in any dialog; the login and register dialogs prefill from
	 * it, and it is the number sent to the server.
	 */
	String phoneNumber;
	String mPwd;
	String mCfmPwd;
	String mVerifyCode;
	/**
	 * Set by parseSendResult from the SMS-code reply; register sends mIdentifier as
	 * verifyCodeIdentify.
	 */
	String mIdentifier;
	String mCreateAt; 
	String mAccessToken;
	/**
	 * The code shown on the login dialog's button, which the user must type back; ask4Login sets a
	 * new one each time it runs.
	 */
	String mLoginVerifyCode;
	String mToken;
	HttpGet httpGet;

	
	Activity mActivity;
	ProgressDialog mProgressDialog;
	/**
	 * These edit fields are reassigned whenever a dialog is inflated, so button handlers read the
	 * views of whichever dialog was built last.
	 */
	EditText mPhoneEdit;
	EditText mCfmPwdEdit;
	EditText mPwdEdit;
	EditText mVerifyCodeEdit;
	
	/**
	 * Created in onCreate on the UI thread, so its messages are handled there; worker threads
	 * reach the UI only through it.
	 */
	private Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names the shared-preferences file after the app name, the same file writeMyPreferences
		// opens, so both write into one store.
		getPreferenceManager().setSharedPreferencesName(getResources().getString(R.string.app_name));
		addPreferencesFromResource(R.xml.preferences);
		mActivity = this;
		// Must run before any request starts, since sendResult posts to mHandler.
		initMsgHandle();
	}
	
	private void initMsgHandle()
	{
		// msg.obj carries either the raw reply string or null when the request threw.
		mHandler = new Handler() {  
	        public void handleMessage(Message msg) {   
	        	switch (msg.what) {
	        	case MSG_VERIFY_CODE_RESULT:
	        		hanldeVerifyCodeResult((String)msg.obj);
	        		break;
	        	case MSG_REGISTER_RESULT:
	        		handleRegisterResult((String)msg.obj);
	        		break;
	        	case MSG_LOGIN_RESULT:
	        		handleLoginResult((String)msg.obj);
	        		break;
	        	default:
	        		break;
	        	}
	        }  
	    };  
	}
	
	private void hanldeVerifyCodeResult(String result)
	{
		HideProgressDialog();
		// Success needs a non-empty reply that has both identifier and create_at; only then does
		// the register dialog open with the phone number already filled in.
		if (result!=null && result.length() > 0 && parseSendResult(result)) {
			ask4Register("欢迎注册！");
		}
		else {
			Toast.makeText(mActivity, "获取短信验证码失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void handleRegisterResult(String result)
	{
		HideProgressDialog();
		if (result != null && result.length() > 0 && parseRegisterResult(result)) {
			Toast.makeText(mActivity, "注册成功，欢迎使用", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mActivity, "注册失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void handleLoginResult(String result)
	{
		HideProgressDialog();
		// The server answers like register: res_code 0 when it knows that phone and password.
		if (result != null && result.length() > 0 && parseRegisterResult(result)) {
			Toast.makeText(mActivity, "登陆成功，欢迎使用", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mActivity, "登陆失败，手机号或密码不正确", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// 将设置对应的摘要改变成新值
		preference.setSummary(String.valueOf(newValue));
		return true;
	}

	/*
	 * 弹出显示模式选择对话框
	 */
	void showDisplayModelChoiceDlg() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
		dlg.setTitle("请选择主界面显示模式");
		dlg.setMessage("“简略显示”--仅显示简要信息，点击文字后将详细信息\r\n" + "“详细显示”：直接显示票价等详细信息，默认为详细显示模式");
		// 确定按钮对应的功能
		dlg.setPositiveButton("简略显示", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 采用简略显示模式
				writeMyPreferences(DorneToMain.DISPLAY_MODEL_KEY_STRING, DorneToMain.DISPLAY_MODEL_BRIEF);
			}
		});
		// 取消按钮对应的功能
		dlg.setNegativeButton("下次再决定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// 中间按钮对应的功能
		dlg.setNeutralButton("详细显示", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 采用详细显示模式
				writeMyPreferences(DorneToMain.DISPLAY_MODEL_KEY_STRING, DorneToMain.DISPLAY_MODEL_DETAIL);
			}
		});
		dlg.show();
	}

	/**
	 * Stores an int under preferencesName in the file named in onCreate; the display-mode dialog
	 * passes DorneToMain's key and one of its two mode values.
	 */
	private void writeMyPreferences(String preferencesName, int value) {
		// 参数一为对应 xml 文件名称
		SharedPreferences mySharedPreferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);

		// 获取编辑对象
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		// 添加一个类型为 int　的 value
		editor.putInt(preferencesName, value);

		// 添加数据后务必 commit，否则不生效
		editor.commit();
	}

	/*
	 * PreferenceActivity接口函数，在此响应个性化设置页面的按钮操作
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Starts true so matched keys report the click as consumed; only unmatched keys defer to
		// the superclass.
		boolean bHandled = true;
		// This check sits outside the chain below, so after toggling individual_name the click
		// still reaches the superclass in the final else.
		if ("yesno_save_individual_info".equals(preference.getKey())) {
			// 保存个人信息前需要先设置真实姓名作为目录名
			findPreference("individual_name").setEnabled(!findPreference("individual_name").isEnabled());
		}
		if ("releasenotes".equals(preference.getKey())) {
			// 显示版本修订历史
			DorneToMain.Help(this);
		} else if ("display_model_in_mainview".equals(preference.getKey())) {
			// 设置显示模式
			showDisplayModelChoiceDlg();
		} else if ("regigster".equals(preference.getKey())) {
			ask4fetchSmsVerifyCode("注册需要使用短信验证码，请输入您的手机号获取");
		} else if ("login".equals(preference.getKey())) {
			ask4Login("请登陆或注册");
		} else {
			bHandled = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return bHandled;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Always false, so the click is left to the default handling.
		return false;
	}
	
	
	/*
	 * 向网络申请下发短信验证码
	 */
	public void sendVerifyCode(String phone)
	{
		// Copied into a final local so the anonymous thread can read it.
		final String phoneTmp = phone;
		DisplayProgressDiglog("请稍后，正向网络申请短信验证码");
	    new Thread() {    
			  public void run() {
				try {
					// The reply, or null after an exception, always comes back through sendResult,
					// so hanldeVerifyCodeResult always hides the progress dialog.
					String result = Send.sendSMS(phoneTmp);
					sendResult(MSG_VERIFY_CODE_RESULT, result);
			      }
				catch(Exception e){   
			        e.printStackTrace();
			        sendResult(MSG_VERIFY_CODE_RESULT, null); // no answer: the failure toast
			      } 
		   }
		}.start();
		
	}
	
	/*
	 * 解析向服务器申请验证码的反馈结果
	 */
	public boolean parseSendResult(String result) {
		// Starts true and turns false only when the reply is not JSON or lacks identifier or
		// create_at; code and phone are never read.
		boolean bRet = true;
		// {"identifier":...,"create_at":...,"code":...,"phone":...}
		try {
			JSONObject jsonObj = new JSONObject(result);

			mIdentifier = jsonObj.getString("identifier");
			mCreateAt = jsonObj.getString("create_at");			
		} catch (JSONException e) {
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;		
	}
	
	/*
	 * 解析注册请求的反馈结果
	 */
	public boolean parseRegisterResult(String result) {
		// Starts false and turns true only when res_code is the integer 0: {"res_code":0} gives
		// true, while {"res_code":3}, a missing key or non-JSON give false.
		boolean bRet = false;
		try {
			JSONObject jsonObj = new JSONObject(result);

			int res_code = jsonObj.getInt("res_code");
			if (res_code == 0) {
				bRet = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bRet;		
	}
	
	/*
	 * 生成登陆验证码（0到999）
	 */
	String generateVerifyCode()
	{
		// Trace: if nextInt returns -123456, abs gives 123456 and % 1000 gives 456, so "456" is
		// returned; a value ending in 007 yields "7", with no zero padding.
		Random rdm = new Random(System.currentTimeMillis());
		int verifyCode = rdm.nextInt();
		return Integer.toString(Math.abs(verifyCode) % 1000);
	}
	

	void ask4Login(String title)
	{
		mLoginVerifyCode = generateVerifyCode();
		LayoutInflater factory = LayoutInflater.from(this);
		View loginDlg = factory.inflate(R.layout.login, null);
		mPhoneEdit = (EditText) loginDlg.findViewById(R.id.loginPhone);
		mPwdEdit = (EditText) loginDlg.findViewById(R.id.loginPwd);
		mVerifyCodeEdit = (EditText) loginDlg.findViewById(R.id.LoginVerifyCode);
		Button verifyCodeBtn = (Button) loginDlg.findViewById(R.id.loginVerifyCodeBtn);
		// The code is shown as the button's text; no click listener is set on that button.
		verifyCodeBtn.setText(mLoginVerifyCode);
		// Prefilling from the last attempt keeps the entries when the dialog is reopened after an
		// error.
		if(phoneNumber!=null && phoneNumber.length() > 0)
		{
			mPhoneEdit.setText(phoneNumber);
		}
		if(mPwd!=null && mPwd.length() > 0)
		{
			mPwdEdit.setText(mPwd);
		}

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setCancelable(false)
		.setView(loginDlg)
		.setPositiveButton(
				"注册新账号",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						ask4fetchSmsVerifyCode("注册需要使用短信验证码，请输入您的手机号获取");
					}
		})
		.setNeutralButton(
				"退出",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				})	
		.setNegativeButton(
				"登陆",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Values are saved before the checks, so a reopened dialog shows them
						// again, though with a fresh verify code.
						phoneNumber = mPhoneEdit.getText().toString();
						mPwd = mPwdEdit.getText().toString();
						mVerifyCode = mVerifyCodeEdit.getText().toString();
						if(mPwd.length() < 6)
						{
							ask4Login("密码长度不够");
							return;
						}
						if(!mVerifyCode.equalsIgnoreCase(mLoginVerifyCode))
						{
							ask4Login("验证码不准确，请重新输入");
							return;
						}
						login(phoneNumber, mPwd);
					}
				}).show();
	}
	

	void ask4fetchSmsVerifyCode(String title)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View fetchSmsVerifyCodeDlg = factory.inflate(R.layout.fetch_sms_verify_code, null);
		// Only the phone field is read from this layout.
		mPhoneEdit = (EditText) fetchSmsVerifyCodeDlg.findViewById(R.id.phone);
		
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setCancelable(false)
		.setView(fetchSmsVerifyCodeDlg)
		.setNeutralButton(
				"获取短信验证码",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						phoneNumber = mPhoneEdit.getText().toString();
						// Empty input just closes the dialog without a request.
						if(phoneNumber.length() > 0)
						{
							sendVerifyCode(phoneNumber);
						}
					}
		})	
		.setPositiveButton(
				"退出",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				}).show();

	}
	
	void ask4Register(String title)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		View registerDlg = factory.inflate(R.layout.register, null);
		mPhoneEdit = (EditText) registerDlg.findViewById(R.id.regPhone);
		// The phone is locked to the number the SMS code was requested for in the fetch dialog.
		mPhoneEdit.setEnabled(false);
		mPwdEdit = (EditText) registerDlg.findViewById(R.id.pwd);
		mPwdEdit.requestFocus();
		mCfmPwdEdit = (EditText) registerDlg.findViewById(R.id.cfmPwd);
		mVerifyCodeEdit = (EditText) registerDlg.findViewById(R.id.smsVerfiyCode);
		if(phoneNumber!=null && phoneNumber.length() > 0)
		{
			mPhoneEdit.setText(phoneNumber);
		}
		if(mPwd!=null && mPwd.length() > 0)
		{
			mPwdEdit.setText(mPwd);
		}
		if(mCfmPwd!=null && mCfmPwd.length() > 0)
		{
			mCfmPwdEdit.setText(mCfmPwd);
		}

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setCancelable(false)
		.setView(registerDlg)
		.setNeutralButton(
				"注册",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						phoneNumber = mPhoneEdit.getText().toString();
						mPwd = mPwdEdit.getText().toString();
						mCfmPwd = mCfmPwdEdit.getText().toString();
						mVerifyCode = mVerifyCodeEdit.getText().toString();
						// Checks run in order: password of at least 6 characters, match with the
						// confirmation, non-empty code. Each failure reopens the dialog with a new
						// title and keeps the typed values. The code's content is not checked
						// here; the server receives it together with mIdentifier.
						if(mPwd.length() < 6)
						{
							ask4Register("请重新注册，密码长度不够");
							return;
						}
						if(!mPwd.equals(mCfmPwd))
						{
							ask4Register("密码与确认密码不匹配，请重新输入");
							return;
						}
						if(mVerifyCode.length() == 0)
						{
							//TODO验证短信验证码的准确性
							ask4Register("验证码不准确，请重新输入");
							return;
						}
						register(phoneNumber, mPwd, mVerifyCode, mIdentifier);
					}
		})
		.setPositiveButton(
				"退出",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				}).show();
	}

	void register(String phone, String pwd, String verifyCode, String verifyCodeIdentify)
	{
		String regLink = "http://www.register-service.example/register.php?";
		// Every value goes through encodeParam, so spaces or & in the password cannot break the
		// query string; for example "a b&c" becomes "a+b%26c".
		String para = "phone=" + encodeParam(phone) + "&" + "password=" + encodeParam(pwd) + "&" 
		+ "verifyCode=" + encodeParam(verifyCode) + "&verifyCodeIdentify=" + encodeParam(verifyCodeIdentify);
		String reqStr = regLink + para; 
		DisplayProgressDiglog("请等待注册结果");
		// The progress dialog shown here is hidden by handleRegisterResult once the reply arrives.
		askRegisterService(reqStr, MSG_REGISTER_RESULT);
	}

	/*
	 * 向账号服务器登陆，结果同注册一样交给主进程
	 */
	void login(String phone, String pwd)
	{
		String loginLink = "http://www.register-service.example/login.php?";
		String para = "phone=" + encodeParam(phone) + "&" + "password=" + encodeParam(pwd);
		DisplayProgressDiglog("请等待登陆结果");
		askRegisterService(loginLink + para, MSG_LOGIN_RESULT);
	}

	/*
	 * 在新线程中向账号服务器发送请求，把回复作为 type 消息交给主进程
	 */
	void askRegisterService(String reqStr, final int type)
	{
		// Each call starts its own thread with a new DefaultHttpClient; the reply always returns
		// through sendResult with the caller's type.
		httpGet = new HttpGet(reqStr);
	    new Thread() {    
			  public void run() {
				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
					// Only status 200 passes the body on. Other statuses pass "{result, 100 }",
					// which is not valid JSON, so parseRegisterResult returns false and the
					// failure toast is shown.
					if(httpResponse.getStatusLine().getStatusCode() == 200){   
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						sendResult(type, strResult);
					}
			        else
				    {
			           // The body is read and discarded.
			           EntityUtils.toString(httpResponse.getEntity());
			           sendResult(type, "{result, 100 }");
				    }
			      }
				catch(Exception e){   
			        e.printStackTrace();
			        sendResult(type, null); // no answer: the failure toast
			      } 
		   }
		}.start();
	}
	
	/*
	 * 对URL参数进行编码
	 */
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns null into the text "null", so a missing value is sent as that
			// word instead of throwing. UTF-8 is a required charset in Java, so the fallback below
			// is not reached in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	/*
	 * 向主进程反馈结果
	 */
	void sendResult(int type, String result) {
		// Handler.sendMessage queues the message to the handler's thread, which is why worker
		// threads can call this; a null result tells the handlers to show their failure toast.
		Message msg = new Message();
		msg.what = type;
		msg.obj = result; //此结果可以是对象
		mHandler.sendMessage(msg);
	}


	/*
	 * 显示进度条
	 */
	void DisplayProgressDiglog(String message) {
		// One dialog is created lazily and reused, so each new request only changes its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}

	/*
	 * 隐藏进度条
	 */
	public void HideProgressDialog() {
		// The check lets the result handlers call this even when no dialog is showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

}
