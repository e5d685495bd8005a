/*
 * Backs the settings page. It loads, shows and saves the thickness limits, the sound and vibration
 * switches and the instrument's Bluetooth name. The constructor reads the limits and switches from
 * private files into static fields shared with Sub1ActionDeal and other classes. FindID then binds
 * the given layout's views, fills them from those statics and wires the buttons.
 * showModifyAlertDialog edits one limit or the name, and writes the change both to the statics and
 * to the files. FindID must run before a dialog's yes button is used, because that handler updates
 * the text views that FindID binds.
 */
package com.evnodor.mycarcoating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Sub3ActionDeal {
   private final String TAG = Sub3ActionDeal.class.getSimpleName();
   private RelativeLayout sub3_layot;
   private TextView sub3_upper_value;
   private Button sub3_upper_modify;
   private TextView sub3_lower_value;
   private Button sub3_lower_modify;
   /**
    * Static and shared with other classes. Saved to switch.bin and read back when the pages are
    * created.
    */
   public static boolean sound_switch_status = true;
   private ImageView sub3_sound_switch_status;
   /**
    * Saved with sound_switch_status in switch.bin, as the part after ';'.
    */
   public static boolean vibration_status = true;
   private ImageView sub3_vibration_status;
   private Context context;
   private TextView sub3_version_code;
   private Activity activity;
   private Handler mHandler;
   private Runnable mTimer;
   private Toast mToast;
   /**
    * Each file holds plain text: limits as "high;low", history as a single "type;mac;name" record,
    * switches as "sound;vibration", and names as one "mac;name" line per rename.
    */
   private FileAdmin fileLimitAdmin;
   private FileAdmin fileHistoryAdmin;
   private FileAdmin fileSwitchAdmin;
   private FileAdmin fileBleNameAdmin;
   /**
    * Holds the dialog that showModifyAlertDialog created most recently; its button listeners
    * dismiss the dialog through this field.
    */
   private AlertDialog alertDialog;
   private TextView sub3_ble_name_value;
   private TextView sub3_ble_mac_value;
   private Button sub3_ble_name_modify;

   public Sub3ActionDeal(Activity ac, Context co) {
      activity = ac;
      context = co;
      fileLimitAdmin = new FileAdmin(context, "upper_lower_value.bin");
      fileHistoryAdmin = new FileAdmin(context, "ble_history_mac.bin");
      fileSwitchAdmin = new FileAdmin(context, "switch.bin");
      fileBleNameAdmin = new FileAdmin(context, "ble_name.bin");
      try {
         // "high;low" and "sound;vibration", as written below. A missing file keeps the defaults.
         String limits = fileLimitAdmin.readFile();
         if (limits != null) {
            // Example: "120;40" gives high_data 120 and low_data 40.
            Sub1ActionDeal.high_data = Integer.parseInt(limits.substring(0, limits.indexOf(";")));
            Sub1ActionDeal.low_data = Integer.parseInt(limits.substring(limits.indexOf(";") + 1));
         }
         String switches = fileSwitchAdmin.readFile();
         if (switches != null) {
            // "false;true" gives sound off and vibration on; content without the exact "true;"
            // prefix or ";true" suffix reads as off.
            sound_switch_status = switches.startsWith("true;");
            vibration_status = switches.endsWith(";true");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reports whether FindID has already bound a layout.
    */
   public boolean GetFindIDStatus() {
      if (sub3_layot != null)
         return true;
      return false;
   }

   /**
    * Shows the statics as they stand at bind time, so the constructor's file load appears here;
    * the two limit lines show the value followed by " μm".
    */
   public void FindID(RelativeLayout layout) {
      sub3_layot = layout;
      sub3_upper_value = layout.findViewById(R.id.sub3_upper_value);
      sub3_upper_modify = layout.findViewById(R.id.sub3_upper_modify);
      sub3_upper_modify.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showModifyAlertDialog(0);
         }
      });
      sub3_lower_value = layout.findViewById(R.id.sub3_lower_value);
      sub3_lower_modify = layout.findViewById(R.id.sub3_lower_modify);
      sub3_lower_modify.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showModifyAlertDialog(1);
         }
      });
      sub3_upper_value.setText(context.getResources().getString(R.string.upper_limit_value) + Sub1ActionDeal.high_data + " " + "μm");
      sub3_lower_value.setText(context.getResources().getString(R.string.lower_limit_value) + Sub1ActionDeal.low_data + " " + "μm");

      sub3_sound_switch_status = layout.findViewById(R.id.sub3_sound_switch_status);
      sub3_sound_switch_status.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               // Both flags are written together, so a tap on sound while both are on writes
               // "false;true".
               sound_switch_status = !sound_switch_status;
               fileSwitchAdmin.writeFile(Context.MODE_PRIVATE, sound_switch_status + ";" + vibration_status);
               if (sound_switch_status)
                  sub3_sound_switch_status.setImageResource(R.drawable.ic_settings_on);
               else
                  sub3_sound_switch_status.setImageResource(R.drawable.ic_settings_off);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      });

      sub3_vibration_status = layout.findViewById(R.id.sub3_vibration_status);
      sub3_vibration_status.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               vibration_status = !vibration_status;
               fileSwitchAdmin.writeFile(Context.MODE_PRIVATE, sound_switch_status + ";" + vibration_status);
               if (vibration_status)
                  sub3_vibration_status.setImageResource(R.drawable.ic_settings_on);
               else
                  sub3_vibration_status.setImageResource(R.drawable.ic_settings_off);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      });

      if (sound_switch_status)
         sub3_sound_switch_status.setImageResource(R.drawable.ic_settings_on);
      else
         sub3_sound_switch_status.setImageResource(R.drawable.ic_settings_off);
      if (vibration_status) {
         sub3_vibration_status.setImageResource(R.drawable.ic_settings_on);
      } else
         sub3_vibration_status.setImageResource(R.drawable.ic_settings_off);

      sub3_version_code = layout.findViewById(R.id.sub3_version_code);
      // The version shown is a fixed literal and is not read from the package.
      sub3_version_code.setText(context.getResources().getString(R.string.version) + "1.4");

      sub3_ble_name_value = layout.findViewById(R.id.sub3_ble_name_value);
      sub3_ble_mac_value = layout.findViewById(R.id.sub3_ble_mac_value);
      sub3_ble_name_modify = layout.findViewById(R.id.sub3_ble_name_modify);
      sub3_ble_name_modify.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Toast.makeText(context, context.getResources().getString(R.string.message20), Toast.LENGTH_SHORT).show();
            showModifyAlertDialog(2);
         }
      });
      // Name and MAC come from the static GattAttributes fields when the layout is bound;
      // afterwards only the rename dialog updates the name text.
      sub3_ble_name_value.setText(context.getResources().getString(R.string.instrument_name) + GattAttributes.deviceName);
      sub3_ble_mac_value.setText(context.getResources().getString(R.string.instrument_bluetooth_MAC_address) + GattAttributes.deviceMac);

      mHandler = new Handler();
      mTimer = new Runnable() {
         @Override
         public void run() {
         }
      };
      mHandler.postDelayed(mTimer, 50); // 50ms
   }

   /**
    * select 0 edits the upper limit, 1 the lower limit and 2 the device name; the single EditText
    * is set up separately for each mode.
    */
   public void showModifyAlertDialog(int select) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
      alertDialog = alertBuilder.create();
      View view = activity.getLayoutInflater().inflate(R.layout.dialog_modify_sub3, null);
      alertDialog.setView(view, 0, 0, 0, 0);

      EditText et = view.findViewById(R.id.sub3_editText_modify);
      TextView sub3_dialog_title = view.findViewById(R.id.sub3_dialog_title);
      if ((select == 0) || (select == 1)) {
         sub3_dialog_title.setText(R.string.enter_tmodified_value);
         et.setInputType(InputType.TYPE_CLASS_NUMBER);
         // Digits-only input capped at four characters keeps the value within 0 to 9999, so
         // parseInt below cannot overflow.
         et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
         if (select == 0)
            et.setText(String.valueOf(Sub1ActionDeal.high_data));
         if (select == 1)
            et.setText(String.valueOf(Sub1ActionDeal.low_data));
         et.setSelection(et.getText().length());
      }
      if (select == 2) {
         sub3_dialog_title.setText(R.string.enter_tmodified_name);
         et.setInputType(InputType.TYPE_CLASS_TEXT);
         et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
         et.setText(GattAttributes.deviceName);
         et.setSelection(et.getText().length());
      }

      Button bt_yes = view.findViewById(R.id.sub3_dialog_yes);
      Button bt_no = view.findViewById(R.id.sub3_dialog_no);
      bt_yes.setText(R.string.yes);
      bt_no.setText(R.string.no);

      bt_yes.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            alertDialog.dismiss();
            if ((select == 0) || (select == 1)) {
               // Input that is empty after trimming leaves the limit unchanged and writes nothing.
               String new_value = et.getText().toString().trim();
               if (new_value != null) {
                  if (new_value.length() > 0) {
                     int new_data = Integer.parseInt(new_value);
                     if (select == 0) {
                        Sub1ActionDeal.high_data = new_data;
                        sub3_upper_value.setText(context.getResources().getString(R.string.upper_limit_value) + new_data + " " + "μm");
                     }
                     if (select == 1) {
                        Sub1ActionDeal.low_data = new_data;
                        sub3_lower_value.setText(context.getResources().getString(R.string.lower_limit_value) + new_data + " " + "μm");
                     }

                     try {
                        // Both limits are rewritten in the constructor's format; raising the upper
                        // limit to 150 while the lower limit is 40 writes "150;40".
                        fileLimitAdmin.writeFile(Context.MODE_PRIVATE, Sub1ActionDeal.high_data + ";" + Sub1ActionDeal.low_data);
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
            if (select == 2) {
               // ';' separates fields in both name files, so it is removed from the name; "ab;c"
               // is saved as "abc".
               String new_value = et.getText().toString().replace(";", "");
               if (new_value != null) {
                  if (new_value.length() > 0) {
                     GattAttributes.deviceName = new_value;
                     sub3_ble_name_value.setText(context.getResources().getString(R.string.instrument_name) + new_value);
                     try {
                        // Overwrites the history file with a single "type;mac;name" record, the
                        // type being that of the connected gauge.
                        fileHistoryAdmin.writeFile(Context.MODE_PRIVATE, GattAttributes.deviceType + ";" + GattAttributes.deviceMac + ";" + new_value);
                        // Appends rather than overwrites, so each rename adds another "mac;name"
                        // line, and a MAC renamed twice has two lines.
                        fileBleNameAdmin.writeFile(Context.MODE_APPEND, GattAttributes.deviceMac + ";" + new_value + "\r\n");
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
      });
      bt_no.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            alertDialog.dismiss();
         }
      });
      alertDialog.show();
   }
}
