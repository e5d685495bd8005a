/*
 * Robolectric tests of the settings page opened from the main screen's device_set button: editing
 * the upper and lower limits, turning the sound and vibration switches, showing the about details
 * and renaming the gauge. Every test starts on that page through setUp and ends with
 * Gauge.closeAll in tearDown. The persistence checks read the saved .bin files back through
 * FileAdmin, then call restart to prove that the values come back both on screen and in the static
 * fields of Sub1ActionDeal and Sub3ActionDeal. The modify helper drives an edit dialog as a user
 * would: open it, type, confirm.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Sub3ActionDealTest {
    /**
     * Handed to FileAdmin so the assertions can read back the files the screens saved.
     */
    private final Application app = Gauge.phone();
    private MainActivity main;

    @Before
    public void setUp() {
        settings();
    }

    @After
    public void tearDown() {
        Gauge.closeAll();
    }

    private void settings() {
        main = Gauge.mainScreen();
        main.findViewById(R.id.device_set).performClick();
    }

    /** A restart: the screens close, the static state falls back to a first start, and they open again. */
    private void restart() {
        Gauge.closeAll();
        settings();
    }

    private void modify(int button, String input) {
        main.findViewById(button).performClick();
        // The latest dialog is taken to be the one this click opened, so a button that opens none
        // would leave the helper typing into an older dialog, or failing on null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sub3_editText_modify)).setText(input);
        dialog.findViewById(R.id.sub3_dialog_yes).performClick();
    }

    private int icon(int id) {
        // Returns the drawable resource id the icon was set from, so switch states compare as
        // R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void limitsAreEditedUsedAndKept() throws Exception {
        // Five digits are typed, and the assertion below expects only the first four, 1234, to be
        // kept.
        modify(R.id.sub3_upper_modify, "12345");
        modify(R.id.sub3_lower_modify, "80");
        // An empty entry must leave the lower limit at 80, neither clearing it nor failing.
        modify(R.id.sub3_lower_modify, "");
        assertEquals("Upper limit: 1234 μm", Gauge.text(main, R.id.sub3_upper_value));
        assertEquals("Lower limit: 80 μm", Gauge.text(main, R.id.sub3_lower_value));
        // Both limits are saved together in one file, as upper;lower.
        assertEquals("1234;80", new FileAdmin(app, "upper_lower_value.bin").readFile());
        main.findViewById(R.id.device_coat).performClick();
        // The coating page shows the new lower limit without a restart.
        assertEquals("80 μm", Gauge.text(main, R.id.sub1_lower_value));

        restart();
        // Once settings open again after the restart, the saved upper limit is back in this static
        // field.
        assertEquals(1234, Sub1ActionDeal.high_data);
        assertEquals("Lower limit: 80 μm", Gauge.text(main, R.id.sub3_lower_value));
        main.findViewById(R.id.device_coat).performClick();
        // A reading checks that the kept limits are applied to a measurement, not only shown.
        Gauge.reading(0x01, 0x00, 700);
        assertEquals("1234 μm", Gauge.text(main, R.id.sub1_upper_value));
        assertEquals(R.drawable.value_bg_current_shape_lo,
                shadowOf(main.findViewById(R.id.sub1_mear_value).getBackground()).getCreatedFromResId());
    }

    @Test
    public void switchesToggleAreObeyedAndKept() throws Exception {
        main.findViewById(R.id.sub3_sound_switch_status).performClick();
        assertEquals(R.drawable.ic_settings_off, icon(R.id.sub3_sound_switch_status));
        main.findViewById(R.id.sub3_vibration_status).performClick();
        assertEquals(R.drawable.ic_settings_off, icon(R.id.sub3_vibration_status));
        // Saved together as sound;vibration.
        assertEquals("false;false", new FileAdmin(app, "switch.bin").readFile());

        restart();
        // After the restart sound stays off in the static field and vibration stays off on screen.
        assertFalse(Sub3ActionDeal.sound_switch_status);
        assertEquals(R.drawable.ic_settings_off, icon(R.id.sub3_vibration_status));
        main.findViewById(R.id.device_car).performClick();
        Gauge.reading(0x01, 0x00, 700);
        // With both switches off, a reading on the car page must play nothing and must not
        // vibrate.
        assertTrue(Gauge.played.isEmpty());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        main.findViewById(R.id.device_set).performClick();
        // Turning sound back on rewrites only its half of the file, so vibration stays false.
        main.findViewById(R.id.sub3_sound_switch_status).performClick();
        assertEquals(R.drawable.ic_settings_on, icon(R.id.sub3_sound_switch_status));
        assertEquals("true;false", new FileAdmin(app, "switch.bin").readFile());
    }

    @Test
    public void aboutShowsTheVersionAndTheConnectedGauge() {
        // These fields are filled as soon as settings open, with no click.
        assertEquals("Version: 1.4", Gauge.text(main, R.id.sub3_version_code));
        assertEquals("Gauge name: Gauge-357", Gauge.text(main, R.id.sub3_ble_name_value));
        assertEquals("Gauge MAC: " + Gauge.MAC, Gauge.text(main, R.id.sub3_ble_mac_value));
    }

    @Test
    public void renameIsShownSavedAndListedByTheScan() throws Exception {
        // The assertions expect the ';' to be dropped and the rest cut to nine characters,
        // Car012345; a ';' left in would split the name in the ';'-separated files checked below.
        modify(R.id.sub3_ble_name_modify, "Car;0123456789");
        assertEquals("Gauge name: Car012345", Gauge.text(main, R.id.sub3_ble_name_value));
        assertEquals("2;" + Gauge.MAC + ";Car012345", new FileAdmin(app, "ble_history_mac.bin").readFile());
        // Each entry is MAC;name ended by CRLF.
        assertEquals(Gauge.MAC + ";Car012345\r\n", new FileAdmin(app, "ble_name.bin").readFile());

        Gauge.closeAll();
        DeviceDealActivity devices = Gauge.open(DeviceDealActivity.class, null);
        // The scan advertises GSD_00001, yet the list must show the saved name for this MAC.
        Gauge.found(Gauge.MAC, "GSD_00001");
        ListView list = devices.findViewById(R.id.scan_list_view);
        assertEquals("Car012345", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }
}
