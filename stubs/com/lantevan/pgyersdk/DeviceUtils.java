// Stand-in for the update SDK's device helper.
package com.lantevan.pgyersdk;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    /** This device's id: its ANDROID_ID, or "null" on a phone that has none. */
    public static String androidId(Context context) {
        return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
