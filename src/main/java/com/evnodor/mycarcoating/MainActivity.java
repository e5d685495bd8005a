/*
 * Shows a screen with three tabs, each swapping one of three pre-built page layouts into a shared
 * container, plus a title bar that reports the BLE connection state. onCreate must call findViewID
 * before init and setLinster, because both use the view fields it fills. init creates the three
 * Sub*ActionDeal helpers and shows page 1. The tab handlers recolour the tabs, swap the page and
 * set up a page's helper only the first time that page is shown. A main-thread timer polls
 * GattAttributes.isConnect and Rssic, and the back key opens an exit dialog that ends the process.
 */
package com.evnodor.mycarcoating;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    
	private final String TAG = "MainActivity";
	private Runnable mTimer;
	private Handler mHandler;
	private ProgressBar main_connect_progress;
	private ImageView main_ble_status;
	public static int Rssic = 0;
	private TextView main_connect_status_title;
	private RelativeLayout main_sub_layot,sub1_layot,sub2_layot,sub3_layot;
	private ImageView device_coat,device_car,device_set;
	private TextView device_coat_text,device_car_text,device_set_text;
	private Sub1ActionDeal mSub1ActionDeal;
	private Sub2ActionDeal mSub2ActionDeal;
	private Sub3ActionDeal mSub3ActionDeal;
	/**
	 * Set to 1, 2 or 3 by the tab handlers to match the page last shown. It is public and static,
	 * so it can be read without a reference to this activity.
	 */
	public static int WhatSubPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run first, since init and setLinster use every view field it assigns.
		findViewID();
		//初始化数据
		init();
		//设置控件事件
		setLinster();
		
		//开启定时刷新连接状态和Rssi显示
		mHandler = new Handler();
		// Runs on the main thread every 100 ms and reposts itself until onDestroy removes it.
		// While disconnected it shows the spinner and message5; once connected it shows the BLE
		// icon and Rssic as text, e.g. Rssic = -60 shows "-60dB".
		mTimer = new Runnable(){
			public void run(){
			  if(GattAttributes.isConnect){
				  main_connect_progress.setVisibility(View.INVISIBLE);
				  main_ble_status.setVisibility(View.VISIBLE);
				  main_connect_status_title.setVisibility(View.VISIBLE);
				  main_connect_status_title.setText(""+Rssic+"dB");
			  }else{
				  main_connect_progress.setVisibility(View.VISIBLE);
				  main_ble_status.setVisibility(View.INVISIBLE);
				  main_connect_status_title.setVisibility(View.VISIBLE);
				  main_connect_status_title.setText(R.string.message5);
			  }
			  mHandler.postDelayed(mTimer, 100);
			}
		};	
		
		// The first run comes after 50 ms, and each run then reposts itself every 100 ms.
		mHandler.postDelayed(mTimer, 50);
		
	}
	
	public void showExitAlertDialog(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// setView with four zeros removes the dialog's default spacing around the custom layout.
		final AlertDialog exitAlertDialog=alertBuilder.create();
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_main_exit, null);
		exitAlertDialog.setView(dialogView, 0, 0, 0, 0);
		final Button bt_yes = dialogView.findViewById(R.id.main_dialog_yes);
		final Button bt_no = dialogView.findViewById(R.id.main_dialog_no);
		bt_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitAlertDialog.dismiss();
				// Sends the task to the background so the screen disappears before the activities
				// are finished and the process is killed.
				MainActivity.this.moveTaskToBack(true);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MainActivity.this.finish();
				// Finishes the other activity through its static field, so both screens close
				// together.
				DeviceDealActivity.activity.finish();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Ends the process while the main thread is still inside this handler, so
				// lifecycle callbacks queued by the two finish calls may never run. The two sleeps
				// block the main thread for 300 ms in total before this point.
				System.exit(0);
			}
		});
		bt_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitAlertDialog.dismiss();
			}
		});
		exitAlertDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not happen. All other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAlertDialog();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
		
	//设置控件事件
	private void setLinster(){
		// 切换到第一页面
		device_coat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				device_coat.setImageResource(R.drawable.device_coat_on);
				device_coat.setBackgroundColor(Color.WHITE);
				device_car.setImageResource(R.drawable.device_car_off);
				device_car.setBackgroundColor(Color.DKGRAY);
				device_set.setImageResource(R.drawable.device_set_off);
				device_set.setBackgroundColor(Color.DKGRAY);
				device_coat_text.setTextColor(Color.BLACK);
				device_car_text.setTextColor(Color.WHITE);
				device_set_text.setTextColor(Color.WHITE);
				// The three pages are reused instances, and a view can have only one parent.
				// Detaching the current page first lets any page be added again later.
				main_sub_layot.removeAllViews();
				main_sub_layot.addView(sub1_layot);
				// FindID gets the container only after the page is attached. The status check
				// keeps this setup to the first time the page is shown.
				if(!mSub1ActionDeal.GetFindIDStatus()){
					mSub1ActionDeal.FindID(main_sub_layot);
				}
				// Page 3 may have changed the limits since page 1 was last shown.
				mSub1ActionDeal.ShowStatistics();
				WhatSubPage = 1;
			}
		});
		// 切换到第二页面
		device_car.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				device_coat.setImageResource(R.drawable.device_coat_off);
				device_coat.setBackgroundColor(Color.DKGRAY);
				device_car.setImageResource(R.drawable.device_car_on);
				device_car.setBackgroundColor(Color.WHITE);
				device_set.setImageResource(R.drawable.device_set_off);
				device_set.setBackgroundColor(Color.DKGRAY);
				device_coat_text.setTextColor(Color.WHITE);
				device_car_text.setTextColor(Color.BLACK);
				device_set_text.setTextColor(Color.WHITE);
				main_sub_layot.removeAllViews();
				main_sub_layot.addView(sub2_layot);
				if(!mSub2ActionDeal.GetFindIDStatus()){
					mSub2ActionDeal.FindID(main_sub_layot);
				}
				// Unlike page 1, page 2 gets no refresh call when it is shown again.
				WhatSubPage = 2;
			}
		});
		// 切换到第三页面
		device_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				device_coat.setImageResource(R.drawable.device_coat_off);
				device_coat.setBackgroundColor(Color.DKGRAY);
				device_car.setImageResource(R.drawable.device_car_off);
				device_car.setBackgroundColor(Color.DKGRAY);
				device_set.setImageResource(R.drawable.device_set_on);
				device_set.setBackgroundColor(Color.WHITE);
				device_coat_text.setTextColor(Color.WHITE);
				device_car_text.setTextColor(Color.WHITE);
				device_set_text.setTextColor(Color.BLACK);
				main_sub_layot.removeAllViews();
				main_sub_layot.addView(sub3_layot);
				if(!mSub3ActionDeal.GetFindIDStatus()){
					mSub3ActionDeal.FindID(main_sub_layot);
				}
				WhatSubPage = 3;
			}
		});
	}
	
	//初始化数据
	private void init(){
		// Uses the same colours that the device_coat handler sets, since page 1 is the starting
		// page.
		device_coat.setBackgroundColor(Color.WHITE);
		device_car.setBackgroundColor(Color.DKGRAY);
		device_set.setBackgroundColor(Color.DKGRAY);
		device_coat_text.setTextColor(Color.BLACK);
		device_car_text.setTextColor(Color.WHITE);
		device_set_text.setTextColor(Color.WHITE);
		mSub1ActionDeal = new Sub1ActionDeal(this,getApplicationContext());
		mSub2ActionDeal = new Sub2ActionDeal(this,getApplicationContext());
		mSub3ActionDeal = new Sub3ActionDeal(this,getApplicationContext());
		// Inflated with no parent, so the pages stay unattached until a tab adds one. Each
		// instance is kept, so the state of its views survives tab switches.
		sub1_layot = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_main_sub1, null);
		sub2_layot = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_main_sub2, null);
		sub3_layot = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_main_sub3, null);
		main_sub_layot.removeAllViews();
		main_sub_layot.addView(sub1_layot);
		// Runs without the status check because this is page 1's first showing, so the page is
		// ready before any tap.
		mSub1ActionDeal.FindID(main_sub_layot);
	}
	
	//查找控件ID
	private void findViewID(){
		main_connect_progress = findViewById(R.id.main_progress_title);
		main_ble_status = findViewById(R.id.main_ble_title);
		main_connect_status_title = findViewById(R.id.main_connect_status_title);
		main_sub_layot = findViewById(R.id.main_sub_layot);
		device_coat = findViewById(R.id.device_coat);
		device_car = findViewById(R.id.device_car);
		device_set = findViewById(R.id.device_set);
		device_coat_text = findViewById(R.id.device_coat_text);
		device_car_text = findViewById(R.id.device_car_text);
		device_set_text = findViewById(R.id.device_set_text);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG,"onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG,"onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
		// Stops the self-reposting timer. Without this it would keep running every 100 ms and
		// updating this activity's views after it is destroyed.
		mHandler.removeCallbacks(mTimer);
	}
}
