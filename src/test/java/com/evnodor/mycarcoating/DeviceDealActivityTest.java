/*
 * Robolectric tests for the device screen: which discovered devices are listed and under what
 * name, how the scan stops, and what the screen needs before it scans. They also cover connecting
 * either from a tapped row or from the saved previous device, and when the history file is
 * written. Gauge supplies a phone with permissions granted and its static state reset, plus fake
 * discovery broadcasts and a fake GATT connection.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodor.mycarcoating.service.BLE_Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceDealActivityTest {
    /**
     * Created once per test instance, so each test starts from a fresh phone and reset statics.
     */
    private final Application app = Gauge.phone();

    @After
    public void tearDown() {
        // Destroying every opened screen ends their timers and receivers before the next test
        // resets the statics.
        Gauge.closeAll();
    }

    /**
     * Each adapter item is a map, and the displayed name sits under the "name" key.
     */
    private static String name(ListView list, int row) {
        return ((Map<?, ?>) list.getAdapter().getItem(row)).get("name").toString();
    }

    @Test
    public void scanListsEachGaugeOnceByItsNameAndStopsAfterTenSeconds() throws Exception {
        // Two lines share the :01 address. The test expects the later one, Paint1, to be the name
        // shown.
        new FileAdmin(app, "ble_name.bin").writeFile(Context.MODE_PRIVATE,
                "AA:BB:CC:DD:EE:01;Old\r\nAA:BB:CC:DD:EE:02;Other\r\nAA:BB:CC:DD:EE:01;Paint1\r\n");
        DeviceDealActivity devices = Gauge.open(DeviceDealActivity.class, null);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.scan_progress).getVisibility());

        // The repeated address must produce a single row. Phone-123 and the bare GSD_ name must
        // produce none, leaving two rows.
        Gauge.found(Gauge.MAC, "BT-11-A");
        Gauge.found(Gauge.MAC, "BT-11-A");
        Gauge.found("AA:BB:CC:DD:EE:01", "ASIX_123");
        Gauge.found("AA:BB:CC:DD:EE:03", "Phone-123");
        Gauge.found("AA:BB:CC:DD:EE:04", "GSD_");
        ListView list = devices.findViewById(R.id.scan_list_view);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Gauge-357", name(list, 0));
        assertEquals("Paint1", name(list, 1));
        // One profile number per row, in list order: 1 for the BT device and 3 for the ASIX one.
        assertArrayEquals(new int[]{1, 3}, java.util.Arrays.copyOf(DeviceDealActivity.find_ble_type, 2));

        // Advancing the main looper by 10 s reaches the scan timeout, which hides the progress and
        // shows the scan button again.
        Gauge.idle(10000);
        assertFalse(adapter.isDiscovering());
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.scan_progress).getVisibility());
        assertEquals(View.VISIBLE, devices.findViewById(R.id.scan_button).getVisibility());
    }

    @Test
    public void scanNeedsBluetoothAndGps() {
        DeviceDealActivity scanning = Gauge.open(DeviceDealActivity.class, null);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // The back key ends the scan: every receiver is unregistered and the progress is hidden.
        scanning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(View.INVISIBLE, scanning.findViewById(R.id.scan_progress).getVisibility());
        shadowOf(adapter).setEnabled(true);

        // Each missing precondition is checked on a fresh screen and restored afterwards, except
        // GPS, which stays off for the Bluetooth case.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(Gauge.open(DeviceDealActivity.class, null).isFinishing());
        assertEquals(app.getString(R.string.message1), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Gauge.open(DeviceDealActivity.class, null);
        assertEquals(app.getString(R.string.message3), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        Gauge.open(DeviceDealActivity.class, null);
        assertEquals(app.getString(R.string.message2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowConnectsWithItsProfileAndSavesTheHistory() throws Exception {
        DeviceDealActivity earlier = Gauge.open(DeviceDealActivity.class, null);
        Gauge.found("AA:BB:CC:DD:EE:01", "BT-11-A");
        // The tap must connect the gauge found on the new screen, not the :01 device from the
        // earlier screen's scan.
        earlier.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        DeviceDealActivity devices = Gauge.tapGauge();
        Intent main = shadowOf(devices).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A GSD_ name selects the GSD service profile.
        assertEquals(GattAttributes.GSD_SERVER, GattAttributes.CONTROL_MOVEMENT_SERVER);
        assertEquals(Gauge.MAC, BLE_Service.mBluetoothGatt.getDevice().getAddress());
        // Tapping a row only starts the connection. The history file is written only after the
        // gauge accepts.
        assertTrue(new FileAdmin(app, "ble_history_mac.bin").readFile() == null);

        Gauge.accept();
        assertTrue(GattAttributes.isConnect);
        // Only the client configuration descriptor is written. The user description descriptor,
        // added first, stays null, so the app must pick the descriptor by UUID.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, Gauge.notify.getDescriptor(
                UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG)).getValue());
        assertNull(Gauge.notify.getDescriptor(Gauge.USER_DESCRIPTION).getValue());
        // The history line is the profile number, the address and the displayed name, separated by
        // semicolons.
        assertEquals("2;" + Gauge.MAC + ";Gauge-357", new FileAdmin(app, "ble_history_mac.bin").readFile());
    }

    @Test
    public void previousDeviceIsShownAndConnected() throws Exception {
        // A saved profile of 3 must lead to the ASIX service when the previous device is
        // reconnected.
        new FileAdmin(app, "ble_history_mac.bin").writeFile(Context.MODE_PRIVATE, "3;AA:BB:CC:DD:EE:01;Paint1");
        DeviceDealActivity devices = Gauge.open(DeviceDealActivity.class, null);
        assertEquals("Paint1", ((TextView) devices.findViewById(R.id.pre_name)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) devices.findViewById(R.id.pre_mac)).getText().toString());

        devices.findViewById(R.id.connect_pre_button).performClick();
        // One millisecond of looper time lets the button's connect step run.
        Gauge.idle(1);
        assertEquals(GattAttributes.ASIX_SERVER, GattAttributes.CONTROL_MOVEMENT_SERVER);
        assertEquals("AA:BB:CC:DD:EE:01", BLE_Service.mBluetoothGatt.getDevice().getAddress());
        assertEquals(MainActivity.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
        Gauge.accept();
        // Reconnecting rewrites the same line, unchanged.
        assertEquals("3;AA:BB:CC:DD:EE:01;Paint1", new FileAdmin(app, "ble_history_mac.bin").readFile());
    }

    @Test
    public void aHistoryOfAnotherLayoutHidesThePreviousDevice() throws Exception {
        // With 12 as the first field, the test expects the previous-device controls to be hidden.
        new FileAdmin(app, "ble_history_mac.bin").writeFile(Context.MODE_PRIVATE, "12;AA:BB:CC:DD:EE:01;Paint1");
        DeviceDealActivity devices = Gauge.open(DeviceDealActivity.class, null);
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.connect_pre_button).getVisibility());
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.pre_name).getVisibility());
    }
}
