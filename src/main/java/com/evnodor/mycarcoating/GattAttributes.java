/*
 * Static state shared by the scan activity, the BLE service and the timer thread: message codes,
 * three UUID sets, the active set, the connected device's identity, and send and receive buffers
 * with their counters. initGlobal resets all of it to the type 1 profile. Callers therefore run it
 * before initServer and before setting deviceName and deviceMac.
 */
package com.evnodor.mycarcoating;

import android.os.Handler;

public class GattAttributes {
	/**
	 * Values of msg.what that the handler in mBleHandler switches on.
	 */
	public static final int HOLD = 1;
	public static final int CONNECTING = 2;
	public static final int CONNECTED = 3;
	
	public static Handler mBleHandler;

    /**
     * For the ASIX profile, notify and write use the same characteristic UUID.
     */
    public static String ASIX_SERVER = "000090f0-0000-1000-8000-00805f9b34fb";
    public static String ASIX_NOTIFY = "00002af1-0000-1000-8000-00805f9b34fb";
    public static String ASIX_WRITE = "00002af1-0000-1000-8000-00805f9b34fb";
    
    public static String GSD_SERVER = "00005443-0000-1000-8000-00805f9b34fb";
    public static String GSD_NOTIFY = "00005440-0000-1000-8000-00805f9b34fb";
    public static String GSD_WRITE = "00005441-0000-1000-8000-00805f9b34fb";
    
    public static String BT_11_SERVER = "0000FFE0-0000-1000-8000-00805f9b34fb";
    public static String BT_11_NOTIFY = "0000FFE2-0000-1000-8000-00805f9b34fb";
    public static String BT_11_WRITE = "0000FFE1-0000-1000-8000-00805f9b34fb";
    
    /**
     * Active profile, empty until initGlobal or initServer copies one of the three sets in. The
     * 0x2902 UUID is the standard Client Characteristic Configuration descriptor.
     */
    public static String CONTROL_MOVEMENT_SERVER = "";
  	public static String CHARACTERISTIC_NOTIFY = "";
  	public static String CHARACTERISTIC_WRITE = "";
  	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
	public static boolean isConnect = false;
	public static String deviceName = null;
	public static String deviceMac = null;
	/**
	 * The profile's type, 1 to 3 as in initServer; the CONNECTED message and the rename save it as history.
	 */
	public static int deviceType = 1;
	
	/**
	 * volatile covers only the array references, not their elements. initGlobal clears both arrays
	 * in one loop over bleSendData.length, which needs the two lengths to stay equal.
	 */
	public static volatile byte[] bleSendData = new byte[200];
	public static volatile int[] bleGetData = new int[200];
	public static volatile int bleGetCount = 0;
	public static volatile int bleGetTimeout = 0;
	public static volatile boolean isGetDataOk = false;
	
	public static void initGlobal()
	{
		for(int i=0; i<bleSendData.length; i++)
		{
			bleSendData[i] = 0x00;
			bleGetData[i] = 0x00;
		}
		bleGetTimeout = 0;
		bleGetCount = 0;
		isGetDataOk = false;
		
		deviceName = null;
		deviceMac = null;
		isConnect = false;
		
		CONTROL_MOVEMENT_SERVER = BT_11_SERVER;
		CHARACTERISTIC_NOTIFY = BT_11_NOTIFY;
		CHARACTERISTIC_WRITE = BT_11_WRITE;
		deviceType = 1;
	}
	
	public static void initServer(int type)
	{
		// A type outside 1 to 3 leaves both deviceType and the active UUIDs as they were; for
		// example, 0 right after initGlobal keeps type 1.
		if(type >= 1 && type <= 3) deviceType = type;
		if(type == 1)
		{
			CONTROL_MOVEMENT_SERVER = BT_11_SERVER;
			CHARACTERISTIC_NOTIFY = BT_11_NOTIFY;
			CHARACTERISTIC_WRITE = BT_11_WRITE;
		}
		if(type == 2)
		{
			CONTROL_MOVEMENT_SERVER = GSD_SERVER;
			CHARACTERISTIC_NOTIFY = GSD_NOTIFY;
			CHARACTERISTIC_WRITE = GSD_WRITE;
		}
		if(type == 3)
		{
			CONTROL_MOVEMENT_SERVER = ASIX_SERVER;
			CHARACTERISTIC_NOTIFY = ASIX_NOTIFY;
			CHARACTERISTIC_WRITE = ASIX_WRITE;
		}
	}
}
