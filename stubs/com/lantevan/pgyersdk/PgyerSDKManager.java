// Stand-in for the update SDK and its service, which can't be had here. The update address is the
// system property pgyer.update.url; its answer is JSON with the latest versionCode and versionName.
package com.lantevan.pgyersdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantevan.pgyersdk.callback.CheckoutCallBack;
import com.lantevan.pgyersdk.model.CheckSoftModel;
import com.lantevan.pgyersdk.utils.PgyUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PgyerSDKManager {
    private static Context context;

    public static class Init {
        private Context context;

        public Init setContext(Context context) {
            this.context = context;
            return this;
        }

        public void start() {
            PgyerSDKManager.context = context;
        }
    }

    /**
     * Asks the update service for its latest version and answers on the UI thread: newer than this
     * app's versionCode, onNewVersionExist; the same or older, onNonentityVersionExist; any error,
     * onFail.
     */
    public static void checkVersionUpdate(Activity activity, CheckoutCallBack callBack) {
        if (context == null) {
            PgyUtils.logNotInitialized();
            callBack.onFail("not initialized");
            return;
        }
        String address = System.getProperty("pgyer.update.url");
        if (address == null) {
            callBack.onFail("no update address");
            return;
        }
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = new URL(address).openStream()) {
                    in.transferTo(body);
                }
                JSONObject latest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                CheckSoftModel model = new CheckSoftModel(latest.getInt("versionCode"), latest.optString("versionName"));
                int own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (model.versionCode > own) {
                    ui.post(() -> callBack.onNewVersionExist(model));
                } else {
                    ui.post(() -> callBack.onNonentityVersionExist(model.versionName));
                }
            } catch (Exception e) {
                ui.post(() -> callBack.onFail(e.toString()));
            }
        }).start();
    }
}
