/*
 * Turns measurement frames from a Bluetooth gauge into the coating test page. The frames are left
 * in static buffers of GattAttributes by code outside this class. FindID binds the views and
 * buttons and starts a timer on the calling thread's Handler. Each tick passes a ready frame to
 * GetDataCode, which checks it, shows the reading against the shared limits, adds a row to both
 * lists and the table, recomputes the statistics, and sounds or vibrates according to page 3's
 * switches. The clear and share dialogs work on those same lists. FindID must run before anything
 * that touches the views.
 */
package com.evnodor.mycarcoating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Coating test page: shows each reading against the limits, lists the readings in a table with
 * their statistics, and clears or shares that table.
 */
public class Sub1ActionDeal {
    private final String TAG = "Sub1ActionDeal";
    private Context context;
    private Activity activity;

    /**
     * The upper and lower limits in μm, shared with pages 2 and 3.
     */
    public static int high_data = 300;
    public static int low_data = 50;

    /**
     * Stays null until FindID runs, which is what GetFindIDStatus tests.
     */
    private RelativeLayout sub1_layot;
    private TextView sub1_mear_value,sub1_mear_type,sub1_mear_unit;
    private TextView sub1_max_value,sub1_min_value,sub1_avg_value,sub1_dev_value,sub1_diff_value,sub1_sum_value;
    private TextView sub1_upper_value,sub1_lower_value;
    private TableLayout sub1_data_list;
    private Button sub1_clear,sub1_share;
    /**
     * The handler belongs to whichever thread calls FindID, so the timer and every view update it
     * makes run on that thread.
     */
    private Handler mHandler;
    private Runnable mTimer;
    /**
     * Keeps the last toast so the next one can cancel it.
     */
    private Toast mToast;
    /**
     * Holds at most one player, because the previous one is released before each new sound is
     * created.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /**
     * One table row per reading: number, time, type, value and unit as shown. data_values holds
     * the same readings as numbers for the statistics.
     */
    private ArrayList<String[]> data_rows = new ArrayList<String[]>();
    private ArrayList<Float> data_values = new ArrayList<Float>();
    /**
     * A 24-hour clock time, formatted in the default locale, for the arrival time of each row.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

    /**
     * Only fetches the vibrator. No view is bound yet, so ShowStatistics and the dialogs depend on
     * FindID having run first.
     */
    public Sub1ActionDeal(Activity a, Context c){
        activity = a;
        context  = c;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * True once FindID has run and bound this object to its layout.
     */
    public boolean GetFindIDStatus(){
        return sub1_layot != null;
    }

    /**
     * Every id looked up here must exist in rl. A missing clear or share button makes
     * setOnClickListener throw.
     */
    public void FindID(RelativeLayout rl){
        sub1_layot = rl;
        sub1_mear_value = rl.findViewById(R.id.sub1_mear_value);
        sub1_mear_type  = rl.findViewById(R.id.sub1_mear_type);
        sub1_mear_unit  = rl.findViewById(R.id.sub1_mear_unit);
        sub1_max_value  = rl.findViewById(R.id.sub1_max_value);
        sub1_min_value  = rl.findViewById(R.id.sub1_min_value);
        sub1_avg_value  = rl.findViewById(R.id.sub1_avg_value);
        sub1_dev_value  = rl.findViewById(R.id.sub1_dev_value);
        sub1_diff_value = rl.findViewById(R.id.sub1_diff_value);
        sub1_sum_value  = rl.findViewById(R.id.sub1_sum_value);
        sub1_upper_value= rl.findViewById(R.id.sub1_upper_value);
        sub1_lower_value= rl.findViewById(R.id.sub1_lower_value);
        sub1_data_list  = rl.findViewById(R.id.sub1_data_list);
        sub1_clear      = rl.findViewById(R.id.sub1_clear);
        sub1_share      = rl.findViewById(R.id.sub1_share);
        sub1_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearAlertDialog();
            }
        });
        sub1_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareAlertDialog();
            }
        });
        // Fills the limit and count fields before any frame arrives, so the page never shows empty
        // labels for them.
        ShowStatistics();
        //定时处理接收数据
        mHandler=new Handler();
        // Polls the shared buffer every 20 ms, as page 2 does, but only while page 1 is on screen.
        mTimer = new Runnable() {
            @Override
            public void run() {
                // On any other page this timer leaves the flag and the buffer as they are.
                if(MainActivity.WhatSubPage ==1){
                    if(GattAttributes.isGetDataOk == true){
                        // The flag is cleared before the frame is parsed, so each time it is set
                        // the frame is handled once.
                        GattAttributes.isGetDataOk = false;
                        GetDataCode(GattAttributes.bleGetData,GattAttributes.bleGetCount);
                        // Only the first bleGetCount entries are zeroed before the count goes back
                        // to 0.
                        for(int i=0;i<GattAttributes.bleGetCount;i++){
                            GattAttributes.bleGetData[i]=0;
                        }
                        GattAttributes.bleGetCount=0;
                    }
                }
                // The timer re-arms itself every 20 ms. The chain stops at the first tick after
                // the activity is destroyed, because nothing posts it again after that.
                if(!activity.isDestroyed()) mHandler.postDelayed(mTimer,20);
            }
        };
        // The first tick comes 50 ms after binding, and later ticks come every 20 ms.
        mHandler.postDelayed(mTimer,50);
    }

    /**
     * Checks one frame (fe 81 start, sum of bytes 0 to 5 in bytes 6 and 7) and shows its reading.
     * A type byte of 0xff carries no reading. Returns false for a rejected frame.
     */
    private boolean GetDataCode(int[] da,int count){
        Log.i(TAG, "GetDataCode");
        // The entries hold byte values from 0 to 255 as ints, so 0xfe and 0x81 compare directly.
        if(da[0]!=0xfe || da[1]!=0x81){
            return false;
        }
        // Worked example: type 1, unit 0, value bytes 0 and 250 give 254+129+1+0+0+250 = 634.
        // Bytes 6 and 7 must then be 634/256 = 2 and 634%256 = 122.
        int sum = da[0]+da[1]+da[2]+da[3]+da[4]+da[5];
        if(sum/256!=da[6] || sum%256!=da[7]){
            return false;
        }
        int sound;
        // A 0xff type only triggers the invalid-reading sound and the vibration. The displayed
        // reading, the table and the statistics stay unchanged.
        if(da[2]!=0xff) {
            // The value is a big-endian count of tenths. For example, bytes 0x01 and 0x2c make
            // 300, which is 30.0.
            float value = (float) (da[4] * 256 + da[5]) / 10;
            // Type codes other than 1 to 4, and unit codes other than 0 and 1, leave empty text.
            String type = "";
            if (da[2] == 0x01)  type = "NFe";
            if (da[2] == 0x02)  type = "Fe";
            if (da[2] == 0x03)  type = "FeZn";
            if (da[2] == 0x04)  type = "FeMp";
            String unit = "";
            if (da[3] == 0)     unit = context.getResources().getString(R.string.unit_um);
            if (da[3] == 1)     unit = context.getResources().getString(R.string.unit_mil);

            // The value is formatted once, so the large display and the table row show the same
            // text.
            String val = FormatValue(value);
            sub1_mear_value.setText(val);
            sub1_mear_type.setText(type);
            sub1_mear_unit.setText(unit);
            // Both limits are strict. With high_data 300, a reading of 300.0 counts as in range
            // and 300.1 counts as high.
            if (value > high_data) {
                sub1_mear_value.setBackgroundResource(R.drawable.value_bg_current_shape_hi);
                sound = R.raw.high_data;
            } else if (value < low_data) {
                sub1_mear_value.setBackgroundResource(R.drawable.value_bg_current_shape_lo);
                sound = R.raw.low_data;
            } else {
                sub1_mear_value.setBackgroundResource(R.drawable.value_bg_current_shape);
                sound = R.raw.warning;
            }

            // Row numbers follow the list size, so they restart at 1 after a clear. The time is
            // when the frame was handled, not when it was measured.
            String[] row = {String.valueOf(data_rows.size() + 1), format.format(new java.util.Date()), type, val, unit};
            data_rows.add(row);
            data_values.add(value);
            // The cells are added in the order of the row array, so the table's columns match the
            // export's reading lines.
            TableRow tr = new TableRow(activity);
            for (String cell : row) {
                TextView tv = new TextView(activity);
                tv.setText(cell);
                tr.addView(tv);
            }
            sub1_data_list.addView(tr);
            // The statistics are recomputed over every stored reading, not updated step by step.
            ShowStatistics();
        } else {
            sound = R.raw.invalid_mear;
        }

        // Releasing the previous player first means a rapid run of frames cuts the earlier sound
        // short instead of stacking players.
        if(Sub3ActionDeal.sound_switch_status==true){
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, sound);
            mediaPlayer.start();
        }
        // The vibration runs for every accepted frame, including 0xff frames that carry no
        // reading.
        if(Sub3ActionDeal.vibration_status==true) {
            vibrator.vibrate(200);
        }
        // Returns true for 0xff frames as well, since the frame passed both checks.
        return true;
    }

    /**
     * As page 2 shows a reading: from 100 up the fraction is cut off, below 100 one decimal stays.
     */
    private static String FormatValue(float value){
        // For example, 123.4 becomes "123", 45.6 stays "45.6", and 50 becomes "50.0".
        if (value>=100) {
            return String.valueOf((int) value);
        }
        return String.valueOf(value);
    }

    /**
     * Computes maximum, minimum, average, standard deviation, deviation ratio (standard deviation
     * over average, in %) and count anew over all readings, and shows the limits as they stand.
     */
    public void ShowStatistics(){
        // The limits always carry the μm unit text, whatever unit the readings arrive in.
        sub1_upper_value.setText(high_data + " " + context.getResources().getString(R.string.unit_um));
        sub1_lower_value.setText(low_data + " " + context.getResources().getString(R.string.unit_um));
        // The count is set before the empty check, so after a clear it shows 0 while the other
        // fields go blank.
        sub1_sum_value.setText(String.valueOf(data_values.size()));
        if(data_values.isEmpty()){
            sub1_max_value.setText("");
            sub1_min_value.setText("");
            sub1_avg_value.setText("");
            sub1_dev_value.setText("");
            sub1_diff_value.setText("");
            return;
        }
        // Worked example: readings 40, 50 and 60 give max 60, min 40 and average 50. The squared
        // differences sum to 200, so dev = sqrt(200/3) ≈ 8.2 and the ratio ≈ 16.3%.
        float max = data_values.get(0), min = data_values.get(0), total = 0;
        for (float v : data_values) {
            max = Math.max(max, v);
            min = Math.min(min, v);
            total += v;
        }
        float avg = total / data_values.size();
        float squares = 0;
        for (float v : data_values) {
            squares += (v - avg) * (v - avg);
        }
        // Divides by the count, not by the count minus one, which makes this the population
        // standard deviation.
        float dev = (float) Math.sqrt(squares / data_values.size());
        sub1_max_value.setText(FormatValue(max));
        sub1_min_value.setText(FormatValue(min));
        // Locale.US keeps a dot as the decimal mark whatever the phone's language.
        sub1_avg_value.setText(String.format(Locale.US, "%.1f", avg));
        sub1_dev_value.setText(String.format(Locale.US, "%.1f", dev));
        // An average of 0 or below shows 0.0% instead of dividing by it.
        sub1_diff_value.setText(String.format(Locale.US, "%.1f%%", avg > 0 ? dev / avg * 100 : 0));
    }

    /**
     * Confirming empties the table, the reading and the statistics.
     */
    private void showClearAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final AlertDialog clearAlertDialog = alertBuilder.create();
        View dialog_clear = activity.getLayoutInflater().inflate(R.layout.dialog_clear_sub1,null);
        clearAlertDialog.setView(dialog_clear,0,0,0,0);
        dialog_clear.findViewById(R.id.sub1_dialog_clear_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are cleared together, so row numbers and statistics restart
                // consistently.
                clearAlertDialog.dismiss();
                data_rows.clear();
                data_values.clear();
                sub1_data_list.removeAllViews();
                sub1_mear_value.setText("");
                sub1_mear_type.setText("");
                sub1_mear_unit.setText("");
                // Puts back the in-range background, so no high or low colour from the last
                // reading remains.
                sub1_mear_value.setBackgroundResource(R.drawable.value_bg_current_shape);
                ShowStatistics();
                ShowToast(context.getResources().getString(R.string.message8));
            }
        });
        dialog_clear.findViewById(R.id.sub1_dialog_clear_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAlertDialog.dismiss();
            }
        });
        clearAlertDialog.show();
    }

    /**
     * Lets the user pick the export format, Excel, JPEG or text, then writes and shares the file.
     */
    private void showShareAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final AlertDialog shareAlertDialog = alertBuilder.create();
        View dialog_share = activity.getLayoutInflater().inflate(R.layout.dialog_share_sub1,null);
        shareAlertDialog.setView(dialog_share,0,0,0,0);
        ((TextView) dialog_share.findViewById(R.id.sub1_dialog_title)).setText(R.string.select_the_file);
        final RadioButton rb2 = dialog_share.findViewById(R.id.sub1_radioButton2);
        final RadioButton rb3 = dialog_share.findViewById(R.id.sub1_radioButton3);
        ((RadioButton) dialog_share.findViewById(R.id.sub1_radioButton1)).setChecked(true);
        Button bt_yes = dialog_share.findViewById(R.id.sub1_dialog_yes);
        Button bt_no = dialog_share.findViewById(R.id.sub1_dialog_no);
        bt_yes.setText(R.string.yes);
        bt_no.setText(R.string.no);
        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAlertDialog.dismiss();
                String ext = rb2.isChecked() ? ".jpeg" : rb3.isChecked() ? ".txt" : ".xls";
                // The name is message15, then Sub2ActionDeal's time text, then the extension,
                // placed in the app's external files directory.
                File f = new File(context.getExternalFilesDir(null),
                        context.getResources().getString(R.string.message15) + Sub2ActionDeal.GetFileNameTime() + ext);
                // If writing fails, the stack trace is printed and the method returns with no
                // toast and no share.
                try {
                    if (rb2.isChecked()) {
                        CreateJPEG(f);
                    } else if (rb3.isChecked()) {
                        CreateTXT(f);
                    } else {
                        CreateExcel(f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                ShowToast(context.getResources().getString(R.string.message11) + f.getPath());
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri share_file_url = FileProvider.getUriForFile(context,"com.evnodor.mycarcoating.FileProvider",f);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, share_file_url);
                share.setType(rb2.isChecked() ? "image/jpeg" : "*/*");
                // Without this flag the receiving app could not read the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, ""));
            }
        });
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAlertDialog.dismiss();
            }
        });
        shareAlertDialog.show();
    }

    /**
     * The export's lines: the heading, one "label, value" line per statistic, a blank line, then one
     * line per reading.
     */
    private ArrayList<String[]> ExportRows(){
        // The statistics are read back from the TextViews as displayed, including the limit units,
        // so ShowStatistics must already have filled them.
        ArrayList<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[]{context.getResources().getString(R.string.message17)});
        // This array is matched to labels by index, so both must keep the same order and length.
        TextView[] stats = {sub1_max_value, sub1_min_value, sub1_avg_value, sub1_dev_value,
                            sub1_diff_value, sub1_sum_value, sub1_upper_value, sub1_lower_value};
        int[] labels = {R.string.maximum_value, R.string.minimum_value, R.string.average_value, R.string.standard_deviation,
                        R.string.deviation_ratio, R.string.total, R.string.upper_limit, R.string.lower_limit};
        for (int i = 0; i < labels.length; i++) {
            rows.add(new String[]{context.getResources().getString(labels[i]), stats[i].getText().toString()});
        }
        // An empty array becomes a bare line break in text, a row with no cells in Excel, and an
        // unused line in the image.
        rows.add(new String[]{});
        rows.addAll(data_rows);
        return rows;
    }

    private void CreateExcel(File f) throws Exception {
        // Each string becomes a text Label at column c and row r. The workbook holds data in
        // memory until write, and close finishes the file.
        WritableWorkbook writebook = Workbook.createWorkbook(f);
        WritableSheet sheet = writebook.createSheet("sheet1", 0);
        ArrayList<String[]> rows = ExportRows();
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).length; c++) {
                sheet.addCell(new Label(c, r, rows.get(r)[c]));
            }
        }
        writebook.write();
        writebook.close();
    }

    /**
     * Columns are joined by four spaces and lines end with CRLF. getBytes uses the platform
     * default charset, unlike FileAdmin's UTF-8.
     */
    private void CreateTXT(File f) throws IOException {
        FileOutputStream fout = new FileOutputStream(f);
        for (String[] row : ExportRows()) {
            fout.write(String.join("    ", row).getBytes());
            fout.write("\r\n".getBytes());
        }
        fout.close();
    }

    /**
     * Draws the export's lines, a cell being 10 dp, one line every two cells and a column every 10
     * cells, on a white image sized to hold them all.
     */
    private void CreateJPEG(File f) throws IOException {
        ArrayList<String[]> rows = ExportRows();
        // One cell in pixels: at density 2 it is 20 px, making the image 1080 px wide. With 3
        // readings there are 13 lines (1+8+1+3), so the height is 20*2*15 = 600 px.
        float cell = context.getResources().getDisplayMetrics().density * 10;
        Bitmap newb = Bitmap.createBitmap((int) (cell * 54), (int) (cell * 2 * (rows.size() + 2)), Bitmap.Config.ARGB_8888);
        newb.eraseColor(Color.WHITE);
        Canvas cv = new Canvas(newb);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize((int) cell);
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).length; c++) {
                // Column c starts at 2+10c cells, so the fifth column starts at cell 42 of 54.
                // Each line's baseline is two cells below the previous one.
                cv.drawText(rows.get(r)[c], cell * (2 + 10 * c), cell * 2 * (r + 1), p);
            }
        }
        FileOutputStream fos = new FileOutputStream(f);
        // Quality 100 is the highest JPEG setting.
        newb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    /**
     * Cancelling first lets a new message replace the current one instead of waiting in a queue.
     */
    private void ShowToast(String text){
        if(mToast != null){
            mToast.cancel();
        }
        mToast = Toast.makeText(activity,text,Toast.LENGTH_SHORT);
        mToast.show();
    }
}
