/*
 * Drives MainActivity on a Robolectric phone through the Gauge helpers. It covers a gauge link
 * reaching the connected state, its heartbeat and its reconnection after a drop. It checks that
 * notification bytes are assembled into frames and shown by whichever page is on screen, that the
 * three tabs swap pages, and that the back key exits in two steps. Each test starts from Gauge's
 * device profile and ends with Gauge.closeAll, so static link state such as
 * BLE_Service.mBluetoothGatt and GattAttributes.isConnect is reset between tests.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnodor.mycarcoating.service.BLE_Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built once per test instance, so the device profile is in place before any screen opens.
     */
    private final Application app = Gauge.phone();

    @After
    public void tearDown() {
        // Later tests read the same static fields, so screens and link work left running must be
        // closed here.
        Gauge.closeAll();
    }

    @Test
    public void linkStatusRssiHeartbeatAndReconnect() throws Exception {
        // The main screen is reached as a user reaches it: a tap on a gauge in the device list,
        // then the intent that list started.
        DeviceDealActivity devices = Gauge.tapGauge();
        MainActivity main = Gauge.open(MainActivity.class, shadowOf(devices).getNextStartedActivity());
        // Before the link is accepted the screen is still connecting: the progress view shows, the
        // link icon is hidden and the status reads message5.
        Gauge.idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_progress_title).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_ble_title).getVisibility());
        assertEquals(app.getString(R.string.message5), Gauge.text(main, R.id.main_connect_status_title));

        // The RSSI is set before the connection completes, so the first value the screen reads is
        // -60, shown below as "-60dB".
        shadowOf(BLE_Service.mBluetoothGatt).setRssi(-60);
        Gauge.accept();
        long linked = System.currentTimeMillis();
        byte[] heartbeat = {0x04, (byte) 0xf0};
        // The heartbeat is written by background work, not the main looper, so this polls real
        // time for up to 600 × 10 ms = 6 s until it is the last write.
        for (int i = 0; i < 600 && !Arrays.equals(heartbeat, shadowOf(BLE_Service.mBluetoothGatt).getLatestWrittenBytes()); i++) {
            Thread.sleep(10);
        }
        Gauge.idle(100);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_progress_title).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_ble_title).getVisibility());
        assertEquals("-60dB", Gauge.text(main, R.id.main_connect_status_title));
        assertArrayEquals(heartbeat, shadowOf(BLE_Service.mBluetoothGatt).getLatestWrittenBytes());
        // The heartbeat is not sent at once: at least 1.5 s pass between the accept and its
        // arrival.
        assertTrue(System.currentTimeMillis() - linked >= 1500);

        BluetoothGatt dropped = BLE_Service.mBluetoothGatt;
        // A dropped link must clear the connected flag and restore the waiting text. It must also
        // open a new GATT object to the same address; assertNotSame shows a fresh connect rather
        // than reuse of the old object.
        shadowOf(dropped).notifyDisconnection(Gauge.MAC);
        Gauge.idle(100);
        assertFalse(GattAttributes.isConnect);
        assertEquals(app.getString(R.string.message5), Gauge.text(main, R.id.main_connect_status_title));
        assertNotSame(dropped, BLE_Service.mBluetoothGatt);
        assertEquals(Gauge.MAC, BLE_Service.mBluetoothGatt.getDevice().getAddress());
    }

    @Test
    public void framesAreBufferedFoundAndHandedToThePageOnScreen() throws Exception {
        MainActivity main = Gauge.mainScreen();
        // One frame is split over two notifications, each with a leading 0x00 outside the frame.
        // settle lets the buffer join them, and bleGetCount back at 0 shows that no bytes were
        // left over.
        Gauge.notify(0x00, 0xfe, 0x81, 0x01);
        Gauge.notify(0x00, 0x01, 0x2c, 0x01, 0xad);
        Gauge.settle();
        assertEquals("30.0", Gauge.text(main, R.id.sub1_mear_value));
        assertEquals(0, GattAttributes.bleGetCount);
        // The 0xfe 0x81 inside this frame does not restart it: the eight bytes still make one
        // reading, shown as 6515.
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0xfe, 0x81, 0x02, 0xff);
        assertEquals("6515", Gauge.text(main, R.id.sub1_mear_value));

        assertTrue(Gauge.turn());

        main.findViewById(R.id.device_car).performClick();
        // With the car page shown, the reading goes to that page's first slot instead of to the
        // coating page.
        Gauge.send(0xfe, 0x81, 0x02, 0x00, 0x01, 0x2c, 0x01, 0xae);
        assertEquals("Fe \r\n30.0μm(low)", Gauge.text(main, R.id.sub2_parameter1_value1));
        // Back on the coating page the type label still reads NFe, not the Fe of the reading just
        // taken on the car page.
        main.findViewById(R.id.device_coat).performClick();
        assertEquals("NFe", Gauge.text(main, R.id.sub1_mear_type));
    }

    @Test
    public void tabsSwitchPagesAndColours() {
        MainActivity main = Gauge.mainScreen();
        RelativeLayout pages = main.findViewById(R.id.main_sub_layot);
        ImageView coat = main.findViewById(R.id.device_coat);
        ImageView car = main.findViewById(R.id.device_car);
        ImageView set = main.findViewById(R.id.device_set);
        // The coating page, page 1, is the one shown when the screen opens.
        assertTrue(pages.getChildAt(0).findViewById(R.id.sub1_mear_value) != null);
        for (ImageView icon : new ImageView[]{coat, car, set}) {
            // Each tab icon shares a parent with its label at child index 1. The label must have
            // height and sit within the icon's vertical bounds, so it overlays the icon.
            View label = ((ViewGroup) icon.getParent()).getChildAt(1);
            assertTrue(label instanceof TextView && label.getHeight() > 0);
            assertTrue(label.getTop() >= icon.getTop() && label.getBottom() <= icon.getBottom());
        }

        car.performClick();
        // A tab replaces the page rather than stacking a new one: the container holds exactly one
        // child.
        assertEquals(1, pages.getChildCount());
        assertTrue(pages.getChildAt(0).findViewById(R.id.sub2_scroll) != null);
        assertEquals(2, MainActivity.WhatSubPage);
        // The selected tab gets a white background, black text and its _on icon, and the others
        // turn dark grey with white text and _off icons.
        assertEquals(Color.WHITE, ((ColorDrawable) car.getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) coat.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.device_car_text)).getCurrentTextColor());
        assertEquals(R.drawable.device_car_on, shadowOf(car.getDrawable()).getCreatedFromResId());

        set.performClick();
        assertTrue(pages.getChildAt(0).findViewById(R.id.sub3_version_code) != null);
        assertEquals(3, MainActivity.WhatSubPage);
        assertEquals(R.drawable.device_car_off, shadowOf(car.getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.device_car_text)).getCurrentTextColor());

        coat.performClick();
        assertEquals(1, MainActivity.WhatSubPage);
        assertTrue(pages.getChildAt(0).findViewById(R.id.sub1_mear_value) != null);
        assertEquals(Color.WHITE, ((ColorDrawable) coat.getBackground()).getColor());

        // Closing with the car page active must leave no task scheduled on the main looper. This
        // shows that the repeating work of the screen and its pages stops on close; a leftover
        // task would make the next scheduled time non-zero.
        car.performClick();
        Gauge.closeAll();
        Gauge.idle(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    @SuppressWarnings("removal")
    public void backAsksThenExitEndsTheApp() {
        DeviceDealActivity devices = Gauge.tapGauge();
        MainActivity main = Gauge.open(MainActivity.class, shadowOf(devices).getNextStartedActivity());
        // Back is delivered straight to onKeyDown rather than through the window.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.main_dialog_no).performClick();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotSame(ask, exit);
        // System.exit would end the test JVM, so this security manager turns the exit into an
        // exception that carries the status. checkPermission is left empty so every other check
        // passes, including restoring the previous manager.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.findViewById(R.id.main_dialog_yes).performClick();
            // Reached only if the yes button returned without calling exit.
            fail("the app did not end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so the throwing manager cannot outlive this test.
            System.setSecurityManager(before);
        }
        // Both the main screen and the device list, found through DeviceDealActivity.activity, are
        // finished before the exit call.
        assertTrue(main.isFinishing());
        assertTrue(devices.isFinishing());
        assertSame(devices, DeviceDealActivity.activity);
    }
}
