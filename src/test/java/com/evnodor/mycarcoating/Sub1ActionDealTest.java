/*
 * Exercises the coating page, page 1, of MainActivity. Reading frames fed through Gauge become the
 * current value with its unit, type and a low, normal or high background, plus a numbered table
 * row, a sound, a vibration and running statistics. Frames with no reading or a wrong sum add
 * nothing, and clear empties everything after a confirm. Share writes the table as text, Excel or
 * JPEG into the external files directory and hands a content URI to a chooser.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class Sub1ActionDealTest {
    private final Application app = Gauge.phone();
    private MainActivity main;

    @Before
    public void setUp() {
        // Every test starts on a freshly opened main screen, whose first page is this one.
        main = Gauge.mainScreen();
    }

    @After
    public void tearDown() {
        Gauge.closeAll();
    }

    private String text(int id) {
        return Gauge.text(main, id);
    }

    private String row(int index) {
        // Joins a table row's cells with '|', so the first reading reads as
        // "1|hh:mm:ss|NFe|30.0|μm|".
        TableRow row = (TableRow) ((TableLayout) main.findViewById(R.id.sub1_data_list)).getChildAt(index);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            cells.append(((TextView) row.getChildAt(i)).getText()).append('|');
        }
        return cells.toString();
    }

    private int drawable(int id) {
        // Gives the resource a background was inflated from, which tells the low, high and normal
        // shapes apart.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void readingsShowColouredListedAndCounted() throws Exception {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0x01, 0x2c, 0x01, 0xad);
        // The limits asserted at the end are 50 and 300 μm. So 30.0 is low (lo shape, low_data
        // sound), 350 is high (hi shape, high_data) and 100 is inside them (plain shape).
        assertEquals("30.0", text(R.id.sub1_mear_value));
        assertEquals("NFe", text(R.id.sub1_mear_type));
        assertEquals("μm", text(R.id.sub1_mear_unit));
        assertEquals(R.drawable.value_bg_current_shape_lo, drawable(R.id.sub1_mear_value));
        assertTrue(row(0).matches("1\\|\\d\\d:\\d\\d:\\d\\d\\|NFe\\|30\\.0\\|μm\\|"));
        assertEquals(Gauge.sound(R.raw.low_data), Gauge.played.get(0));
        // While vibration is on, each alarm also vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        Gauge.send(0xfe, 0x81, 0x02, 0x00, 0x0d, 0xac, 0x02, 0x3a);
        assertEquals("350", text(R.id.sub1_mear_value));
        assertEquals(R.drawable.value_bg_current_shape_hi, drawable(R.id.sub1_mear_value));
        assertEquals(Gauge.sound(R.raw.high_data), Gauge.played.get(1));

        // Turning off Sub3ActionDeal's static sound and vibration switches silences the third
        // reading, so played stays at two entries.
        Sub3ActionDeal.sound_switch_status = false;
        Sub3ActionDeal.vibration_status = false;
        Gauge.send(0xfe, 0x81, 0x03, 0x01, 0x03, 0xe8, 0x02, 0x6e);
        assertEquals("100", text(R.id.sub1_mear_value));
        // This frame reports in mil, yet its value 100 enters the statistics below as 100.
        assertEquals("mil", text(R.id.sub1_mear_unit));
        assertEquals(R.drawable.value_bg_current_shape, drawable(R.id.sub1_mear_value));
        assertEquals(2, Gauge.played.size());
        assertTrue(row(2).startsWith("3|"));

        assertEquals("350", text(R.id.sub1_max_value));
        assertEquals("30.0", text(R.id.sub1_min_value));
        // From 30, 350 and 100 the mean is 480 / 3 = 160.0. The squared deviations 16900 + 36100 +
        // 3600 = 56600, divided by 3 and rooted, give 137.4, a population deviation; 137.4 / 160
        // then gives 85.8%.
        assertEquals("160.0", text(R.id.sub1_avg_value));
        assertEquals("137.4", text(R.id.sub1_dev_value));
        assertEquals("85.8%", text(R.id.sub1_diff_value));
        assertEquals("3", text(R.id.sub1_sum_value));
        assertEquals("300 μm", text(R.id.sub1_upper_value));
        assertEquals("50 μm", text(R.id.sub1_lower_value));
    }

    @Test
    public void framesWithoutAReadingOrAWrongSumAddNothing() throws Exception {
        // A frame without a reading plays invalid_mear and adds no row.
        Gauge.send(0xfe, 0x81, 0xff, 0x00, 0x00, 0x00, 0x02, 0x7e);
        assertEquals(Gauge.sound(R.raw.invalid_mear), Gauge.played.get(0));
        // These are the bytes of the accepted 30.0 frame with the last byte one higher. The sum
        // check rejects it, so no sound, value or row follows.
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0x01, 0x2c, 0x01, 0xae);
        assertEquals(1, Gauge.played.size());
        assertEquals("", text(R.id.sub1_mear_value));
        assertEquals("0", text(R.id.sub1_sum_value));
        assertEquals(0, ((TableLayout) main.findViewById(R.id.sub1_data_list)).getChildCount());
    }

    @Test
    public void clearAsksThenEmptiesTableReadingAndStatistics() throws Exception {
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0x01, 0x2c, 0x01, 0xad);
        main.findViewById(R.id.sub1_clear).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Declining the dialog keeps the table, and the count stays at 1.
        ask.findViewById(R.id.sub1_dialog_clear_no).performClick();
        assertEquals("1", text(R.id.sub1_sum_value));

        main.findViewById(R.id.sub1_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sub1_dialog_clear_yes).performClick();
        assertEquals(0, ((TableLayout) main.findViewById(R.id.sub1_data_list)).getChildCount());
        assertEquals("", text(R.id.sub1_mear_value));
        assertEquals("", text(R.id.sub1_max_value));
        assertEquals("0", text(R.id.sub1_sum_value));
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0x01, 0x2c, 0x01, 0xad);
        // After a clear, row numbering starts again at 1.
        assertTrue(row(0).startsWith("1|"));
    }

    /** Shares in the format of the last radio button tapped and gives back the shared file's bytes. */
    private byte[] share(String extension, int... radios) throws Exception {
        // The share dialog's radio buttons form one group, so after several taps only the last is
        // checked. The loop below verifies this, and that button picks the format.
        main.findViewById(R.id.sub1_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int radio : radios) {
            dialog.findViewById(radio).performClick();
        }
        for (int radio : new int[]{R.id.sub1_radioButton1, R.id.sub1_radioButton2, R.id.sub1_radioButton3}) {
            assertEquals(radio == radios[radios.length - 1], ((RadioButton) dialog.findViewById(radio)).isChecked());
        }
        dialog.findViewById(R.id.sub1_dialog_yes).performClick();
        // The started activity is a chooser, and the real ACTION_SEND intent sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the content URI. The file behind it lies in
        // the external files directory, named with the message15 prefix and the format's
        // extension.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getLastPathSegment().startsWith(app.getString(R.string.message15)));
        assertTrue(uri.getLastPathSegment().endsWith(extension));
        assertTrue(new File(app.getExternalFilesDir(null), uri.getLastPathSegment()).exists());
        // Reading the file back through the content resolver checks that the URI resolves to the
        // written file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareWritesTheTableAsTextExcelOrJpeg() throws Exception {
        Gauge.send(0xfe, 0x81, 0x01, 0x00, 0x01, 0x2c, 0x01, 0xad);
        String text = new String(share(".txt", R.id.sub1_radioButton2, R.id.sub1_radioButton3), StandardCharsets.UTF_8);
        // The text export holds the total line, then one row per reading with fields four spaces
        // apart and a CRLF at the end.
        assertTrue(text.contains(app.getString(R.string.total) + "    1\r\n"));
        assertTrue(text.matches("(?s).*\r\n1    \\d\\d:\\d\\d:\\d\\d    NFe    30\\.0    μm\r\n"));

        File xls = File.createTempFile("share", ".xls");
        java.nio.file.Files.write(xls.toPath(), share(".xls", R.id.sub1_radioButton1));
        // jxl reads the .xls back: the title sits at column 0, row 0, and the 30.0 reading appears
        // at column 1, row 1 and again at column 3, row 10.
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        assertEquals(app.getString(R.string.message17), sheet.getCell(0, 0).getContents());
        assertEquals("30.0", sheet.getCell(1, 1).getContents());
        assertEquals("30.0", sheet.getCell(3, 10).getContents());

        byte[] jpeg = share(".jpeg", R.id.sub1_radioButton2);
        // A JPEG begins with the 0xFF 0xD8 start-of-image marker.
        assertTrue(Arrays.equals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2)));
    }
}
