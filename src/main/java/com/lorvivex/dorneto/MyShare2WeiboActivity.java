/*
 * Shows an editor filled from the caller's intent extras and counts its text against a per-target
 * limit. It previews an optional picture file and, on Send, fires ACTION_SEND at one package. The
 * constructor fixes the extra prefix, target package, limit and view ids, so a subclass only
 * supplies its values. onCreate wires views by mViews index, and onClick matches clicked ids
 * against those same indices. mPicPath also serves as the picture flag: null means none, and then
 * plain text is shared.
 */
package com.lorvivex.dorneto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Lets the user edit a Weibo post (and its picture) and hands it to the Weibo app. The WeChat screen
 * is the same with its own extras, package, limit and views.
 */
public class MyShare2WeiboActivity extends Activity implements View.OnClickListener {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final int WEIBO_MAX_LENGTH = 140;

	/** The callers' extras: prefix + ".content", ".pic.uri", ".dst.point.lat", ".dst.point.lon". */
	private final String mExtraPrefix;
	private final String mTargetPackage;
	private final int mMaxLength;
	/** Layout, then close, send, counter unit, counter, delete picture, edit, picture frame, image. */
	private final int[] mViews;

	/**
	 * Android creates activities through the public no-argument constructor, so the Weibo values
	 * are bound here.
	 */
	public MyShare2WeiboActivity() {
		this("com.weibo.android", WEIBO_PACKAGE, WEIBO_MAX_LENGTH, new int[] { R.layout.share_mblog_view,
				R.id.btnClose, R.id.btnSend, R.id.ll_text_limit_unit, R.id.tv_text_limit, R.id.ivDelPic,
				R.id.etEdit, R.id.flPic, R.id.ivImage });
	}

	/**
	 * views must follow the order documented on mViews, because onCreate and onClick read entries
	 * at fixed positions; an array with fewer than nine entries throws in onCreate.
	 */
	protected MyShare2WeiboActivity(String extraPrefix, String targetPackage, int maxLength, int[] views) {
		mExtraPrefix = extraPrefix;
		mTargetPackage = targetPackage;
		mMaxLength = maxLength;
		mViews = views;
	}

	private String mPicPath = "";
	private String mContent = "";
	private String mLon = "";
	private String mLat = "";

	private EditText mEdit;
	private TextView mTextNum;
	private Button mSend;
	private FrameLayout mPiclayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mViews[0]);

		Intent in = getIntent();
		// Absent extras come back null. The picture path is checked below, and a null lat or lon
		// is forwarded unchanged on Send.
		mPicPath = in.getStringExtra(mExtraPrefix + ".pic.uri");
		mContent = in.getStringExtra(mExtraPrefix + ".content");
		mLat = in.getStringExtra(mExtraPrefix + ".dst.point.lat");
		mLon = in.getStringExtra(mExtraPrefix + ".dst.point.lon");

		Button close = (Button) findViewById(mViews[1]);
		close.setOnClickListener(this);
		mSend = (Button) findViewById(mViews[2]);
		mSend.setOnClickListener(this);
		findViewById(mViews[3]).setOnClickListener(this);
		mTextNum = (TextView) findViewById(mViews[4]);
		findViewById(mViews[5]).setOnClickListener(this);

		mEdit = (EditText) findViewById(mViews[6]);
		// Up to the limit the counter shows what is left in gray; past it, the excess in red, and
		// Send is disabled.
		mEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With the 140 limit, 100 characters show 40 in gray, while 150 characters show 10
				// in red and disable Send, which is what blocks an over-long post.
				int len = mEdit.getText().length();
				boolean fits = len <= mMaxLength;
				mTextNum.setTextColor(fits ? getResources().getColor(R.color.text_num_gray) : Color.RED);
				mTextNum.setText(String.valueOf(fits ? mMaxLength - len : len - mMaxLength));
				mSend.setEnabled(fits);
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// This runs after the watcher is attached, so the first setText also sets the counter and
		// the Send state.
		mEdit.setText(mContent);

		mPiclayout = (FrameLayout) findViewById(mViews[7]);
		// A path that is null, empty or names no existing file is set to null and its frame
		// hidden, so Send never attaches a missing file.
		if (!TextUtils.isEmpty(mPicPath) && new File(mPicPath).exists()) {
			((ImageView) findViewById(mViews[8])).setImageBitmap(BitmapFactory.decodeFile(mPicPath));
		} else {
			mPicPath = null;
			mPiclayout.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		if (v.getId() == mViews[1]) {
			finish();
		} else if (v.getId() == mViews[2]) {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.setPackage(mTargetPackage);
			// The edited text is sent, not the content extra.
			it.putExtra(Intent.EXTRA_TEXT, mEdit.getText().toString());
			it.putExtra(mExtraPrefix + ".dst.point.lat", mLat);
			it.putExtra(mExtraPrefix + ".dst.point.lon", mLon);
			if (mPicPath != null) {
				it.setType("image/*");
				it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPicPath)));
			} else {
				it.setType("text/plain");
			}
			// The screen finishes only once the target activity has started; if no activity in the
			// package takes the intent, a toast shows and the screen stays.
			try {
				startActivity(it);
				finish();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.send_failed, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == mViews[3]) {
			new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.delete_all)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clearing goes through the watcher, so the counter returns to the
							// full limit and Send is re-enabled.
							mEdit.setText("");
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else if (v.getId() == mViews[5]) {
			new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.del_pic)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Nulling the path drops the picture from the next Send; the file on
							// disk is not touched.
							mPicPath = null;
							mPiclayout.setVisibility(View.GONE);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	}
}
