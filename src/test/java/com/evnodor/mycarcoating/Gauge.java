package com.evnodor.mycarcoating;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evnodor.mycarcoating.service.BLE_Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test helper: a gauge played by Robolectric's Bluetooth shadows, and the screens it reaches. */
class Gauge {
    static final String MAC = "11:22:33:44:55:66";
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    static BluetoothGattCharacteristic notify;
    /** A descriptor that the notify characteristic has before its client configuration. */
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /** The sounds played, as their data sources. */
    static final List<DataSource> played = new ArrayList<>();

    /** The phone with the app's permissions granted, and the app's static state as at a first start. */
    static Application phone() {
        Application app = Launcher.phone();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        reset();
        return app;
    }

    /** Static app state back to a first start. */
    static void reset() {
        DeviceDealActivity.find_ble_count = 0;
        MainActivity.WhatSubPage = 1;
        MainActivity.Rssic = 0;
        Sub1ActionDeal.high_data = 300;
        Sub1ActionDeal.low_data = 50;
        Sub3ActionDeal.sound_switch_status = true;
        Sub3ActionDeal.vibration_status = true;
        BLE_Service.mBluetoothGatt = null;
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Destroys every screen opened, which also stops the device screen's tick thread. */
    static void closeAll() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        screens.clear();
        idle(1);
        reset();
    }

    static DataSource sound(int raw) {
        return DataSource.toDataSource("android.resource://com.evnodor.mycarcoating/" + raw);
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void found(String mac, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(1);
    }

    /** The device screen after discovery found one GSD_ gauge; its row is tapped. */
    static DeviceDealActivity tapGauge() {
        DeviceDealActivity devices = open(DeviceDealActivity.class, null);
        found(MAC, "GSD_00001");
        ListView list = devices.findViewById(R.id.scan_list_view);
        list.performItemClick(null, 0, 0);
        idle(1);
        return devices;
    }

    /** The gauge accepts the link and offers the profile chosen for it. */
    static void accept() {
        BluetoothGatt gatt = BLE_Service.mBluetoothGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(GattAttributes.CONTROL_MOVEMENT_SERVER), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (!GattAttributes.CHARACTERISTIC_WRITE.equals(GattAttributes.CHARACTERISTIC_NOTIFY)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.CHARACTERISTIC_WRITE),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(GattAttributes.deviceMac);
        idle(1);
    }

    /** A turn of the phone, handed to every open screen; true when each stays the screen it was. */
    static boolean turn() {
        RuntimeEnvironment.setQualifiers("+land");
        boolean kept = true;
        for (ActivityController<?> controller : screens) {
            android.app.Activity before = controller.get();
            controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            kept &= before == controller.get();
        }
        return kept;
    }

    /** The main screen, linked to a gauge found by a scan. */
    static MainActivity mainScreen() {
        DeviceDealActivity devices = tapGauge();
        Intent main = shadowOf(devices).getNextStartedActivity();
        MainActivity activity = open(MainActivity.class, main);
        accept();
        return activity;
    }

    /** One notification from the gauge. */
    static void notify(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        notify.setValue(frame);
        shadowOf(BLE_Service.mBluetoothGatt).getGattCallback().onCharacteristicChanged(BLE_Service.mBluetoothGatt, notify);
    }

    /** A notification, then the time the app takes to frame it and show it. */
    static void send(int... bytes) throws InterruptedException {
        notify(bytes);
        settle();
    }

    /** A whole reading frame: type, unit and the value in tenths, with its sum. */
    static void reading(int type, int unit, int tenths) throws InterruptedException {
        int sum = 0xfe + 0x81 + type + unit + (tenths >> 8) + (tenths & 0xff);
        send(0xfe, 0x81, type, unit, tenths >> 8, tenths & 0xff, sum >> 8, sum & 0xff);
    }

    /** Waits for the device screen's tick thread to find the frame, then lets the page take it. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 300 && !GattAttributes.isGetDataOk; i++) {
            Thread.sleep(10);
        }
        idle(100);
    }
}
