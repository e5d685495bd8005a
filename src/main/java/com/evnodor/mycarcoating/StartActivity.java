/*
 * Launch screen: it collects the user's consent, requests the Bluetooth and location permissions
 * and, once these are granted, opens DeviceDealActivity. onCreate reads FirstOpen.bin. If the file
 * already records consent, it requests permissions straight away; otherwise it shows the consent
 * dialog, whose yes button saves consent and then requests permissions, and whose no button closes
 * the activity. The enter button checks the permissions again on every tap before it navigates. In
 * parallel, a 50 ms Handler loop runs a one-time update check in two steps. That loop keeps
 * reposting itself until onDestroy removes it.
 */
package com.evnodor.mycarcoating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lantevan.pgyersdk.PgyerSDKManager;
import com.lantevan.pgyersdk.callback.CheckoutCallBack;
import com.lantevan.pgyersdk.model.CheckSoftModel;

import java.io.IOException;

public class StartActivity extends Activity {
   private final String TAG = StartActivity.class.getSimpleName();
   private Button start_into_button;
   private RelativeLayout start_user_protocols_policies;
   /**
    * Requested on Android 12 (S) and later, where Bluetooth scan and connect are runtime
    * permissions alongside fine location.
    */
   String[] user_permissions1 = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
   /**
    * Requested on Android 11 (R) and earlier; because R is the level right below S, exactly one of
    * the two arrays applies on any device.
    */
   String[] user_permissions2 = {Manifest.permission.ACCESS_FINE_LOCATION};
   private Handler mHandler;
   private Runnable mTimer;
   /**
    * Set when the first-open file shows that consent was already given, which skips the consent
    * dialog.
    */
   private boolean is_open_again = false;
   private FileAdmin fileFirstOpenAdmin;

   /**
    * Works with updata_step to drive mTimer: step 0 starts the SDK, and step 1 launches the check
    * once and clears this flag, so later ticks only repost.
    */
   private boolean is_updata_cmd = true;
   private int updata_step = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_start);

      // The file holds "true" once the user has accepted the consent dialog; a null or failed read
      // leaves is_open_again false, so the dialog shows again.
      fileFirstOpenAdmin = new FileAdmin(getApplicationContext(), "FirstOpen.bin");
      String result = null;
      try {
         result = fileFirstOpenAdmin.readFile();
      } catch (IOException e) {
         e.printStackTrace();
      }
      if ((result != null) && result.endsWith("true")) {
         is_open_again = true;
      }

      start_into_button = findViewById(R.id.start_into_button);
      // Checks every required permission on each tap instead of relying on
      // onRequestPermissionsResult; a single missing permission blocks entry and shows a toast.
      start_into_button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            boolean permission_missing = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               for (int j = 0; j < user_permissions1.length; j++) {
                  if (ContextCompat.checkSelfPermission(getApplicationContext(), user_permissions1[j]) != PackageManager.PERMISSION_GRANTED) {
                     permission_missing = true;
                  }
               }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
               for (int j = 0; j < user_permissions2.length; j++) {
                  if (ContextCompat.checkSelfPermission(getApplicationContext(), user_permissions2[j]) != PackageManager.PERMISSION_GRANTED) {
                     permission_missing = true;
                  }
               }
            }
            if (!permission_missing) {
               Intent intent = new Intent(StartActivity.this, DeviceDealActivity.class);
               startActivity(intent);
               overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            } else {
               Toast.makeText(StartActivity.this, R.string.message4, Toast.LENGTH_SHORT).show();
            }
         }
      });
      start_user_protocols_policies = findViewById(R.id.start_user_protocols_policies);
      start_user_protocols_policies.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showUserProtocolsDialog(1);
         }
      });

      // Tick trace: about 50 ms after onCreate the SDK is initialised, about 50 ms later the
      // version check starts, and every later tick only reposts itself until onDestroy removes it.
      mHandler = new Handler();
      mTimer = new Runnable() {
         @Override
         public void run() {
            if (is_updata_cmd) {
               if (updata_step == 0) {
                  initPgyerSDK(getApplication());
                  updata_step = 1;
               } else if (updata_step == 1) {
                  updata_step = 2;
                  is_updata_cmd = false;
                  // The step and the flag change before this asynchronous call, so no later tick
                  // can start a second check.
                  PgyerSDKManager.checkVersionUpdate(StartActivity.this, new CheckoutCallBack() {
                     @Override
                     public void onNewVersionExist(CheckSoftModel checkSoftModel) {
                        // The negative slot carries the yes label and opens the download page in a
                        // browser; the positive slot, labelled no, only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                        builder.setTitle(R.string.new_version_found);
                        builder.setMessage(R.string.version_found_txt);
                        builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              Uri uri = Uri.parse("https://www.lantevan.com/APP_SHORTCUT_KEY");// 指定网址
                              Intent intent = new Intent(Intent.ACTION_VIEW, uri); // 创建Intent意图
                              startActivity(intent);                                       // 激活该Intent
                           }
                        });
                        builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                           }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                     }

                     // Nothing is shown when the app is already current or when the check fails.
                     @Override
                     public void onNonentityVersionExist(String s) {

                     }

                     @Override
                     public void onFail(String s) {

                     }
                  });
               }
            }
            mHandler.postDelayed(mTimer, 50); // 50ms
         }
      };
      mHandler.postDelayed(mTimer, 50); // 50ms

      // On first run consent comes first, and permissions are requested only after yes; later runs
      // request permissions straight away.
      if (is_open_again == false)
         showUserProtocolsDialog(0);
      else
         UserApplyBleLocation();
   }

   private static void initPgyerSDK(Context application) {
      new PgyerSDKManager.Init()
              .setContext(application)
              .start();
   }

   /**
    * select 0 is the first-run consent form with yes and no; select 1 is the read-only view opened
    * from the policies link, with a single ok button. Any other value leaves all three buttons as
    * the layout sets them.
    */
   public void showUserProtocolsDialog(int select) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      final AlertDialog userProtocolsDialog = alertBuilder.create();
      View view = getLayoutInflater().inflate(R.layout.dialog_user_consent, null);
      userProtocolsDialog.setView(view, 0, 0, 0, 0);
      userProtocolsDialog.setCanceledOnTouchOutside(false);
      // Only the first press of back counts, through the repeat count of 0, and it closes the
      // whole activity even in view-only mode; returning false still lets the dialog handle the
      // key as well.
      userProtocolsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
               StartActivity.this.finish();
            }
            return false;
         }
      });

      Button bt_ok = view.findViewById(R.id.user_protocols_dialog_ok);
      Button bt_yes = view.findViewById(R.id.user_protocols_dialog_yes);
      Button bt_no = view.findViewById(R.id.user_protocols_dialog_no);
      bt_ok.setText(R.string.yes);
      bt_yes.setText(R.string.yes);
      bt_no.setText(R.string.no);

      if (select == 0) {
         bt_ok.setVisibility(View.INVISIBLE);
         bt_yes.setVisibility(View.VISIBLE);
         bt_no.setVisibility(View.VISIBLE);
      }
      if (select == 1) {
         bt_ok.setVisibility(View.VISIBLE);
         bt_yes.setVisibility(View.INVISIBLE);
         bt_no.setVisibility(View.INVISIBLE);
      }

      bt_ok.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            userProtocolsDialog.dismiss();
         }
      });
      // Saves consent before requesting permissions, so the next launch sets is_open_again and
      // goes straight to UserApplyBleLocation.
      bt_yes.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            userProtocolsDialog.dismiss();
            try {
               fileFirstOpenAdmin.writeFile(Context.MODE_PRIVATE, "true");
            } catch (IOException e) {
               e.printStackTrace();
            }
            UserApplyBleLocation();
         }
      });
      bt_no.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            userProtocolsDialog.dismiss();
            StartActivity.this.finish();
         }
      });
      userProtocolsDialog.show();
   }

   /**
    * Request code 100 is the code matched in onRequestPermissionsResult.
    */
   private void UserApplyBleLocation() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         requestPermissions(user_permissions1, 100);
      }
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
         requestPermissions(user_permissions2, 100);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
         case 100:
            for (int res : grantResults) {
               if (res != PackageManager.PERMISSION_GRANTED) {
                  return;
               }
            }
            break;
         default:
            break;
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         finish();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onStart() {
      super.onStart();
      Log.i(TAG, "onStart");
   }

   @Override
   protected void onResume() {
      super.onResume();
      Log.i(TAG, "onResume");
   }

   @Override
   protected void onPause() {
      super.onPause();
      Log.i(TAG, "onPause");
   }

   @Override
   protected void onStop() {
      super.onStop();
      Log.i(TAG, "onStop");
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      Log.i(TAG, "onDestroy");
      // Stops the repeating 50 ms loop; without this it would keep reposting after the activity is
      // gone.
      mHandler.removeCallbacks(mTimer);
   }
}
