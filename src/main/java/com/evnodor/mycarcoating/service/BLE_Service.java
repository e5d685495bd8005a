/*
 * Wraps one Android GATT connection to a device given by MAC address and feeds it into state
 * shared through GattAttributes. connect opens the link, and the callback chain takes over from
 * there: on connection it discovers services, picks the write and notify characteristics, turns on
 * notifications, and posts CONNECTED to GattAttributes.mBleHandler. After that, each incoming
 * notification is appended to the shared bleGetData buffer. write only works after that discovery
 * step has filled in the write characteristic. The GATT handle is static, so every instance shares
 * one connection.
 */
package com.evnodor.mycarcoating.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evnodor.mycarcoating.GattAttributes;
import com.evnodor.mycarcoating.MainActivity;

import java.util.List;
import java.util.UUID;

public class BLE_Service {

	private final String TAG = "BLE_Service";
	// 蓝牙

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private Context context;
	
	/**
	 * Shared by all instances; connect and close act on whatever handle is stored here.
	 */
	public static BluetoothGatt mBluetoothGatt;// 通讯接口
	private BluetoothGattService mBluetoothGattService;
	private BluetoothGattCharacteristic wirteCharacteristic, notifyCharacteristic,readCharacteristic;
	private BluetoothDevice mBluetoothDevice;
	
	
	// 构造函数
	public BLE_Service(Context c) {
		// The adapter is taken once here, so Bluetooth must be available on the device when this
		// class is constructed.
		context = c;
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * Always returns true, because the outcome arrives later through mGattCallback. An invalid MAC
	 * string makes getRemoteDevice throw IllegalArgumentException before any connection starts.
	 */
	public boolean connect(String mac) {
		
		// Any earlier connection is torn down first, so two GATT clients never run side by side.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		
		try {
			// Blocks the calling thread for 200 ms between closing the old connection and opening
			// the new one.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
		// With autoConnect false, this is a direct, one-time connection attempt rather than a
		// background wait for the device.
		mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
		Log.i(TAG, "mBluetoothDevice.connectGatt!");	
		return true;
	}
	
	public boolean close()
	{
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		
		return true;
	}
	
	// 发送数据
	public boolean write(byte[] bytes) {

		if (mBluetoothGatt == null) {
			return false;
		}

		if (wirteCharacteristic == null) {
			return false;
		}

		wirteCharacteristic.setValue(bytes);
		
		// False when the write was not started, e.g. while another GATT operation is pending.
		// Whether a started write went through is reported only in onCharacteristicWrite.
		return mBluetoothGatt.writeCharacteristic(wirteCharacteristic);
	}

	/**
	 * The value itself arrives later in onReadRemoteRssi. False means there is no handle or the
	 * read did not start.
	 */
	public boolean readRssi() {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.readRemoteRssi();
		} else {
			return false;
		}
	}
	
	// 回调函数
	BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// 连接改变
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			if (newState == BluetoothProfile.STATE_CONNECTED) {

				System.out.println("---------------------------->已经连接");
				
				// Discovery runs on the shared static handle, and its result comes back in
				// onServicesDiscovered.
				mBluetoothGatt.discoverServices();

				System.out.println("---------------------------->查找服务");

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				System.out.println("---------------------------->连接断开");

				// A lost link is reported to the handler as CONNECTING. No CONNECTED message
				// follows until services are found again.
				GattAttributes.mBleHandler.sendEmptyMessage(GattAttributes.CONNECTING);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {

				System.out.println("---------------------------->正在连接");
			}

		}

		// 服务发现
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				
				System.out.println("---------------------------->发现服务");
				
				mBluetoothGattService = gatt.getService(UUID.fromString(GattAttributes.CONTROL_MOVEMENT_SERVER));
				// A device without the profile's service gets no CONNECTED message either.
				if (mBluetoothGattService == null) return;

				wirteCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_WRITE));

				notifyCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_NOTIFY));

				// This only enables local delivery of notifications; the device itself starts
				// sending once the descriptor write below succeeds.
				boolean isEnableNotification = gatt.setCharacteristicNotification(notifyCharacteristic, true);
				
				try {
					// Sleeps on the binder callback thread for 200 ms before the descriptor write.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (isEnableNotification) {
					List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
					// Only the client configuration descriptor is written, as a second write is
					// refused while the first is pending. Notify is chosen over indicate when both
					// are supported.
					for (BluetoothGattDescriptor dp : descriptors) {
						if (dp != null && dp.getUuid().equals(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG))) {
							if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							} else if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
								dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							}
							isEnableNotification = gatt.writeDescriptor(dp);
							Log.i(TAG, "notification : " + isEnableNotification);
						}
					}
				}
				
				// Posted whether or not the descriptor write was accepted, so CONNECTED does not
				// prove notifications are active.
				GattAttributes.mBleHandler.sendEmptyMessage(GattAttributes.CONNECTED);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			System.out.println("onCharacteristicWrite ------------------->写监听");
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			System.out.println("onCharacteristicWrite ------------------->读监听");

		}

		// 数据发送
		// status等于BluetoothGatt.GATT_SUCCESS，说明数据发送成功
		// 否则数据发送失败
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				System.out.println("onCharacteristicWrite ------------------->发送成功");

			} else {

				System.out.println("onCharacteristicWrite ------------------->发送失败");

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			System.out.println("onCharacteristicWrite ------------------->接收数据");

		}

		// 数据接收
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			//接收数据
			byte[] get_data = characteristic.getValue();
			if (get_data == null) {
				return;
			}
			
			int get_count = get_data.length;
			// room is the free space left in the shared buffer. For a 100-slot buffer holding 95
			// bytes, an 8-byte packet stores only 5 and drops the other 3. A negative room is
			// clamped to 0, so nothing is written.
			int room = GattAttributes.bleGetData.length - GattAttributes.bleGetCount;
			if (get_count > room) {
				get_count = Math.max(room, 0);
			}
			
			for (int i = 0; i < get_count; i++) {
					// Java bytes are signed, so each one is stored as its unsigned value: -16
					// (0xF0) becomes 256 - 16 = 240.
					if (get_data[i] < 0) {
						GattAttributes.bleGetData[GattAttributes.bleGetCount + i] = 256 + get_data[i];
					} else {
						GattAttributes.bleGetData[GattAttributes.bleGetCount + i] = get_data[i];
					}
					
					Log.i(TAG, (GattAttributes.bleGetCount + i) + " byte:" + GattAttributes.bleGetData[GattAttributes.bleGetCount + i]);
				}
			
			GattAttributes.bleGetCount += get_count;
			// Zeroed on every notification, even one whose bytes were all dropped for lack of
			// room.
			GattAttributes.bleGetTimeout = 0;

		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);

			System.out.println("onCharacteristicWrite ------------------->属性变化");
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			// The result is written to a static field with no check of status.
			MainActivity.Rssic = rssi;
		}
	};
}
