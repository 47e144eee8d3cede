/*
 * Static helpers used across the app: timestamps and byte-size text for reports, storage and
 * network status, device and OS names, password encoding, keyboard hiding and text checks. They
 * keep no state. The four memory methods share formatSize, and the three connection checks share
 * getActiveNetwork, which reads the active network from ConnectivityManager.
 */
package net.garlevel.topsrelease.SupportingFiles;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

    /**
     * The date and time stamped on log lines and reports, e.g. "2021-03-01 14:05:09".
     */
    public static String getCurrentDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps Western digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * A byte count in human units, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or the units run out. For example,
        // 3221225472 becomes 3145728 KB, then 3072 MB, then "3.0 GB". Anything under 1024,
        // including a negative count, stays in bytes ("512.0 B"), and 2048 TB stays "2048.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getAvailableInternalMemorySize() {
        return formatSize(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
    }

    public static String getTotalInternalMemorySize() {
        return formatSize(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    public static String getAvailableExternalMemorySize() {
        // Unmounted external storage is reported as text rather than measured.
        if (!isExternalStorageMounted()) {
            return "NOT MOUNTED";
        }
        return formatSize(new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes());
    }

    public static String getTotalExternalMemorySize() {
        if (!isExternalStorageMounted()) {
            return "NOT MOUNTED";
        }
        return formatSize(new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active. The callers below test for that
        // null.
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean hasInternetConnection(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        // A null network counts as offline, which is the state the tests create with goOffline.
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isConnectedAs(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * TYPE_MOBILE matches any cellular connection, not only 3G.
     */
    public static boolean is3GConnection(Context context) {
        return isConnectedAs(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedAs(Context context, int type) {
        NetworkInfo network = getActiveNetwork(context);
        // Requires a connected network as well as the type, so a Wi-Fi network that is still
        // connecting does not count as Wi-Fi.
        return network != null && network.isConnected() && network.getType() == type;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The maker and model, e.g. "Google Pixel 5"; the model alone when it already names the maker.
     */
    public static String getDeviceName() {
        // The comparison ignores letter case, so a model that begins with the maker's name in any
        // case is returned as it is, without repeating the maker.
        if (Build.MODEL.toLowerCase(Locale.US).startsWith(Build.MANUFACTURER.toLowerCase(Locale.US))) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The form a password is stored in and sent to TOPS: Base64 of its UTF-8 bytes.
     */
    public static String encodeText(String text) {
        // NO_WRAP keeps the result on one line with no trailing newline, so it fits in a JSON
        // string. For example, "abc" gives "YWJj".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token and nothing to hide.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Keeps only letters and digits, so "ab-12 3" gives "ab123".
     */
    public static String cleanString(String text) {
        // Only ASCII letters survive, so accented letters are removed too ("é1" gives "1"). Empty
        // input gives "".
        return text.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * True when the text is one or more digits.
     */
    public static boolean isNumeric(String text) {
        // matches tests the whole string, so "" (the + needs at least one digit), "-5" and "1.5"
        // are all false.
        return text.matches("[0-9]+");
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flag 0 asks for no extra package details. NameNotFoundException is how the package
            // manager reports that the package is absent.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
