/*
 * Shows the plans saved in the history table as a list, and lets the user open a plan's detail
 * text or delete it after confirming. On each resume, getHistory reloads the table into three
 * parallel arrays and displayBriefHistory rebuilds the adapter's row maps from them. Resume also
 * starts a timer that hides the soft keyboard once. A list row's position equals its array index,
 * which is how the detail and delete handlers find their plan. Touches on the list and on each
 * row's text pass through one GestureDetector, and a wide, mostly horizontal fling is sent out as
 * a broadcast.
 */
package com.lorvivex.dorneto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists saved plans from DorneToDBService. A horizontal fling is broadcast so the enclosing tab
 * host can switch tabs.
 */
public class DorneToHistory extends ListActivity implements GestureDetector.OnGestureListener {
	/**
	 * getHistory fills all three in cursor order with the same length. All three are null when the
	 * table is empty or no cursor comes back.
	 */
	String[] briefPlans;
	String[] detailPlans;
	int[] ids;

	ListView mListView = null;
	/**
	 * The adapter holds this same list object, so refreshes clear and refill it rather than
	 * replace it.
	 */
	ArrayList<Map<String, Object>> historyPlanList = null;
	SimpleAdapter mSimpleAdapter = null;
	ListActivity mActivity = this;

	// 手势检测 
	private GestureDetector detector;  
	
	// 隐藏输入法第一个定时器间隔
	Timer mTimer;
	TimerTask mTimerTask;
	private static final int MSG_TIMER_HIDE_IME = 0;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_main);
		historyPlanList = new ArrayList<Map<String, Object>>();
		mListView = (ListView) this.findViewById(R.id.history_list_view);
		
		// 监听手势滑屏 
        detector = new GestureDetector(this);
        mListView.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {  
				// The detector's result is returned, so the listener claims a touch only when
				// onFling reports a left fling. Otherwise the list keeps handling the touch
				// itself.
				return detector.onTouchEvent(event);
			}  
        });
		
		initMsgHandler();
	}
	
	public void initMsgHandler()
	{
		// Created on the UI thread, so messages posted from the Timer's background thread run
		// here, on the thread that owns the views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The task is cancelled right after the first hide, so the 1500 ms repeat never
				// fires again and the keyboard is hidden once per start.
				case MSG_TIMER_HIDE_IME:
					HideIME();
					StopFirstTimer4HideIME();
					break;
				}
			}
		};
	}
	
	void StartTimer4HideIME() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// StopFirstTimer4HideIME sets the task to null, so each resume schedules a new task, while
		// the Timer itself is reused until onDestroy.
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(MSG_TIMER_HIDE_IME);
				}
			};
		}

		// The first run comes 10 ms after scheduling, then every 1500 ms until the task is
		// cancelled.
		mTimer.schedule(mTimerTask, 10L, 1500L);
	}

	void HideIME() {
		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Nothing may have the focus yet, and then there is no keyboard to hide.
		if (mActivity.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	void StopFirstTimer4HideIME() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	public void getHistory() {
		DorneToDBService service = new DorneToDBService(this);

		Cursor c = service.query("select * from " + DorneToDBService.TB_NAME,
				null);
		if (c == null) {
			ids = null;
			briefPlans = null;
			detailPlans = null;
		} else {
			c.moveToFirst();
			int count = c.getCount();

			if (count == 0) {
				ids = null;
				briefPlans = null;
				detailPlans = null;
				Toast.makeText(mActivity, "无历史记录保存", Toast.LENGTH_SHORT).show();
			} else {
				ids = new int[count];
				briefPlans = new String[count];
				detailPlans = new String[count];

				int id = 0;
				String briefPlan = null;
				String detailPlan = null;
				// Row i goes to index i of all three arrays, matching list row i that
				// displayBriefHistory builds later.
				for (int i = 0; i < count; i++) {
					c.moveToPosition(i);

					id = c
							.getInt(c
									.getColumnIndexOrThrow(DorneToDBService.ID));
					briefPlan = c
							.getString(c
									.getColumnIndexOrThrow(DorneToDBService.BRIEF_PLAN));
					detailPlan = c
							.getString(c
									.getColumnIndexOrThrow(DorneToDBService.DETAIL_PLAN));

					ids[i] = id;
					briefPlans[i] = briefPlan;
					detailPlans[i] = detailPlan;
				}
			}

			// 关闭
			c.close();
			service.close();
		}
	}
	
	void displayDetailHistory(int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("谢谢使用\"我爱公交车！\"");
		builder.setMessage(detailPlans[position]);

		// 取消
		builder.setNeutralButton("返回",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.show();
	}
	
	void popDeleteHistoryNotify(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("确认删除本条记录么？");
		builder.setMessage(briefPlans[position]);
		
		// 确认
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteHistory(position);
			}
		});

		// 取消
		builder.setNeutralButton("返回",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.show();
	}
	
	void deleteHistory(int position)
	{
		DorneToDBService service = new DorneToDBService(this);
		// Deletes by brief text, not by id, so every saved plan with the same brief goes. The
		// arrays and the list are then rebuilt from the table.
		service.delete(briefPlans[position]);
		service.close();
		
		// 更新历史查询
		getHistory();
		displayBriefHistory();
		
		Toast.makeText(mActivity, "记录已删除", Toast.LENGTH_SHORT).show();
	}

	void displayBriefHistory() {
		// Null arrays still lead to notifyDataSetChanged below, so after the last plan is deleted
		// the visible list empties.
		if (briefPlans == null) {
			historyPlanList.clear();
		} else {
			// 显示出所有的方案
			int count = briefPlans.length;
			historyPlanList.clear();
			for (int i = 0; i < count; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("transitplan", briefPlans[i]);
				item.put("map_detail", R.drawable.map_detail);
				historyPlanList.add(item);
			}
		}

		// The adapter, the list setup and the accuracy toast happen only on the first call. Later
		// calls just notify the adapter about the refilled list.
		if (mSimpleAdapter != null) {
			mSimpleAdapter.notifyDataSetChanged();
		} else {
			mSimpleAdapter = new SimpleAdapter(this, historyPlanList,
					R.layout.history_plan_list,
					new String[] { "transitplan", "map_detail" },
					new int[] { R.id.histroy_plan_text,
							R.drawable.map_detail }) {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// position is the row index, the same index the detail and delete dialogs use
					// to read the arrays.
					View view = super.getView(position, convertView, parent);
					TextView infoText = (TextView) view
							.findViewById(R.id.histroy_plan_text);
					infoText.setTextColor(Color.BLACK);
					
					View.OnClickListener ocListener = new View.OnClickListener() {
						public void onClick(View v) {
							displayDetailHistory(position);
						}
					};
					
					// 监听手势滑屏 
					infoText.setOnTouchListener(new View.OnTouchListener() {
			            public boolean onTouch(View v, MotionEvent event) {  
							return detector.onTouchEvent(event);
						}  
			        });
					infoText.setOnClickListener(ocListener);

					ImageButton btnPlanDetail = (ImageButton) view
							.findViewById(R.id.history_plan_detail_button);
					btnPlanDetail.setOnClickListener(ocListener);

					ImageButton btnDelete = (ImageButton) view
							.findViewById(R.id.history_plan_delete_button);
					btnDelete.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							popDeleteHistoryNotify(position);
						}
					});
					
					// 动态计算右侧按钮长度
					WindowManager manage = getWindowManager();
					Display display = manage.getDefaultDisplay();
					int screenWidth = display.getWidth();
					// The text width is the screen width minus the detail button's width minus a
					// 1/50 margin. On a 480 px screen with a 60 px button that is 480 - 60 - 9 =
					// 411 px.
					int textViewWith = screenWidth - btnPlanDetail.getWidth() - (screenWidth / 50);
					infoText.setWidth(textViewWith);

					return view;
				}
			};
			mListView.setAdapter(mSimpleAdapter);

			mListView.setVisibility(View.VISIBLE);
			mListView.setDividerHeight(1);
			
			// 历史记录提示：为了保证数据准确，建议尽量使用在线查询
			Toast.makeText(mActivity, "为确保数据准确，建议尽量使用在线查询!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer ends its background thread along with any task still scheduled.
		if (mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list reflects plans added or deleted while the screen was
		// away.
		StartTimer4HideIME();
		getHistory();
		displayBriefHistory();
	}
	
	// 向上层tab发送向左滑屏事件
	private void sendLeftGestureToTabhost()
	{
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.RIGHT_GESTURE_FROM_HISTORY");
		sendBroadcast(intent);
	}
	
	// 向上层tab发送向右滑屏事件
	private void sendRightGestureToTabhost()
	{
		Intent intent = new Intent();
		intent.setAction("ILOVEBUSTAB.LEFT_GESTURE_FROM_HISTORY");
		sendBroadcast(intent);
	}

	// 滑屏切换tab
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2, float arg3) {
		boolean isConsumed = false;
		
		// Any exception while reading the display is printed, and the fling is reported as not
		// consumed.
		try 
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = this.getWindowManager();
			if (null == windowManager) 
			{
				System.out.print("windowManager is null");
			}
			else
			{
				Display defaultDisp = windowManager.getDefaultDisplay();
				if (null == defaultDisp) 
				{
					System.out.print("defalt disp is null");
				}
				else
				{
					defaultDisp.getMetrics(dm);

					// 向左滑屏
					if (null != e1 && null != e2) 
					{
						// A left fling needs horizontal travel of more than a quarter of the
						// screen width, with vertical drift under a fifth of the height either
						// way. On a 720x1280 display that is over 180 px across and less than 256
						// px up or down.
						if (e1.getX() - e2.getX() > dm.widthPixels / 4 && e1.getY()-e2.getY() < dm.heightPixels/5 && e1.getY()-e2.getY() > -dm.heightPixels/5) 
						{
							isConsumed = true;
							sendLeftGestureToTabhost();
						}
						// 向右滑屏
						else if (e2.getX() - e1.getX() > dm.widthPixels / 4 && e2.getY()-e1.getY() < dm.heightPixels/5 && e2.getY()-e1.getY() > -dm.heightPixels/5) 
						{
							// A right fling sends its broadcast but leaves isConsumed false, so
							// onFling returns false for it.
							sendRightGestureToTabhost();
						}
					} 
					else 
					{
						System.out.print("onFling e1 == null || e2 == null");
					}
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		return isConsumed;
	}
	
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
