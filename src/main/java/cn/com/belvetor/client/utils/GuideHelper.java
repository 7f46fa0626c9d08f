/*
 * Decides when guide screens should appear, using values kept in a private SharedPreferences file.
 * isShowGuide compares the installed version code with the last one stored, and isShowOrdersGuide
 * reads a one-time flag. Both queries write back as they read, so each answers true at most once
 * until its stored value changes or is removed.
 */
package cn.com.belvetor.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * app首次安装后显示引导页面的判断
 *
 */
public class GuideHelper {

    private static final String SP_FILE = "cn_com_belvetor_client_guide";
    private static final String SP_KEY_LAST_VERSION_CODE = "last_version_code";
    private static final String SP_KEY_ORDERS = "show_order_activity";

    /**
     * Returns true on the first call after install or after the version code changes, and stores
     * the new code so the next call returns false.
     */
    public static boolean isShowGuide(Context context) {
        boolean result = false;
        int currentVersionCode = getAppVersionCode(context);
        int lastVersionCode = readLastCheckVersionCode(context);

        if (currentVersionCode != lastVersionCode) {
            // need show guides
            result = true;

            // keep this version code persis
            keepCurrentCheckVersionCode(context, currentVersionCode);
        }

        return result;
    }

    /**
     * 获取App的版本号
     * @param context
     * @return
     */
    private static int getAppVersionCode(Context context) {
        // A failed lookup yields -2, which differs from the default -1 read below, so even then
        // the first call returns true and stores -2.
        int localVersion = -2;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 保存当前app版本信息
     * @param context
     * @param versionCode
     */
    private static void keepCurrentCheckVersionCode(Context context, int versionCode) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SP_KEY_LAST_VERSION_CODE, versionCode);
        editor.apply();
    }

    /**
     * 读取保存的app的版本信息
     * @param context
     * @return
     */
    private static int readLastCheckVersionCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // -1 is returned when nothing has been stored yet, so a fresh install never matches the
        // current code.
        return preferences.getInt(SP_KEY_LAST_VERSION_CODE, -1);
    }


    /**
     * The flag defaults to true and is written false on every call, so only the first call ever
     * returns true.
     */
    public static boolean isShowOrdersGuide(Context context) {
        boolean result = readOrders(context);
        keepOrders(context);
        return result;
    }

    private static void keepOrders(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SP_KEY_ORDERS, false);
        editor.apply();
    }

    private static boolean readOrders(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(SP_KEY_ORDERS, true);
    }

    /**
     * Removes only the version code, so the guide shows again on the next isShowGuide call while
     * the orders flag stays false.
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(SP_KEY_LAST_VERSION_CODE);
        editor.apply();
    }
}
