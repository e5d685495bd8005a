/*
 * Static helpers for an SDK: a lazily created singleton, 32-character id builders, number parsing
 * that returns null on failure, substring counting, an MD5-format check, stack-trace capture, and
 * line-by-line file reading. Each id joins a leading "0", the current time in hex milliseconds,
 * and the first 16 characters of Md5Utils.md5, then left-pads the result with 'f' to 32
 * characters.
 */
package com.lantevan.pgyersdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lantevan.pgyersdk.DeviceUtils;
import com.lantevan.pgyersdk.Md5Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PgyUtils {

    private static String TAG = "PGY_Utils";
    private static PgyUtils instance = null;

    private PgyUtils() {
    }

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static PgyUtils getInstance() {
        if (instance == null) {
            instance = new PgyUtils();
        }
        return instance;
    }

    public static void logNotInitialized() {
        Log.w(TAG, "You have not initialized it pgyerSDK");
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Counts every index where needle starts, so overlapping matches count: "aa" in "aaa" gives 2.
     * An empty needle matches at every index, giving haystack.length().
     */
    public static int countMatches(String haystack, String needle) {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (i == haystack.indexOf(needle, i)) {
                count++;
            }
        }
        return count;
    }

    public static String randomId() {
        // Math.random() is below 1, so the seed ranges from 1 to 99,999,999.
        String str = String.valueOf((int) (Math.random() * 9.9999999E07 + 1.0));
        String sub = Md5Utils.md5(str).substring(0, 16);
        // With an 11-digit hex timestamp, "0" + 11 + 16 = 28 characters, so four 'f' are prepended
        // to reach 32. %32s only pads; it never truncates a longer string.
        return String.format("%32s", "0" + Long.toHexString(System.currentTimeMillis()) + sub).replace(' ', 'f');
    }

    /**
     * The same layout as randomId.
     */
    public static String anotherRandomId() {
        String str = String.valueOf((int) (Math.random() * 9.9999999E07 + 1.0));
        String sub = Md5Utils.md5(str).substring(0, 16);
        return String.format("%32s", "0" + Long.toHexString(System.currentTimeMillis()) + sub).replace(' ', 'f');
    }

    public static String deviceId(Context context) {
        // The suffix comes from the Android ID, so it stays fixed per device while the time prefix
        // changes on each call.
        String str = Md5Utils.md5(DeviceUtils.androidId(context)).substring(0, 16);
        return String.format("%32s", "0" + Long.toHexString(System.currentTimeMillis()) + str).replace(' ', 'f');
    }

    public static String randomId(long offset) {
        String str = String.valueOf((int) (Math.random() * 9.9999999E07 + 1.0));
        String sub = Md5Utils.md5(str).substring(0, 16);
        // offset shifts the embedded timestamp in milliseconds; 60000 stamps a time one minute
        // ahead.
        return String.format("%32s", "0" + Long.toHexString(System.currentTimeMillis() + offset) + sub).replace(' ', 'f');
    }

    public static Long toLong(String val) {
        try {
            // Returns null for null, empty, or malformed input such as "12a", instead of throwing.
            return Long.valueOf(val);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Double toDouble(String val) {
        try {
            return Double.valueOf(val);
        } catch (Exception ex) {
            return null;
        }
    }

    public StringBuffer stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.getBuffer();
    }

    public boolean isMd5(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        // Only lowercase hex matches, so an uppercase digest is rejected.
        Pattern pattern = Pattern.compile("^[0-9a-f]{32}$");
        Matcher matcher = pattern.matcher(md5);
        return matcher.matches();
    }

    public void readFile(StringBuffer stringBuffer, String fileName) throws IOException {
        InputStream fis = new FileInputStream(fileName);
        // No charset is passed, so the platform default is used.
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                stringBuffer.append(line);
                // A newline is added after every line, including a last line that had none in the
                // file.
                stringBuffer.append("\n");
            }
        } finally {
            br.close();
            fis.close();
        }
    }

}
