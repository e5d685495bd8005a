/*
 * Lists nearby Bluetooth devices found by discovery, keeps only names with one of three known
 * prefixes, and opens MainActivity once a device, or the last-used one, is picked. Picking resets
 * the shared GattAttributes state, selects the matching profile, and sends CONNECTING to the
 * handler that initBle installs in GattAttributes.mBleHandler. That handler calls
 * BLE_Service.connect, and on the first CONNECTED it writes "type;mac;name" to the history file
 * that initFindID parses on the next launch. A background thread ticks every 10 ms to read RSSI
 * and send a heartbeat while connected. The same thread closes off received data after a quiet
 * period. Scans start from onCreate or the scan button, and stop after SCAN_PERIOD, on item click,
 * on back, or in onDestroy.
 */
package com.evnodor.mycarcoating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evnodor.mycarcoating.service.BLE_Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceDealActivity extends Activity {

	private final String TAG = "DeviceDealActivity";
	
    /**
     * Milliseconds that a started scan may run before mScanTimer stops it, here 10 s.
     */
    private final static long SCAN_PERIOD = 10000;

    private BLE_Service mBLE_Service = null;

    private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	
	/**
	 * Started in onCreate through initTimer and interrupted in onDestroy, which ends its loop.
	 */
	private TimerAdmin mTimerAdmin = null;
	private int mTimerCount;
	private int mTimerTiming;
	private TextView pre_name;
	private TextView pre_mac;
	private Button connect_pre_button;
	private Button scan_button;
	private ProgressBar scan_progress;
	
	private ListView scan_list_view;
	
	private Handler mScanHandler;
	public static Activity activity;

	
	private Runnable mScanTimer;
	
    private boolean mScanning = false;
    
    /**
     * Backing list for scan_adapter_list; each row maps "name" to the display name and "mac" to
     * the address, and rows are only added on the UI thread.
     */
    private ArrayList<HashMap<String, String>> scan_device_list = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter scan_adapter_list;

    String bt_name;

    /**
     * Keys of each row map, bound in order to the two view ids in id_array by the SimpleAdapter.
     */
    private String [] name_array = new String[]{"name","mac"};
    
    private int [] id_array = new int[]{R.id.scan_name, R.id.scan_mac};
    
    /**
     * One type per list row, in the same order as scan_device_list. Both are appended in the same
     * UI-thread runnable, so a row index reads both; onCreate restarts the count with the empty list.
     */
    public static int []find_ble_type = new int[10000];
    public static int find_ble_count = 0;
    

    
    private Dialog mDialog;
    
    private BluetoothManager bluetoothManager;
    
    /**
     * Text of ble_name.bin read in initBle and searched by scan_user_ble_name for a name per MAC;
     * stays null if the read throws.
     */
    private String user_custom_ble_name = null;
    
    /**
     * Parsed from the history file in initFindID; a null last_time_name means there is no usable
     * history, and the connect button then does nothing.
     */
    private String last_time_type;
    private String last_time_mac;
    private String last_time_name;
    
    private FileAdmin fileHistoryAdmin;
    
    private FileAdmin fileBleNameAdmin;
    
    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        activity = this;
        find_ble_count = 0;
		// Both file admins must exist before initBle and initFindID, which read from them.
		fileHistoryAdmin = new FileAdmin(getApplicationContext(),"ble_history_mac.bin");
		fileBleNameAdmin = new FileAdmin(getApplicationContext(),"ble_name.bin");
		GattAttributes.initGlobal();
	    initBle();
	    initFindID();
        initDialog();
        initTimer();
		//开启蓝牙扫描定时器
        // initBle finishes the screen when the phone has no BLE; then no scan is started.
        if(!mScanning && !isFinishing()) scanLeDevice(true); 
        
	}
	
	/**
	 * Ends the activity when the phone lacks BLE or has no adapter; otherwise it creates the
	 * service, loads the custom names and installs the message handler, which is bound to the UI
	 * thread's looper because onCreate runs there.
	 */
	private void initBle(){
	    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        Toast.makeText(this, R.string.message1, Toast.LENGTH_LONG).show();
	        finish();
	        return;
	    }
	    bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	    mBluetoothAdapter = bluetoothManager.getAdapter();
	    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
	    if (mBluetoothAdapter == null) {
	        Toast.makeText(this, R.string.message1, Toast.LENGTH_SHORT).show();
	        finish();
	        return;
	    }
	    mBLE_Service = new BLE_Service(getApplicationContext());
	    try {
	    	user_custom_ble_name = fileBleNameAdmin.readFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    GattAttributes.mBleHandler = new Handler()
	    {
	    	public void handleMessage(Message msg) 
	    	{
				switch(msg.what)            
				{                
				// HOLD is only logged.
				case GattAttributes.HOLD:
					Log.i(TAG,"hold!");
					if(GattAttributes.isConnect)
					{
						
					}					
					break;			
				case GattAttributes.CONNECTING:
					Log.i(TAG,"connecting!");
					GattAttributes.isConnect = false;
					// deviceMac has been set by the click handler that sent this message.
					if(mBLE_Service != null) mBLE_Service.connect(GattAttributes.deviceMac);
					break;					
				case GattAttributes.CONNECTED:
					Log.i(TAG,"connected!");
					// Only the first CONNECTED after a CONNECTING writes history; CONNECTING clears
					// isConnect so the next connect writes again.
					if(!GattAttributes.isConnect)
					{
						GattAttributes.isConnect = true;
						try {
							// For example "2;AA:BB:CC:DD:EE:FF;GSD_0001": type digit, ';', the
							// 17-character MAC, ';', then the name, the layout that initFindID
							// reads back.
							fileHistoryAdmin.writeFile(Context.MODE_PRIVATE, GattAttributes.deviceType + ";" + GattAttributes.deviceMac + ";" + GattAttributes.deviceName);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;
          		default:
					break;
				}
				super.handleMessage(msg);	
	    	}	    		 
	    }; 
	}
	
	private void initTimer(){
        mTimerAdmin = new TimerAdmin();
        mTimerAdmin.start();
	}
	
	private void initFindID(){
	    scan_progress = findViewById(R.id.scan_progress);
	    scan_button = findViewById(R.id.scan_button);
	    scan_button.setOnClickListener(new OnClickListener()  {
			@Override
			public void onClick(View arg0) {
				if(!mScanning) scanLeDevice(true);
			}
		});
	    scan_progress.setVisibility(View.INVISIBLE);
	    scan_button.setVisibility(View.VISIBLE);
	    
	    pre_name = findViewById(R.id.pre_name);
	    pre_mac = findViewById(R.id.pre_mac);
	    
	    connect_pre_button = findViewById(R.id.connect_pre_button);
	    connect_pre_button.setOnClickListener(new OnClickListener()  {
			@Override
			public void onClick(View arg0) {
				// Reconnecting needs Bluetooth turned on.
				if(!mBluetoothAdapter.isEnabled())
				{
			        Toast.makeText(DeviceDealActivity.this, R.string.message2, Toast.LENGTH_SHORT).show();
			        return;
				}	
				
				if(last_time_name != null)
				{
			        if (mScanning) {
			            scanLeDevice(false);
			        }
			        
			        // Drops any earlier connection before CONNECTING opens a new one.
			        if(mBLE_Service != null) mBLE_Service.close();
	                   
				    // initGlobal clears the name and MAC and resets the profile to type 1, so it
				    // must come before initServer and the assignments below, or they would be
				    // wiped.
				    GattAttributes.initGlobal();
				    
				    // last_time_type is the single history character or the default "1"; for
				    // example "2" selects the GSD profile.
				    GattAttributes.initServer(Integer.valueOf(last_time_type));
				    GattAttributes.deviceName = last_time_name;
				    GattAttributes.deviceMac = last_time_mac;
				    
				    // The message is queued to the UI-thread handler, so connect runs after this
				    // click returns and MainActivity has been started.
				    GattAttributes.mBleHandler.sendEmptyMessage(GattAttributes.CONNECTING);
				    
				    Intent intent = new Intent(DeviceDealActivity.this, MainActivity.class);
				    startActivity(intent);
				    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
			}
		});
	    
	    try {
			String str = fileHistoryAdmin.readFile();
			// No history: the type defaults to "1" and the name stays null, so the connect button
			// does nothing.
			if(str == null)
			{
				last_time_type = "1";
				last_time_mac = "00:00:00:00:00:00";
				last_time_name = null;
				pre_name.setText("");
		        pre_mac.setText("");
			}
			else
			{
				// Accepts only the "type;mac;name" layout. For "2;AA:BB:CC:DD:EE:FF;Car" it gives
				// type "2", the MAC from characters 2 to 18 and the name "Car" from index 20. Any
				// other text hides the previous-device controls.
				if(str.substring(1, 2).equals(";"))
				{
					last_time_type = str.substring(0, 1);
					last_time_mac = str.substring(2, 19);
					last_time_name = str.substring(20,str.length());
					pre_name.setText(last_time_name);
			        pre_mac.setText(last_time_mac);
				}
				else
				{
					connect_pre_button.setVisibility(View.INVISIBLE);
					pre_name.setVisibility(View.INVISIBLE);
					pre_mac.setVisibility(View.INVISIBLE);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	    
	    scan_list_view = findViewById(R.id.scan_list_view);
	    scan_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

	            // Same steps as the reconnect button, but the type comes from find_ble_type and
	            // the name and MAC from scan_device_list at the clicked row.
	            if(mScanning){scanLeDevice(false);}	            
	            if(mBLE_Service != null) mBLE_Service.close();
	            
	            GattAttributes.initGlobal();
	    	    
	    	    GattAttributes.initServer(find_ble_type[position]);
	    	    GattAttributes.deviceName = scan_device_list.get(position).get("name");
	    	    GattAttributes.deviceMac = scan_device_list.get(position).get("mac");
	    	    
	    	    GattAttributes.mBleHandler.sendEmptyMessage(GattAttributes.CONNECTING);
	    	    
	    	    Intent intent = new Intent(DeviceDealActivity.this, MainActivity.class);
			    startActivity(intent);
			    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	        }
	    });
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops a running scan first so the receiver is unregistered before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mScanning) {
                scanLeDevice(false);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Starting a scan needs Bluetooth on and the GPS provider on. enable=false stops a running scan
	 * even when either is off. The receiver is unregistered only while mScanning is set, because
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private void scanLeDevice(final boolean enable) {
	    if(enable && !mBluetoothAdapter.isEnabled())
	    {
	        Toast.makeText(this, R.string.message2, Toast.LENGTH_SHORT).show();
	        return;
	    }
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(enable && !gps) 
		{
	        Toast.makeText(getApplication(), R.string.message3, Toast.LENGTH_SHORT).show();
	        mScanHandler = new Handler();
	        return;
		}
		// The scanner is fetched again if it was null, for example when Bluetooth was off during
		// initBle.
		if(mBluetoothLeScanner == null)
		{
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}	
		if (enable) {
	        // A second start is ignored so that only one timer is pending and the receiver is
	        // registered only once.
	        if(mScanning)
	        	return;

        	mScanHandler = new Handler();
	            
            // Stops the scan after SCAN_PERIOD only if it is still running, with the same steps as
            // the stop branch below.
            mScanTimer = new Runnable(){
                public void run() {
                	if (mScanning) {
            	        mScanning = false;       	        	
            	        mBluetoothAdapter.cancelDiscovery();
            	        unregisterReceiver(receiver);
            	        scan_progress.setVisibility(View.INVISIBLE);
            	        scan_button.setVisibility(View.VISIBLE);
                	}
                }
            };

            mScanHandler.postDelayed(mScanTimer, SCAN_PERIOD);		
            mScanning = true;
            mBluetoothAdapter.startDiscovery();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); 
            //注册广播  
            registerReceiver(receiver, filter);
	        scan_progress.setVisibility(View.VISIBLE);
	        scan_button.setVisibility(View.INVISIBLE);
	    } else {
	    	// The pending timer is removed before the mScanning check, so it is dropped even when
	    	// no scan is running.
	    	mScanHandler.removeCallbacks(mScanTimer);
        	if (!mScanning) return;
	        mScanning = false;       	        	
	        mBluetoothAdapter.cancelDiscovery();
	        unregisterReceiver(receiver);
	        scan_progress.setVisibility(View.INVISIBLE);
	        scan_button.setVisibility(View.VISIBLE);
	    }
	}

	
	/**
	 * Profile type of the device being handled: 1 to 3 after a prefix match, 0 when none matches.
	 */
	int type = 0;
	/**
	 * For each ACTION_FOUND it skips MACs already listed, names or addresses of six characters or
	 * fewer, and names without a "BT-11", "GSD_" or "ASIX_" prefix (types 1, 2, 3). The length
	 * check keeps substring(0, 5) in range.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {  
	            String action = intent.getAction();
	              //获得已经搜索到的蓝牙设备  
	         if (BluetoothDevice.ACTION_FOUND.equals(action)) {  
	             final BluetoothDevice device = intent.getParcelableExtra(
	            		 BluetoothDevice.EXTRA_DEVICE);  
	             // Compares only with rows the UI thread has already added.
	             for(int i=0; i<scan_device_list.size(); i++)
	             {
	            	if(scan_device_list.get(i).get("mac").equals(device.getAddress()))
	            		return;
	             }
	             
	             if(device.getName() == null || device.getAddress() == null)
	            	 return;
	        	        	
	             if(device.getName().length() <= 6 || device.getAddress().length() <= 6)
	        	 	return;
	        	 
	        	 type = 0;
	
	        	 if("BT-11".equals(device.getName().substring(0, 5)))
	    		 {
	        		 type = 1;
	    		 }
	        	 if("GSD_".equals(device.getName().substring(0, 4)))
	    		 {
	        		 type = 2;
	    		 }
	        	 if("ASIX_".equals(device.getName().substring(0, 5)))
	    		 {
	        		 type = 3;
	    		 }
	        	 if(type == 0)
	        		 return;

	        	 try {
					bt_name = scan_user_ble_name(device.getAddress(),user_custom_ble_name);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	 // Display suffix is the sum of the six MAC bytes. For example AA:BB:CC:DD:EE:FF
	        	 // gives 170+187+204+221+238+255 = 1275, so the label is the scan_ble_name string
	        	 // plus "-1275"; the range is 0 to 1530.
	        	 String bt_mac = device.getAddress().replace(":", "");
	        	 int sum = 0;  
	        	 for (int i = 0; i < bt_mac.length() - 1; i += 2) {  
	        		  
                     sum = sum + Integer.valueOf(bt_mac.substring(i, i + 2), 16);  
                 }   

	        	 // The generated label is used when no custom name was found, or when the lookup
	        	 // returned null or "".
	        	 if(bt_name == null || bt_name.length() == 0)
	        	 	bt_name = getApplication().getResources().getString(R.string.scan_ble_name) + "-" + sum; 

	        	 
	    		 Log.i("scanCallback:", "name:" + device.getName() + "  mac:" + device.getAddress());   
	    		 
	    		 // The list and adapter are changed on the UI thread; the adapter is created with
	    		 // the first device and attached to the ListView.
	    		 runOnUiThread(new Runnable() {
	    			 public void run() {      				
	    				HashMap<String, String> item_data = new HashMap<String, String>();
	    				item_data.put("name", bt_name);
	    		        item_data.put("mac", device.getAddress());		        
        		        if(scan_adapter_list == null)
        		        {
        		        	scan_adapter_list = new SimpleAdapter(DeviceDealActivity.this, scan_device_list, R.layout.activity_scan_listview, name_array, id_array);
        		           	scan_list_view.setAdapter(scan_adapter_list);
        		        }
        		        scan_device_list.add(item_data);
        		        scan_adapter_list.notifyDataSetChanged();
        		        
        		        find_ble_type[find_ble_count] = type;
        		        find_ble_count++;
        		        	
	    			 }
	    		 });
	             
	        }  
	     }  
	};
	
	/**
	 * Looks up the custom name for mac in lines "MAC;name\r\n". At each ';' it compares the 17
	 * characters before it with mac, then takes the text up to the next "\r\n". For
	 * "AA:BB:CC:DD:EE:FF;Car\r\n" it returns "Car". A later matching line overrides an earlier
	 * one, and the method returns "" on null, empty text or no match.
	 */
	private String scan_user_ble_name(String mac,String txt) throws IOException
	{
		String data = "";
		String sub_str1 = ";";
		String sub_str2 = "\r\n";
		int num = 0;
		int line = 0;
		int del_str = 0;
		
		if(txt == null)
			return data;
		if(txt.length() <= 0)
			return data;
		
		int txt_len = txt.length();
		for(int i = 0; i < (txt_len - 1); i++)
		{
			if(sub_str1.endsWith(txt.substring(i,i+1)))
			{
				int mac_end = i;
				if(mac.endsWith(txt.substring(mac_end-17,mac_end)))  // is mac ?
				{
					for(int j = i; j < (txt_len - 1); j++)
					{
						if(sub_str2.endsWith(txt.substring(j,j+2)))
						{
							// 继续从下一行开始查找
							i = j + 2;
							if((j-mac_end-1) <= 10)
							{
								data = txt.substring(mac_end+1,j);

								if(line < 10)
									del_str = (j+2);
								line++;
								break;
							}
							else
							{
								// A stored name longer than 10 characters empties ble_name.bin and
								// returns null, so the caller uses the generated label.
								fileBleNameAdmin.writeFile(Context.MODE_PRIVATE, "");
								return null;
							}
						}
					}
				}
				num++;
			}	
		}
		// With 200 or more ';' seen, the file is rewritten from del_str. That is the end of the
		// latest matched line among the first ten matches, or the whole text if none matched.
		if(num >= 200)
		{
			fileBleNameAdmin.writeFile(Context.MODE_PRIVATE, txt.substring(del_str));
		}
		return data;
	}
	
	/**
	 * Builds a titleless, non-cancelable dialog whose back key closes the BLE service, clears
	 * isConnect and dismisses it. onKey returns false, so the key event is not consumed.
	 */
	private void initDialog()
	{
		mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_scanning_bg);
        
        mDialog.setCancelable(false); 			
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new OnKeyListener() {        
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                if(arg1 == KeyEvent.KEYCODE_BACK){
            		if(mBLE_Service != null)
            		{
            			mBLE_Service.close();
            			GattAttributes.isConnect = false;
            		}
            		if (mDialog != null && mDialog.isShowing()) {
                		mDialog.dismiss();
                	}

                }
				return false;
            }
        });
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
        if (!mTimerAdmin.isInterrupted())
        	mTimerAdmin.interrupt();
        
        // Unregisters the receiver through the stop branch before the activity is gone.
        if(mScanning)
        {
        	scanLeDevice(false);
        }
        if(mBLE_Service != null) mBLE_Service.close();
    }
	
	/**
	 * Runs on a 10 ms tick. While connected it reads RSSI every 100 ticks (about 1 s) and writes
	 * the heartbeat every 200 ticks. On disconnect only the RSSI counter restarts; the heartbeat
	 * count keeps its value.
	 */
	private class TimerAdmin extends Thread {
		public void run() {
			int readRssi_count = 0;
			int HeartbeatCount = 0;
			int get_timeout_limit = 0;
			
			byte[] heartbeat = new byte[2];
			heartbeat[0] = 4;
			heartbeat[1] = -16;
			 
			while (!isInterrupted()) {
				try {
					Thread.sleep(10);

				if(GattAttributes.isConnect)
				{
					if(++readRssi_count == 100){  
						readRssi_count = 0;
						mBLE_Service.readRssi();  
						System.out.println("readRssi ------------------->读信号！");						
					}

  
					if(++HeartbeatCount == 200){	//发送时间间隔约2S			
						HeartbeatCount = 0;
						mBLE_Service.write(heartbeat);	
						System.out.println("write(heartbeat) ------------------->发送一次心跳包！");
					}
				}
				else
				{
					readRssi_count = 0;
				}
				
					// The quiet period is 15 ticks (about 150 ms) once more than 2 values have
					// been received, otherwise 30 ticks.
					if(GattAttributes.bleGetCount > 2)
						get_timeout_limit = 15;
					else
						get_timeout_limit = 30;
					
					// bleGetTimeout stops counting at the limit, so the search below runs once
					// each time it reaches the limit and not again until it is lowered below the
					// limit.
					if(GattAttributes.bleGetTimeout < get_timeout_limit)
					{
						GattAttributes.bleGetTimeout++;
						if(GattAttributes.bleGetTimeout == get_timeout_limit)
						{
							// Finds the first 0xfe, 0x81 pair starting before index bleGetCount-2
							// and shifts the data left so the pair begins at index 0. For example,
							// with count 6, [0, 0xfe, 0x81, a, b, c] becomes [0xfe, 0x81, a, b, c,
							// c]; bleGetCount is left unchanged.
							for(int i=0; i < (GattAttributes.bleGetCount - 2); i++)
							{
								if((GattAttributes.bleGetData[i] == 0xfe) && (GattAttributes.bleGetData[i+1] == 0x81))
								{
									for(int j=0; (j+i) < GattAttributes.bleGetCount; j++)
									{
										GattAttributes.bleGetData[j] = GattAttributes.bleGetData[i+j];
									}
									GattAttributes.isGetDataOk = true;
									break;
								}
							}
						}
					}
				} catch (InterruptedException e) {
					// The interrupt from onDestroy ends the thread; the exception clears the flag.
					break;
				}
			}
			Log.i(TAG,"mTimerAdmin定时线程退出!");
		}
	}
	
	
}
