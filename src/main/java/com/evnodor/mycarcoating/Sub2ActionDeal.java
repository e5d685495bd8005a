/*
 * Runs a data page with editable vehicle details and a grid of 17 rows of five reading slots each.
 * FindID must run first. It binds the views, loads the vehicle details saved as one ';'-joined
 * string through FileAdmin, and starts a Handler task that polls the packet buffer in
 * GattAttributes. Each valid packet goes to GetDataCode, which writes the reading into the slot at
 * MeasureIndex and MeasureCount, colours the slots against the limits in Sub1ActionDeal, and moves
 * the fill position on. Dialogs let the user edit the details, clear the readings, or export the
 * page as .xls, .jpeg or .txt and hand it to a share chooser.
 */
package com.evnodor.mycarcoating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Holds one page's bound views, its fill position and its dialogs. Build it with the hosting
 * activity and a context, then call FindID before the dialog or export methods, because they read
 * views that FindID binds.
 */
public class Sub2ActionDeal {
    private final String TAG = "Sub2ActionDeal";
    /**
     * The context serves resources, files and system services; the activity inflates layouts, owns
     * the dialogs and toasts, and starts the share chooser.
     */
    private Context context;
    private Activity activity;

    /**
     * Stays null until FindID stores the page layout; GetFindIDStatus reports which of the two it
     * is.
     */
    private RelativeLayout sub2_layot;
    private LinearLayout sub2_car_all_layout;
    private TextView sub2_model_name_value,sub2_license_plate_value,sub2_km_value_value,sub2_car_color_value;
    private TextView sub2_frame_number_value,sub2_surveyor_value,sub2_company_value,sub2_car_txt_edit;
    private Button sub2_clear,sub2_share;
    /**
     * Inflated once in FindID and reused by every edit dialog, so the dialog fields are the same
     * view objects each time it opens.
     */
    private View alert_view;
    /**
     * Built on the first showModifyAlertDialog call and reused after that, always wrapping
     * alert_view.
     */
    private AlertDialog alertDialog;
    /**
     * Reads and writes the vehicle details as one ';'-joined string in car_message.bin.
     */
    private FileAdmin fileAdmin;
    /**
     * Export choice from the share dialog: 0 is the spreadsheet, 1 the JPEG image and 2 the text
     * file. It is reset to 0 each time that dialog opens.
     */
    private int file_share_type=0;
    /**
     * Handler and the polling task it reposts to itself; both are created in FindID.
     */
    private Handler mHandler;
    private Runnable mTimer;
    /**
     * The one toast on screen. Each new message cancels it first, so quick messages replace one
     * another instead of queuing.
     */
    private Toast mToast;
    /**
     * Player for the sound that follows each packet. The previous player is released before a new
     * one is created, so only the latest is held.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Taken from the vibrator system service and used for a 200 ms buzz per accepted packet when
     * vibration_status is on.
     */
    private Vibrator vibrator;

    /**
     * Ids of the 17 row titles. Its length sets the row count for every loop, and the same index
     * in all the id arrays names one row.
     */
    private static final int[] title_id = {R.id.sub2_parameter1_title,    R.id.sub2_parameter2_title,    R.id.sub2_parameter3_title,
                                           R.id.sub2_parameter4_title,    R.id.sub2_parameter5_title,    R.id.sub2_parameter6_title,
                                           R.id.sub2_parameter7_title,    R.id.sub2_parameter8_title,    R.id.sub2_parameter9_title,
                                          R.id.sub2_parameter10_title,   R.id.sub2_parameter11_title,   R.id.sub2_parameter12_title,
                                          R.id.sub2_parameter13_title,   R.id.sub2_parameter14_title,   R.id.sub2_parameter15_title,
                                          R.id.sub2_parameter16_title,   R.id.sub2_parameter17_title
    };
    /**
     * Ids of each row's message area; a tap there selects the row just as a tap on its title does.
     */
    private static final int[] msg_id   = {R.id.sub2_parameter1_msg,    R.id.sub2_parameter2_msg,    R.id.sub2_parameter3_msg,
                                           R.id.sub2_parameter4_msg,    R.id.sub2_parameter5_msg,    R.id.sub2_parameter6_msg,
                                           R.id.sub2_parameter7_msg,    R.id.sub2_parameter8_msg,    R.id.sub2_parameter9_msg,
                                          R.id.sub2_parameter10_msg,   R.id.sub2_parameter11_msg,   R.id.sub2_parameter12_msg,
                                          R.id.sub2_parameter13_msg,   R.id.sub2_parameter14_msg,   R.id.sub2_parameter15_msg,
                                          R.id.sub2_parameter16_msg,   R.id.sub2_parameter17_msg
    };
    /**
     * Ids of the five reading slots of each row, one array per slot: value1_id is slot 0 and
     * value5_id is slot 4, matching MeasureCount 0 to 4.
     */
    private static final int[] value1_id ={R.id.sub2_parameter1_value1, R.id.sub2_parameter2_value1, R.id.sub2_parameter3_value1,
                                           R.id.sub2_parameter4_value1, R.id.sub2_parameter5_value1, R.id.sub2_parameter6_value1,
                                           R.id.sub2_parameter7_value1, R.id.sub2_parameter8_value1, R.id.sub2_parameter9_value1,
                                          R.id.sub2_parameter10_value1,R.id.sub2_parameter11_value1,R.id.sub2_parameter12_value1,
                                          R.id.sub2_parameter13_value1,R.id.sub2_parameter14_value1,R.id.sub2_parameter15_value1,
                                          R.id.sub2_parameter16_value1,R.id.sub2_parameter17_value1
    };
    private static final int[] value2_id ={R.id.sub2_parameter1_value2, R.id.sub2_parameter2_value2, R.id.sub2_parameter3_value2,
                                           R.id.sub2_parameter4_value2, R.id.sub2_parameter5_value2, R.id.sub2_parameter6_value2,
                                           R.id.sub2_parameter7_value2, R.id.sub2_parameter8_value2, R.id.sub2_parameter9_value2,
                                          R.id.sub2_parameter10_value2,R.id.sub2_parameter11_value2,R.id.sub2_parameter12_value2,
                                          R.id.sub2_parameter13_value2,R.id.sub2_parameter14_value2,R.id.sub2_parameter15_value2,
                                          R.id.sub2_parameter16_value2,R.id.sub2_parameter17_value2
    };
    private static final int[] value3_id ={R.id.sub2_parameter1_value3, R.id.sub2_parameter2_value3, R.id.sub2_parameter3_value3,
                                           R.id.sub2_parameter4_value3, R.id.sub2_parameter5_value3, R.id.sub2_parameter6_value3,
                                           R.id.sub2_parameter7_value3, R.id.sub2_parameter8_value3, R.id.sub2_parameter9_value3,
                                          R.id.sub2_parameter10_value3,R.id.sub2_parameter11_value3,R.id.sub2_parameter12_value3,
                                          R.id.sub2_parameter13_value3,R.id.sub2_parameter14_value3,R.id.sub2_parameter15_value3,
                                          R.id.sub2_parameter16_value3,R.id.sub2_parameter17_value3
    };
    private static final int[] value4_id ={R.id.sub2_parameter1_value4, R.id.sub2_parameter2_value4, R.id.sub2_parameter3_value4,
                                           R.id.sub2_parameter4_value4, R.id.sub2_parameter5_value4, R.id.sub2_parameter6_value4,
                                           R.id.sub2_parameter7_value4, R.id.sub2_parameter8_value4, R.id.sub2_parameter9_value4,
                                          R.id.sub2_parameter10_value4,R.id.sub2_parameter11_value4,R.id.sub2_parameter12_value4,
                                          R.id.sub2_parameter13_value4,R.id.sub2_parameter14_value4,R.id.sub2_parameter15_value4,
                                          R.id.sub2_parameter16_value4,R.id.sub2_parameter17_value4
    };
    private static final int[] value5_id ={R.id.sub2_parameter1_value5, R.id.sub2_parameter2_value5, R.id.sub2_parameter3_value5,
                                           R.id.sub2_parameter4_value5, R.id.sub2_parameter5_value5, R.id.sub2_parameter6_value5,
                                           R.id.sub2_parameter7_value5, R.id.sub2_parameter8_value5, R.id.sub2_parameter9_value5,
                                          R.id.sub2_parameter10_value5,R.id.sub2_parameter11_value5,R.id.sub2_parameter12_value5,
                                          R.id.sub2_parameter13_value5,R.id.sub2_parameter14_value5,R.id.sub2_parameter15_value5,
                                          R.id.sub2_parameter16_value5,R.id.sub2_parameter17_value5
    };
    /**
     * Ids of each row's own clear button, which empties only that row.
     */
    private static final int[] clear_id = {R.id.sub2_parameter1_bt,   R.id.sub2_parameter2_bt,    R.id.sub2_parameter3_bt,
                                           R.id.sub2_parameter4_bt,   R.id.sub2_parameter5_bt,    R.id.sub2_parameter6_bt,
                                           R.id.sub2_parameter7_bt,   R.id.sub2_parameter8_bt,    R.id.sub2_parameter9_bt,
                                           R.id.sub2_parameter10_bt,  R.id.sub2_parameter11_bt,   R.id.sub2_parameter12_bt,
                                           R.id.sub2_parameter13_bt,  R.id.sub2_parameter14_bt,   R.id.sub2_parameter15_bt,
                                           R.id.sub2_parameter16_bt,  R.id.sub2_parameter17_bt
            };

    /**
     * First row's layout; its height serves as the row height when GetDataCode scrolls to the row
     * being filled.
     */
    private RelativeLayout sub2_parameter1_layout;
    private ScrollView sub2_scroll;
    /**
     * Row, 0 to 16, that receives the next reading; row taps set it and GetDataCode advances it.
     */
    private int  MeasureIndex=0;
    /**
     * Slot, 0 to 4, within that row for the next reading; reaching 5 moves the fill to the next
     * row.
     */
    private int  MeasureCount=0;
    /**
     * Alarm level of each slot, indexed [row][slot]: 0 within limits, 1 below low_data, 2 above
     * high_data. SetBackgroundDeal reads it to repaint every slot that is not current.
     */
    private byte[][]  value_bcolor = new byte[title_id.length][5];
    /**
     * Format of the testing time written into every export, with a two-digit year.
     */
    SimpleDateFormat format = new  SimpleDateFormat(  "yy/MM/dd HH:mm:ss" );

    /**
     * Row views indexed like title_id; FindID fills indices 0 to 16 from the id arrays.
     */
    private TextView[]       sub2_parameter_title = new TextView[18];
    private LinearLayout[]   sub2_parameter_msg   = new LinearLayout[18];
    private TextView[]       sub2_parameter_value1= new TextView[18];
    private TextView[]       sub2_parameter_value2= new TextView[18];
    private TextView[]       sub2_parameter_value3= new TextView[18];
    private TextView[]       sub2_parameter_value4= new TextView[18];
    private TextView[]       sub2_parameter_value5= new TextView[18];
    private Button[]         sub2_parameter_bt    = new Button[18];

    /**
     * Only stores the activity and context and prepares the file helper and vibrator; no view is
     * touched until FindID.
     */
    public Sub2ActionDeal(Activity a, Context c){
        activity = a;
        context  = c;
        fileAdmin = new FileAdmin(context,"car_message.bin");
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Returns true once FindID has stored a layout, so the caller can tell whether the page still
     * needs binding.
     */
    public boolean GetFindIDStatus(){
        if(sub2_layot==null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Binds the page layout and must run before the timer, the dialogs or the exports are used. It
     * wires the buttons, loads the saved vehicle details, starts the polling task, hides every
     * reading slot and finally selects row 0 as the fill target.
     */
    public void FindID(RelativeLayout rl){
        sub2_layot = rl;
        // Inflated without a parent; it becomes the content of the edit dialog the first time that
        // dialog is shown.
        alert_view = activity.getLayoutInflater().inflate(R.layout.dialog_modify_sub2,null);
        //初始化界面初始资源
        sub2_car_all_layout     =rl.findViewById(R.id.sub2_car_all_layout);
        sub2_model_name_value   =rl.findViewById(R.id.sub2_model_name_value);
        sub2_license_plate_value=rl.findViewById(R.id.sub2_license_plate_value);
        sub2_km_value_value     =rl.findViewById(R.id.sub2_km_value_value);
        sub2_car_color_value    =rl.findViewById(R.id.sub2_car_color_value);
        sub2_frame_number_value =rl.findViewById(R.id.sub2_frame_number_value);
        sub2_surveyor_value     =rl.findViewById(R.id.sub2_surveyor_value);
        sub2_company_value      =rl.findViewById(R.id.sub2_company_value);
        sub2_car_txt_edit       =rl.findViewById(R.id.sub2_car_txt_edit);
        // A tap on the edit text or anywhere in the vehicle block opens the same edit dialog.
        sub2_car_txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyAlertDialog();
            }
        });
        sub2_car_all_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModifyAlertDialog();
            }
        });
        sub2_clear              =rl.findViewById(R.id.sub2_clear);
        sub2_share              =rl.findViewById(R.id.sub2_share);

        // Clear and share both ask first through a dialog; nothing changes until the user
        // confirms.
        sub2_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearAlertDialog();
            }
        });
        sub2_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSingleAlertDialog();
            }
        });
        //读取flash里的车辆信息
        try {
            // The file holds seven fields joined by ";" in the order model, plate, km, colour,
            // frame number, surveyor, company. It is the same order showModifyAlertDialog writes,
            // which removes ";" from each field so that the later fields do not shift.
            String info =fileAdmin.readFile();
            if(info!=null){
                if(info.length()>0){
                    // Each step cuts the text before the next ';' into one field and keeps the
                    // rest. For m;p;12000;red;f;s;c the model is m, t1 becomes p;12000;red;f;s;c,
                    // and so on until t6 holds only c.
                    int i=info.indexOf(";");
                    sub2_model_name_value.setText(info.substring(0,i));
                    String t1 = info.substring(i+1,info.length());
                    i=t1.indexOf(";");
                    sub2_license_plate_value.setText(t1.substring(0,i));
                    String t2 = t1.substring(i+1,t1.length());
                    i=t2.indexOf(";");
                    sub2_km_value_value.setText(t2.substring(0,i));
                    String t3 = t2.substring(i+1,t2.length());
                    i=t3.indexOf(";");
                    sub2_car_color_value.setText(t3.substring(0,i));
                    String t4 = t3.substring(i+1,t3.length());
                    i=t4.indexOf(";");
                    sub2_frame_number_value.setText(t4.substring(0,i));
                    String t5 = t4.substring(i+1,t4.length());
                    i=t5.indexOf(";");
                    sub2_surveyor_value.setText(t5.substring(0,i));
                    String t6 = t5.substring(i+1,t5.length());
                    // The seventh field takes everything after the sixth ';', since no separator
                    // follows it.
                    sub2_company_value.setText(t6.substring(0,t6.length()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //定时处理接收数据
        mHandler=new Handler();
        // Polls the shared buffer every 20 ms on the thread that created mHandler. It acts only
        // when MainActivity.WhatSubPage is 2, and it keeps rescheduling itself whether or not
        // data arrived, until the activity is destroyed.
        mTimer = new Runnable() {
            @Override
            public void run() {
                if(MainActivity.WhatSubPage ==2){
                    if(GattAttributes.isGetDataOk == true){
                        // The flag is lowered before decoding, so the same packet is decoded only
                        // once.
                        GattAttributes.isGetDataOk = false;
                        GetDataCode(GattAttributes.bleGetData,GattAttributes.bleGetCount);
                        // Buffer and count are zeroed after decoding, so the next packet starts at
                        // index 0, where GetDataCode looks for its header.
                        for(int i=0;i<GattAttributes.bleGetCount;i++){
                            GattAttributes.bleGetData[i]=0;
                        }
                        GattAttributes.bleGetCount=0;
                    }
                }
                if(!activity.isDestroyed()) mHandler.postDelayed(mTimer,20);
            }
        };
        mHandler.postDelayed(mTimer,50);//0.05秒钟后处理
        // Its measured height sets the scroll offset in GetDataCode; before layout the height is
        // 0, so the scroll then goes to the top.
        sub2_parameter1_layout = rl.findViewById(R.id.sub2_parameter1_layout);
        sub2_scroll = rl.findViewById(R.id.sub2_scroll);
        //初始化资源
        for (int i = 0; i < title_id.length; i++) {
            // Index i of every view array belongs to row i, found through the matching id arrays.
            sub2_parameter_title[i] = rl.findViewById(title_id[i]);
            sub2_parameter_msg[i] = rl.findViewById(msg_id[i]);
            sub2_parameter_value1[i] = rl.findViewById(value1_id[i]);
            sub2_parameter_value2[i] = rl.findViewById(value2_id[i]);
            sub2_parameter_value3[i] = rl.findViewById(value3_id[i]);
            sub2_parameter_value4[i] = rl.findViewById(value4_id[i]);
            sub2_parameter_value5[i] = rl.findViewById(value5_id[i]);
            sub2_parameter_bt[i] = rl.findViewById(clear_id[i]);
        }
        //初始化控件为不可见
        for (int i = 0; i < title_id.length; i++) {
            // Slots stay hidden until GetDataCode writes a reading into them; both clear actions
            // hide them again.
            sub2_parameter_value1[i].setVisibility(View.INVISIBLE);
            sub2_parameter_value2[i].setVisibility(View.INVISIBLE);
            sub2_parameter_value3[i].setVisibility(View.INVISIBLE);
            sub2_parameter_value4[i].setVisibility(View.INVISIBLE);
            sub2_parameter_value5[i].setVisibility(View.INVISIBLE);
        }
        //子数据控件文字大小调整为12dp
        for (int i = 0; i < title_id.length; i++) {
            sub2_parameter_value1[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            sub2_parameter_value2[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            sub2_parameter_value3[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            sub2_parameter_value4[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            sub2_parameter_value5[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        }
        for (int i = 0; i < title_id.length; i++) {
            sub2_parameter_title[i].setBackgroundColor(Color.rgb(0, 153, 204));
            sub2_parameter_msg[i].setBackgroundColor(Color.rgb(255, 255, 255));
        }
        for (int i = 0; i < title_id.length; i++) {
            sub2_parameter_title[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first argument tells setOnClickDeal which id array to match: 0 for the
                    // titles here, 1 for the message areas below.
                    setOnClickDeal(0, v.getId(), false);
                }
            });
            sub2_parameter_msg[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnClickDeal(1, v.getId(), false);
                }
            });
            //清除按钮
            sub2_parameter_bt[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the row whose clear button was pressed by matching the view id against
                    // clear_id.
                    int id = v.getId();
                    // Clears only the pressed item. Filling restarts at the first slot only when
                    // it is the item being filled; MeasureIndex stays where it was.
                    for (int i = 0; i < clear_id.length; i++) {
                        if(id==clear_id[i]){
                            sub2_parameter_value1[i].setText("");
                            sub2_parameter_value2[i].setText("");
                            sub2_parameter_value3[i].setText("");
                            sub2_parameter_value4[i].setText("");
                            sub2_parameter_value5[i].setText("");
                            sub2_parameter_value1[i].setVisibility(View.INVISIBLE);
                            sub2_parameter_value2[i].setVisibility(View.INVISIBLE);
                            sub2_parameter_value3[i].setVisibility(View.INVISIBLE);
                            sub2_parameter_value4[i].setVisibility(View.INVISIBLE);
                            sub2_parameter_value5[i].setVisibility(View.INVISIBLE);
                            if(i==MeasureIndex) MeasureCount=0;
                            break;
                        }
                    }
                }
            });

        }
        // Selects the first row, so the first reading has a target and the page shows one
        // highlighted row.
        setOnClickDeal(0, title_id[0], false);

    }

    /**
     * Highlights the tapped row and makes it the fill target. v picks the id array: 0 matches id
     * against title_id and 1 against msg_id. The matching row turns orange and yellow, every other
     * row grey and white, and filling restarts at slot 0 of the chosen row. An id that matches
     * nothing greys every row and leaves MeasureIndex and MeasureCount as they were.
     */
    private void setOnClickDeal(int v, int id,boolean flag){
        for (int i = 0; i < title_id.length; i++) {
            if((v == 0 && id==title_id[i]) || (v == 1 && id==msg_id[i])){
                sub2_parameter_title[i].setBackgroundColor(Color.rgb(237, 139, 0));
                sub2_parameter_msg[i].setBackgroundColor(Color.rgb(255, 204, 0));
                MeasureIndex = i;
                MeasureCount = 0;
                if(mToast != null){
                    mToast.cancel();
                }
                // The toast reads message14 followed by the row title.
                mToast = Toast.makeText(activity,context.getResources().getString(R.string.message14)+sub2_parameter_title[i].getText(),Toast.LENGTH_SHORT);
                mToast.show();
            }else{
                sub2_parameter_title[i].setBackgroundColor(Color.rgb(134, 142, 157));
                sub2_parameter_msg[i].setBackgroundColor(Color.rgb(255, 255, 255));
            }
        }
    }

    //修改车辆信息的AlertDialog
    public void showModifyAlertDialog(){
        // The dialog is built once; later calls only refill and rebind the same alert_view.
        if(alertDialog == null){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertDialog = alertBuilder.create();
            alertDialog.setView(alert_view,0,0,0,0);
        }
        ImageView iv_clear_title = alert_view.findViewById(R.id.sub2_dialog_car_clear_title);
        final EditText model_name = alert_view.findViewById(R.id.sub2_model_name_value);
        final EditText license_plate = alert_view.findViewById(R.id.sub2_license_plate_value);
        final EditText km_value = alert_view.findViewById(R.id.sub2_km_value_value);
        final EditText car_color = alert_view.findViewById(R.id.sub2_car_color_value);
        final EditText frame_no = alert_view.findViewById(R.id.sub2_frame_no_value);
        final EditText surveyor = alert_view.findViewById(R.id.sub2_surveyor_value);
        final EditText company = alert_view.findViewById(R.id.sub2_company_value);
        // The fields start from what the page shows, so cancelling changes nothing saved.
        model_name.setText(sub2_model_name_value.getText());
        license_plate .setText(sub2_license_plate_value.getText());
        km_value.setText(sub2_km_value_value.getText());
        car_color.setText(sub2_car_color_value.getText());
        frame_no.setText(sub2_frame_number_value.getText());
        surveyor.setText(sub2_surveyor_value.getText());
        company.setText(sub2_company_value.getText());
        Button bt_yes = alert_view.findViewById(R.id.sub2_dialog_yes);
        Button bt_no = alert_view.findViewById(R.id.sub2_dialog_no);
        // Setting the listeners on every call replaces the previous ones, so each button holds a
        // single listener.
        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The page views are updated first and the saved string is then built from them,
                // so the page and the file hold the same text.
                sub2_model_name_value.setText(model_name.getText().toString().replace(";", ""));
                sub2_license_plate_value .setText(license_plate.getText().toString().replace(";", ""));
                sub2_km_value_value.setText(km_value.getText().toString().replace(";", ""));
                sub2_car_color_value.setText(car_color.getText().toString().replace(";", ""));
                sub2_frame_number_value.setText(frame_no.getText().toString().replace(";", ""));
                sub2_surveyor_value.setText(surveyor.getText().toString().replace(";", ""));
                sub2_company_value.setText(company.getText().toString().replace(";", ""));

                try {
                    // Seven fields give six separators, and an empty field keeps its place: with
                    // no plate the string is m;;12000;red;f;s;c.
                    String txt = sub2_model_name_value.getText()+";"+
                            sub2_license_plate_value.getText()+";"+
                            sub2_km_value_value.getText()+";"+
                            sub2_car_color_value.getText()+";"+
                            sub2_frame_number_value.getText()+";"+
                            sub2_surveyor_value.getText()+";"+
                            sub2_company_value.getText();
                    // If the write throws, the page keeps the new values and only a stack trace is
                    // printed.
                    fileAdmin.writeFile(Context.MODE_PRIVATE, txt);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No closes the dialog and leaves the page and the file as they were.
                alertDialog.dismiss();
            }
        });
        iv_clear_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Empties only the dialog fields; the page and the file change only if Yes is
                    // pressed afterwards.
                    model_name.setText("");
                    license_plate .setText("");
                    km_value.setText("");
                    car_color.setText("");
                    frame_no.setText("");
                    surveyor.setText("");
                    company.setText("");
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(activity,R.string.message8,Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Asks which export to make, builds that file when Yes is pressed and hands it to a share
     * chooser. A new dialog and view are inflated on each call, so no state carries over except
     * file_share_type, which is reset here.
     */
    public void showSingleAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final AlertDialog shareAlertDialog = alertBuilder.create();
        View dialog_share = activity.getLayoutInflater().inflate(R.layout.dialog_share_sub2,null);
        shareAlertDialog.setView(dialog_share,0,0,0,0);

        TextView sub2_dialog_title=dialog_share.findViewById(R.id.sub2_dialog_title);
        sub2_dialog_title.setText(R.string.select_the_file);

        final RadioButton rb1 = dialog_share.findViewById(R.id.sub2_radioButton1);
        final RadioButton rb2 = dialog_share.findViewById(R.id.sub2_radioButton2);
        final RadioButton rb3 = dialog_share.findViewById(R.id.sub2_radioButton3);
        Button bt_yes = dialog_share.findViewById(R.id.sub2_dialog_yes);
        Button bt_no = dialog_share.findViewById(R.id.sub2_dialog_no);
        //更改确定和取消的文字
        bt_yes.setText(R.string.yes);
        bt_no.setText(R.string.no);
        // The spreadsheet option starts selected, matching file_share_type 0.
        rb1.setChecked(true);
        file_share_type=0;
        rb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler checks its own button and unchecks the other two, so exactly one
                // stays checked and file_share_type follows it.
                rb1.setChecked(true);
                rb2.setChecked(false);
                rb3.setChecked(false);
                file_share_type=0;
            }
        });
        rb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb1.setChecked(false);
                rb2.setChecked(true);
                rb3.setChecked(false);
                file_share_type=1;
            }
        });
        rb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb1.setChecked(false);
                rb2.setChecked(false);
                rb3.setChecked(true);
                file_share_type=2;
            }
        });
        //确定
        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen file is built on the UI thread after the dialog closes; each builder
                // returns null on failure, and then no share starts.
                shareAlertDialog.dismiss();
                File f=null;
                if(file_share_type == 0){
                    f=CreateMeasureCoatExcel();
                }
                if(file_share_type == 1){
                    f=CreateMeasureCoatJPEG();
                }
                if(file_share_type == 2){
                    f=CreateMeasureCoatTXT();
                }
                if(f!=null){
                    // The authority must match a FileProvider declared for this app whose paths
                    // cover getExternalFilesDir, or getUriForFile throws.
                    Uri share_file_url = FileProvider.getUriForFile(context,"com.evnodor.mycarcoating.FileProvider",f);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, share_file_url);
                    // The spreadsheet and the text file go out with the wildcard type; only the
                    // image gets image/jpeg.
                    if(file_share_type == 0 || file_share_type == 2) {
                        share.setType("*/*");
                    }else{
                        if(file_share_type == 1) {
                            share.setType("image/jpeg");
                        }
                    }
                    // Grants the receiving app read access to the content URI; without it that app
                    // could not open the file.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(share, ""));
                }
            }
        });
        //取消
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAlertDialog.dismiss();
            }
        });
        shareAlertDialog.show();
    }

    /**
     * Asks first, then wipes the readings of all rows; the vehicle details stay as they are.
     */
    public void showClearAlertDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        final AlertDialog clearAlertDialog = alertBuilder.create();
        View dialog_clear = activity.getLayoutInflater().inflate(R.layout.dialog_clear_sub2,null);
        clearAlertDialog.setView(dialog_clear,0,0,0,0);
        Button bt_yes = dialog_clear.findViewById(R.id.sub2_dialog_clear_yes);
        Button bt_no = dialog_clear.findViewById(R.id.sub2_dialog_clear_no);
        //确定
        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAlertDialog.dismiss();
                for (int i = 0; i < clear_id.length; i++) {
                    sub2_parameter_value1[i].setText("");
                    sub2_parameter_value2[i].setText("");
                    sub2_parameter_value3[i].setText("");
                    sub2_parameter_value4[i].setText("");
                    sub2_parameter_value5[i].setText("");
                    sub2_parameter_value1[i].setVisibility(View.INVISIBLE);
                    sub2_parameter_value2[i].setVisibility(View.INVISIBLE);
                    sub2_parameter_value3[i].setVisibility(View.INVISIBLE);
                    sub2_parameter_value4[i].setVisibility(View.INVISIBLE);
                    sub2_parameter_value5[i].setVisibility(View.INVISIBLE);
                }
                // Only the slot resets: MeasureIndex keeps the selected row, so the next reading
                // lands in slot 0 of that row.
                MeasureCount = 0;
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(activity,R.string.message8,Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
        //取消
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAlertDialog.dismiss();
            }
        });
        clearAlertDialog.show();
    }

    /**
     * Decodes one packet from the shared buffer and, when it holds a reading, shows it in the
     * current slot and advances the fill position. Layout: da[0..1] header 0xfe 0x81, da[2]
     * material code with 0xff meaning no reading, da[3] unit code, da[4..5] reading in tenths with
     * the high byte first, da[6..7] checksum. Only da[0] to da[7] are read. Returns false for a
     * wrong header or checksum, true otherwise.
     */
    private boolean GetDataCode(int[] da,int count){
        Log.i(TAG, "GetDataCode");
        int crc_h=0,crc_l=0;
        // Any other first two bytes return false with no toast, sound or vibration.
        if(da[0]==0xfe&&da[1]==0x81){
            // The checksum is the plain sum of bytes 0 to 5, split into a high and a low byte. For
            // fe 81 02 00 01 2C the sum is 430, so da[6] must be 1 and da[7] 174.
            crc_h = (da[0]+da[1]+da[2]+da[3]+da[4]+da[5])/256;//累加和的高八位
            crc_l = (da[0]+da[1]+da[2]+da[3]+da[4]+da[5])%256;//累加和的低八位
            if(crc_h==da[6]&&crc_l==da[7]){//校验高八位和低八位
                float value =0;
                String data =null,str=null,hint1="",val;
                // Code 0xff records nothing, but the packet still gets the toast, sound and
                // vibration below, and the sound is then chosen from value 0.
                if(da[2]!=0xff) {
                    // Bytes 4 and 5 form a value in tenths: 01 2C is 300, shown as 30.0.
                    value = (float) (da[4] * 256 + da[5]) / 10;
                    // From 100 upward the int cast drops the tenths: 04 D2 is 1234, so 123.4 shows
                    // as 123, and 03 E8 shows as 100.
                    if (value>=100) {
                        val = String.valueOf((int) value);
                    }else{
                        val = String.valueOf(value);
                    }
                    // The limits are strict: a value equal to high_data or low_data counts as
                    // within range and gets no hint.
                    byte bcolor=0;
                    if (value > Sub1ActionDeal.high_data) {
                        bcolor=2;
                        hint1 = context.getResources().getString(R.string.alarm_h);
                    } else if(value < Sub1ActionDeal.low_data){
                        bcolor=1;
                        hint1 = context.getResources().getString(R.string.alarm_l);
                    } else {
                        bcolor=0;
                    }
                    // Stored before the repaint, so SetBackgroundDeal can still colour this slot
                    // by level once it is no longer current.
                    value_bcolor[MeasureIndex][MeasureCount]=bcolor;
                    SetBackgroundDeal(value,MeasureIndex,MeasureCount);

                    // The material code becomes the first line of the slot text; its trailing \r\n
                    // puts the reading on a second line, which the spreadsheet and text exports
                    // remove.
                    if (da[2] == 0x01)  data = "NFe"  +" \r\n";
                    if (da[2] == 0x02)  data = "Fe"   +" \r\n";
                    if (da[2] == 0x03)  data = "FeZn" +" \r\n";
                    if (da[2] == 0x04)  data = "FeMp" +" \r\n";

                    // da[3] 0 picks the unit_um string and 1 the unit_mil string.
                    if (da[3] == 0)     str = context.getResources().getString(R.string.unit_um);
                    if (da[3] == 1)     str = context.getResources().getString(R.string.unit_mil);

                    // Slot text is the material line, the number, the unit and then any alarm
                    // hint, for example Fe, a line break, 30.0 and the unit_um text.
                    str = data+val+str+hint1;
                    // MeasureCount picks which of the row's five slot views is shown and filled.
                    if(MeasureCount==0) {
                        sub2_parameter_value1[MeasureIndex].setVisibility(View.VISIBLE);
                        sub2_parameter_value1[MeasureIndex].setText(str);
                    }
                    if(MeasureCount==1) {
                        sub2_parameter_value2[MeasureIndex].setVisibility(View.VISIBLE);
                        sub2_parameter_value2[MeasureIndex].setText(str);
                    }
                    if(MeasureCount==2) {
                        sub2_parameter_value3[MeasureIndex].setVisibility(View.VISIBLE);
                        sub2_parameter_value3[MeasureIndex].setText(str);
                    }
                    if(MeasureCount==3) {
                        sub2_parameter_value4[MeasureIndex].setVisibility(View.VISIBLE);
                        sub2_parameter_value4[MeasureIndex].setText(str);
                    }
                    if(MeasureCount==4) {
                        sub2_parameter_value5[MeasureIndex].setVisibility(View.VISIBLE);
                        sub2_parameter_value5[MeasureIndex].setText(str);
                    }

                    if(MeasureCount==0){
                        // The first reading of a row scrolls to it and highlights it. Each row
                        // above adds H plus H/25 pixels: with H at 100, row 3 scrolls to 300 + 4*3
                        // = 312. The setOnClickDeal call resets MeasureCount to 0, which it
                        // already is, and the toast below replaces its toast.
                        int H = sub2_parameter1_layout.getHeight();
                        //滚动到当前测量项
                        sub2_scroll.scrollTo(0, H*MeasureIndex+(H/25)*MeasureIndex);
                        setOnClickDeal(0,title_id[MeasureIndex], true);
                    }

                    // After the fifth slot the fill moves to the next row, and after row 16 it
                    // wraps to row 0, where new readings replace the old text.
                    MeasureCount++;
                    if(MeasureCount>=5){
                        MeasureCount=0;
                        MeasureIndex++;
                        if(MeasureIndex>=title_id.length) {
                            MeasureIndex = 0;
                        }
                    }
                }

                // Every packet that passes the checks shows message13, with or without a reading.
                if(mToast != null){
                    mToast.cancel();
                }
                mToast = Toast.makeText(activity,R.string.message13,Toast.LENGTH_SHORT);
                mToast.show();

                // A new player is created for each packet and the previous one released, so only
                // the latest sound plays.
                if(Sub3ActionDeal.sound_switch_status==true){
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    // The sound follows the same strict limits as the slot colour: the high_data
                    // sound above, the low_data sound below, warning2 otherwise.
                    if(value > Sub1ActionDeal.high_data) {
                        mediaPlayer = MediaPlayer.create(context, R.raw.high_data);
                    }else{
                        if(value < Sub1ActionDeal.low_data) {
                            mediaPlayer = MediaPlayer.create(context, R.raw.low_data);
                        }else{
                            mediaPlayer = MediaPlayer.create(context, R.raw.warning2);
                        }
                    }
                    mediaPlayer.start();
                }

                // One 200 ms buzz per accepted packet when vibration is on.
                if(Sub3ActionDeal.vibration_status==true) {
                    vibrator.vibrate(200);
                }

                // True means the header and checksum matched, whether or not a reading was shown.
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Repaints the slot backgrounds after a reading. The given slot gets the current drawable
     * chosen from value; every other slot of all 17 rows gets the plain drawable for its stored
     * level in value_bcolor. The parameters shadow the fields of the same names and receive their
     * values.
     */
    private void SetBackgroundDeal(float value,int MeasureIndex,int MeasureCount){
        int bcolor;
        if(value > Sub1ActionDeal.high_data) {
            bcolor = R.drawable.value_bg_current_shape_hi;
        }else{
            if(value < Sub1ActionDeal.low_data ) {
                bcolor = R.drawable.value_bg_current_shape_lo;
            }else{
                bcolor = R.drawable.value_bg_current_shape;
            }
        }
        if(MeasureCount==0) {
            sub2_parameter_value1[MeasureIndex].setBackgroundResource(bcolor);
        }
        if(MeasureCount==1) {
            sub2_parameter_value2[MeasureIndex].setBackgroundResource(bcolor);
        }
        if(MeasureCount==2) {
            sub2_parameter_value3[MeasureIndex].setBackgroundResource(bcolor);
        }
        if(MeasureCount==3) {
            sub2_parameter_value4[MeasureIndex].setBackgroundResource(bcolor);
        }
        if(MeasureCount==4) {
            sub2_parameter_value5[MeasureIndex].setBackgroundResource(bcolor);
        }
        // Covers all 85 slots, hidden ones included, so the slot that was current before loses its
        // highlight.
        for (int i = 0; i < title_id.length; i++) {
            for (int j = 0; j < 5; j++) {
                if (i != MeasureIndex || j != MeasureCount) {
                    // bcolor is reused: it first holds the stored level, then the drawable id for
                    // that level.
                    bcolor = value_bcolor[i][j];
                    if(bcolor==2){
                        bcolor=R.drawable.value_bg_shape_hi;
                    }else{
                        if(bcolor==1){
                            bcolor=R.drawable.value_bg_shape_lo;
                        }else{
                            bcolor=R.drawable.value_bg_shape;
                        }
                    }

                    if (j == 0) sub2_parameter_value1[i].setBackgroundResource(bcolor);
                    if (j == 1) sub2_parameter_value2[i].setBackgroundResource(bcolor);
                    if (j == 2) sub2_parameter_value3[i].setBackgroundResource(bcolor);
                    if (j == 3) sub2_parameter_value4[i].setBackgroundResource(bcolor);
                    if (j == 4) sub2_parameter_value5[i].setBackgroundResource(bcolor);
                }
            }
        }
    }

    /**
     * Builds the timestamp part of export file names: year, week of year, day of month, an
     * underscore, then hour, minute and second, each padded to at least two digits. %02d only
     * pads, so the year keeps all its digits, while week 5 becomes 05 and hour 9 becomes 09. Two
     * exports of one type made within the same second get the same name.
     */
    static String GetFileNameTime(){
        String tran_year,tran_week,tran_day,tran_h,tran_m,tran_s;
        Calendar calendar = Calendar.getInstance();
        tran_year = String.format("%02d", calendar.get(Calendar.YEAR));
        tran_week = String.format("%02d", calendar.get(Calendar.WEEK_OF_YEAR));//使用年中的周数
        tran_day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + "_";
        tran_h = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));//24小时制
        tran_m = String.format("%02d", calendar.get(Calendar.MINUTE));
        tran_s = String.format("%02d", calendar.get(Calendar.SECOND));
        return tran_year+tran_week+tran_day+tran_h+tran_m+tran_s;
    }

    /**
     * Shortcut for resource strings, used by the export builders for their labels.
     */
    private String getString(int id){
        return context.getResources().getString(id);
    }

    //生成Excel数据列文件
    public File CreateMeasureCoatExcel(){
        // Writes the report as a spreadsheet in the app's external files directory and returns the
        // file, or null if any exception occurs. Column 0 holds the labels and column 1 the
        // vehicle data; row 10 starts the reading table, whose rows 11 to 27 hold each title and
        // its five slots in columns 1 to 5.
        File Measure_File = null;
        //创建Excel文件
        String Measure_File_name;
        String[] Car_Columns,Car_Data;

        String tt= format.format(new java.util.Date());
        // Eight labels that pair by index with Car_Data below; the eighth pair is the export time.
        Car_Columns = new String[]{getString(R.string.brand_model), getString(R.string.car_number), getString(R.string.mileage), getString(R.string.body_color),
                                   getString(R.string.frame_number),getString(R.string.inspector), getString(R.string.testing_unit),
                                   getString(R.string.testing_time)};
        Car_Data    = new String[]{sub2_model_name_value.getText().toString(), sub2_license_plate_value.getText().toString(), sub2_km_value_value.getText().toString(), sub2_car_color_value.getText().toString(),
                                   sub2_frame_number_value.getText().toString(), sub2_surveyor_value.getText().toString(), sub2_company_value.getText().toString(),
                                   tt};

        // App-specific external directory; a FileProvider path has to cover it for the share step.
        String Folder_Path = context.getExternalFilesDir(null).getPath();
        // The name is message15, then the timestamp, then the extension.
        Measure_File_name = Folder_Path+"/"+getString(R.string.message15)+GetFileNameTime()+".xls";
        try {
            Measure_File = new File(Measure_File_name);
            WritableWorkbook writebook = Workbook.createWorkbook(Measure_File);
            WritableSheet sheet = writebook.createSheet("sheet1", 0);
            // Label takes the column, then the row: this heading sits at column 0, row 0.
            Label label = new Label(0, 0, getString(R.string.message16));
            sheet.addCell(label);
            // Rows 1 to 8 take the labels in column 0 and the matching values in column 1; row 9
            // stays empty.
            for (int j = 0; j < 8; j++) {
                label = new Label(0, j+1, Car_Columns[j]);
                sheet.addCell(label);
            }
            for (int j = 0; j < 8; j++) {
                label = new Label(1, j+1, Car_Data[j]);
                sheet.addCell(label);
            }
            label = new Label(0, 10, getString(R.string.message17));
            sheet.addCell(label);
            // Page row k goes to sheet row k+11, so row 0 is at 11 and row 16 at 27.
            for(int k=0;k<title_id.length;k++){
                label = new Label(0, k+11, sub2_parameter_title[k].getText().toString());sheet.addCell(label);
                // \r\n is removed so the material and the reading share one line in the cell.
                label = new Label(1, k+11, sub2_parameter_value1[k].getText().toString().replace("\r\n",""));sheet.addCell(label);
                label = new Label(2, k+11, sub2_parameter_value2[k].getText().toString().replace("\r\n",""));sheet.addCell(label);
                label = new Label(3, k+11, sub2_parameter_value3[k].getText().toString().replace("\r\n",""));sheet.addCell(label);
                label = new Label(4, k+11, sub2_parameter_value4[k].getText().toString().replace("\r\n",""));sheet.addCell(label);
                label = new Label(5, k+11, sub2_parameter_value5[k].getText().toString().replace("\r\n",""));sheet.addCell(label);
            }

            // The cells reach the file through write(); close() then releases it.
            writebook.write();
            writebook.close();

            if(mToast != null){
                mToast.cancel();
            }
            mToast = Toast.makeText(activity,getString(R.string.message11)+Measure_File_name,Toast.LENGTH_SHORT);
            mToast.show();
            return Measure_File;
        } catch (Exception e) {
            // Any failure, jxl write errors included, lands here and the method returns null, so
            // no share starts.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the same report as the spreadsheet onto an image of at least 2000 x 2100 pixels and
     * saves it as JPEG at quality 100.
     */
    public File CreateMeasureCoatJPEG() {
        // Draws the report on a grid of square cells, each 10 dp, with the text size set to one
        // cell.
        File Measure_File = null;
        String Measure_File_name;
        String[] Car_Columns,Car_Data;
        //测试时间
        String tt= format.format(new java.util.Date());
        Car_Columns = new String[]{getString(R.string.brand_model), getString(R.string.car_number), getString(R.string.mileage), getString(R.string.body_color),
                getString(R.string.frame_number),getString(R.string.inspector), getString(R.string.testing_unit),
                getString(R.string.testing_time)};
        Car_Data    = new String[]{sub2_model_name_value.getText().toString(), sub2_license_plate_value.getText().toString(), sub2_km_value_value.getText().toString(), sub2_car_color_value.getText().toString(),
                sub2_frame_number_value.getText().toString(), sub2_surveyor_value.getText().toString(), sub2_company_value.getText().toString(),
                tt};

        Resources r = context.getResources();
        float dd = r.getDisplayMetrics().density;
        // cell_X and cell_Y are 10 dp in pixels: at density 2.0 each is 20 px.
        float cell_X = dd*10;
        float cell_Y = dd*10;
        // The table is 62 cells wide and about 61 cells tall, so at density 3 it takes 1860 x
        // 1830 px. The image grows with the density so that the whole table fits.
        int B_X = Math.max(2000, (int) (cell_X*64));
        int B_Y = Math.max(2100, (int) (cell_Y*63));
        // ARGB_4444 uses 2 bytes per pixel, so a 2000 x 2100 image takes about 8.4 MB.
        Bitmap newb = Bitmap.createBitmap(B_X, B_Y, Bitmap.Config.ARGB_4444 );
        // A new bitmap starts transparent, so it is filled white before drawing.
        newb.eraseColor(Color.WHITE);
        Canvas cv = new Canvas( newb );

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK); // 设置黑色
        p.setDither(true); // 设置防抖动
        p.setFilterBitmap(true); //对Bitmap进行滤波处理
        // The text size equals one cell, and drawText's y is the baseline, so each line sits on
        // its row.
        p.setTextSize((int)cell_X);

        // Rows are two cells apart: the heading at y = 2 cells, the eight vehicle lines at 4 to 18
        // cells, labels at x = 2 cells and values at x = 10 cells.
        cv.drawText(getString(R.string.message16), cell_X*2, cell_Y*2, p);
        for (int j = 0; j < 8; j++) {
            cv.drawText(Car_Columns[j], cell_X*2, cell_Y*2*(j+2), p);
        }
        for (int j = 0; j < 8; j++) {
            cv.drawText(Car_Data[j], cell_X*2*5, cell_Y*2*(j+2), p);
        }
        // The table heading sits at 24 cells, leaving a gap below the vehicle block.
        cv.drawText(getString(R.string.message17), cell_X*2, cell_Y*2*(2+8+2), p);
        for(int k=0;k<title_id.length;k++){
            // Page row k is drawn at 2*(k+14) cells, from 28 for row 0 to 60 for row 16; titles
            // start at x = 3 cells and the five slots at 13, 23, 33, 43 and 53 cells.
            cv.drawText(sub2_parameter_title[k].getText().toString(), cell_X*3,cell_Y*2*(k+2+8+4),p);
            cv.drawText(sub2_parameter_value1[k].getText().toString(), cell_X*13,cell_Y*2*(k+2+8+4),p);
            cv.drawText(sub2_parameter_value2[k].getText().toString(), cell_X*23,cell_Y*2*(k+2+8+4),p);
            cv.drawText(sub2_parameter_value3[k].getText().toString(), cell_X*33,cell_Y*2*(k+2+8+4),p);
            cv.drawText(sub2_parameter_value4[k].getText().toString(), cell_X*43,cell_Y*2*(k+2+8+4),p);
            cv.drawText(sub2_parameter_value5[k].getText().toString(), cell_X*53,cell_Y*2*(k+2+8+4),p);
        }
        //绘制表格横线
        cv.drawLine(cell_X*2, cell_Y*2*(2+8+3)+cell_Y/2,cell_X*62, cell_Y*2*(2+8+3)+cell_Y/2, p);
        // Horizontal rules lie half a cell below each baseline: the first at 26.5 cells under the
        // table heading, then one under each of the 17 rows, the last at 60.5 cells.
        for(int z = 0; z < 17; z++){
            cv.drawLine(cell_X*2, cell_Y*2*(z+2+8+4)+cell_Y/2,cell_X*62, cell_Y*2*(z+2+8+4)+cell_Y/2, p);
        }
        //绘制表格竖线
        for(int z = 0; z < 7; z++) {
            // Seven vertical rules at x = 2, 12, 22 up to 62 cells split the table into a title
            // column and five slot columns, running from 26.5 to 60.5 cells.
            cv.drawLine(cell_X*2+z*10*cell_X, cell_Y*2*(2+8+3)+cell_Y/2,cell_X*2+z*10*cell_X, cell_Y*2*(2+8+4+16)+cell_Y/2, p);
        }

        String Folder_Path = context.getExternalFilesDir(null).getPath();
        Measure_File_name = Folder_Path+"/"+getString(R.string.message15)+GetFileNameTime()+".jpeg";
        try {
            Measure_File = new File(Measure_File_name);
            FileOutputStream fos=new FileOutputStream(Measure_File);
            // Quality 100 is the highest JPEG setting; JPEG keeps no alpha, which is why the white
            // fill matters.
            newb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            if(mToast != null){
                mToast.cancel();
            }
            mToast = Toast.makeText(activity,getString(R.string.message11)+Measure_File_name,Toast.LENGTH_SHORT);
            mToast.show();
            return Measure_File;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the caller then skips sharing.
        return null;
    }

    /**
     * Writes the report as plain text: the heading, a blank line, eight lines of label and value,
     * two blank lines, the table heading, a blank line, then one line per row with the title, a
     * colon and the five slots, separated by spaces. Every line ends with \r\n. Returns the file,
     * or null if opening or writing throws.
     */
    public File CreateMeasureCoatTXT(){
        File Measure_File = null;
        String Measure_File_name;
        String[] Car_Columns,Car_Data;
        //测试时间
        String tt= format.format(new java.util.Date());
        Car_Columns = new String[]{getString(R.string.brand_model), getString(R.string.car_number), getString(R.string.mileage), getString(R.string.body_color),
                                   getString(R.string.frame_number),getString(R.string.inspector), getString(R.string.testing_unit),
                                   getString(R.string.testing_time)};
        Car_Data    = new String[]{sub2_model_name_value.getText().toString(), sub2_license_plate_value.getText().toString(), sub2_km_value_value.getText().toString(), sub2_car_color_value.getText().toString(),
                sub2_frame_number_value.getText().toString(), sub2_surveyor_value.getText().toString(), sub2_company_value.getText().toString(),
                tt};

        String Folder_Path = context.getExternalFilesDir(null).getPath();
        Measure_File_name = Folder_Path+"/"+getString(R.string.message15)+GetFileNameTime()+".txt";
        try {
            Measure_File = new File(Measure_File_name);
            FileOutputStream fout = new FileOutputStream(Measure_File);
            // getBytes encodes with the platform default charset, which is UTF-8 on Android.
            fout.write(getString(R.string.message16).getBytes());
            fout.write("\r\n".getBytes());
            fout.write("\r\n".getBytes());
            // Car_Columns and Car_Data both hold eight entries and pair by index.
            for (int i = 0; i < Car_Columns.length; i++) {
                fout.write(Car_Columns[i].getBytes());
                fout.write("    ".getBytes());
                fout.write(Car_Data[i].getBytes());
                fout.write("\r\n".getBytes());
            }

            fout.write("\r\n".getBytes());
            fout.write("\r\n".getBytes());
            fout.write(getString(R.string.message17).getBytes());
            fout.write("\r\n".getBytes());
            fout.write("\r\n".getBytes());
            for (int j = 0; j<title_id.length; j++) {
                // \r\n is removed from the titles and slots so each row stays on one line; empty
                // slots still leave their separators, which keeps the columns in place.
                fout.write(sub2_parameter_title[j].getText().toString().replace("\r\n","").getBytes());
                fout.write(":  ".getBytes());
                fout.write(sub2_parameter_value1[j].getText().toString().replace("\r\n","").getBytes());
                fout.write("    ".getBytes());
                fout.write(sub2_parameter_value2[j].getText().toString().replace("\r\n","").getBytes());
                fout.write("    ".getBytes());
                fout.write(sub2_parameter_value3[j].getText().toString().replace("\r\n","").getBytes());
                fout.write("    ".getBytes());
                fout.write(sub2_parameter_value4[j].getText().toString().replace("\r\n","").getBytes());
                fout.write("    ".getBytes());
                fout.write(sub2_parameter_value5[j].getText().toString().replace("\r\n","").getBytes());
                fout.write("\r\n".getBytes());
            }
            fout.close();

            if(mToast != null){
                mToast.cancel();
            }
            mToast = Toast.makeText(activity,getString(R.string.message11)+Measure_File_name,Toast.LENGTH_SHORT);
            mToast.show();
            return Measure_File;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
