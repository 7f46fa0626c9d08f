/*
 * Device checks: whether a network is active and connected, and whether the download service can
 * be obtained.
 */
package cn.com.belvetor.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isDownloadManagerAvailable(Context context) {
        return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
    }
}
