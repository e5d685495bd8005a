/*
 * Exercises the car page, page 2: a car-details dialog whose values survive a restart, and
 * readings that fill five slots of a part before moving to the next part. It also covers clearing
 * one part or all parts, and sharing the report as text, Excel or a JPEG large enough for the
 * whole table. setUp opens the main screen and taps the car tab, so each test starts on this page.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Sub2ActionDealTest {
    private final Application app = Gauge.phone();
    private MainActivity main;

    @Before
    public void setUp() {
        main = Gauge.mainScreen();
        main.findViewById(R.id.device_car).performClick();
    }

    @After
    public void tearDown() {
        Gauge.closeAll();
    }

    private String slot(int part, int value) {
        // Slot ids follow sub2_parameterN_valueM and are looked up by name. A hidden slot reads
        // "-", so empty and cleared slots compare as "-".
        int id = main.getResources().getIdentifier("sub2_parameter" + part + "_value" + value, "id", main.getPackageName());
        View cell = main.findViewById(id);
        return cell.getVisibility() == View.VISIBLE ? Gauge.text(main, id) : "-";
    }

    private int background(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void carDetailsAreEditedSavedAndBackAfterARestart() {
        main.findViewById(R.id.sub2_car_txt_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.sub2_model_name_value, R.id.sub2_license_plate_value, R.id.sub2_km_value_value,
                R.id.sub2_car_color_value, R.id.sub2_frame_no_value, R.id.sub2_surveyor_value, R.id.sub2_company_value};
        // The seven fields get f0 to f6, so after yes the page shows, for example, the frame
        // number as f4.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText("f" + i);
        }
        dialog.findViewById(R.id.sub2_dialog_yes).performClick();
        assertEquals("f4", Gauge.text(main, R.id.sub2_frame_number_value));

        main.findViewById(R.id.sub2_car_all_layout).performClick();
        // The clear title empties only the dialog's fields; the page keeps f6 because nothing was
        // saved, and no discards the change.
        dialog.findViewById(R.id.sub2_dialog_car_clear_title).performClick();
        assertEquals("", ((EditText) dialog.findViewById(R.id.sub2_company_value)).getText().toString());
        assertEquals("f6", Gauge.text(main, R.id.sub2_company_value));
        dialog.findViewById(R.id.sub2_dialog_no).performClick();

        // Reopening the screen shows the saved details, so they are kept beyond the activity.
        Gauge.closeAll();
        main = Gauge.mainScreen();
        main.findViewById(R.id.device_car).performClick();
        assertEquals("f0", Gauge.text(main, R.id.sub2_model_name_value));
        assertEquals("f6", Gauge.text(main, R.id.sub2_company_value));
    }

    @Test
    public void readingsFillFiveSlotsAPartThenTheNextPart() throws Exception {
        for (int i = 1; i <= 6; i++) {
            // Raw values 1000 to 6000 show as 100 to 600 μm: the first five fill part 1 and the
            // sixth starts part 2.
            Gauge.reading(0x02, 0x00, 1000 * i);
        }
        assertEquals("Fe \r\n100μm", slot(1, 1));
        assertEquals("Fe \r\n500μm(high)", slot(1, 5));
        assertEquals("Fe \r\n600μm(high)", slot(2, 1));
        // Earlier slots get the plain shape, or its hi form for high values, while the slot
        // holding the newest reading gets the current shape.
        assertEquals(R.drawable.value_bg_shape, background(R.id.sub2_parameter1_value1));
        assertEquals(R.drawable.value_bg_shape_hi, background(R.id.sub2_parameter1_value5));
        assertEquals(R.drawable.value_bg_current_shape_hi, background(R.id.sub2_parameter2_value1));
        // The first reading plays warning2 and the sixth plays high_data.
        assertEquals(Gauge.sound(R.raw.warning2), Gauge.played.get(0));
        assertEquals(Gauge.sound(R.raw.high_data), Gauge.played.get(5));
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // Clearing another part leaves the filling of part 2 where it was.
        main.findViewById(R.id.sub2_parameter5_bt).performClick();
        // The fill position is still part 2, slot 2, so 300 lands there as a low 30.0.
        Gauge.reading(0x01, 0x00, 300);
        assertEquals("NFe \r\n30.0μm(low)", slot(2, 2));
        assertEquals(R.drawable.value_bg_current_shape_lo, background(R.id.sub2_parameter2_value2));
        // Clearing the part being filled empties it and sends the next reading back to its slot 1.
        main.findViewById(R.id.sub2_parameter2_bt).performClick();
        assertEquals("-", slot(2, 2));
        Gauge.reading(0x01, 0x00, 700);
        assertEquals("NFe \r\n70.0μm", slot(2, 1));

        // A tap selects a part; clear-all asks, then empties every part.
        main.findViewById(R.id.sub2_parameter9_title).performClick();
        Gauge.reading(0x01, 0x00, 700);
        assertEquals("NFe \r\n70.0μm", slot(9, 1));
        main.findViewById(R.id.sub2_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sub2_dialog_clear_yes).performClick();
        assertEquals("-", slot(1, 1));
        assertEquals("-", slot(9, 1));
    }

    private Uri share(int radio) {
        main.findViewById(R.id.sub2_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.sub2_dialog_yes).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(app.getExternalFilesDir(null), uri.getLastPathSegment()).exists());
        return uri;
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void reportIsSharedAsTextExcelOrAJpegThatHoldsTheWholeTable() throws Exception {
        Gauge.reading(0x01, 0x00, 300);
        Uri txt = share(R.id.sub2_radioButton3);
        try (InputStream in = app.getContentResolver().openInputStream(txt)) {
            String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The text report starts with message16, and the reading appears after the hatch_cover
            // label followed by four spaces.
            assertTrue(report.startsWith(app.getString(R.string.message16) + "\r\n"));
            assertTrue(report.contains(app.getString(R.string.hatch_cover) + ":  NFe 30.0μm(low)    "));
        }
        assertTrue(share(R.id.sub2_radioButton1).getLastPathSegment().endsWith(".xls"));

        assertEquals(4.0f, app.getResources().getDisplayMetrics().density, 0);
        Uri jpeg = share(R.id.sub2_radioButton2);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded: the width must be at least 62 × 40 = 2480 px and the height
        // at least 61 × 40 = 2440 px.
        size.inJustDecodeBounds = true;
        try (InputStream in = app.getContentResolver().openInputStream(jpeg)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertTrue(size.outWidth >= 62 * 40);
        assertTrue(size.outHeight >= 61 * 40);
    }
}
