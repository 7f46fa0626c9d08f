/*
 * Map helpers for distances and for remembering the last map state. Straight-line distances come
 * from AMapUtils, and distances are turned into display text or into a travel time at a fixed
 * speed. The last position, zoom level, address and city code are kept in a private
 * SharedPreferences file. calculateMeterDistance reads the stored position, so it depends on
 * keepRecentPosition having run, and clear removes every key this class writes.
 */
package cn.com.belvetor.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.belvetor.client.model.EngineerLocationEntity;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;

import java.util.Locale;

/**
 * 地图工具集
 *
 */
public class MapHelper {

    public static final int DEFAULT_LEVEL = 15;
    /**
     * Assumed travel speed in metres per hour, that is 20 km/h, used for time estimates.
     */
    private static final int SPEED = 20000; //m/h
    private static final String SP_FILE = "cn_com_belvetor_client_map";
    private static final String SP_KEY_LAT = "lat";
    private static final String SP_KEY_LNG = "lng";
    private static final String SP_KEY_LEVEL = "level";
    private static final String SP_KEY_LOCATION = "address";
    private static final String SP_KEY_CITY_CODE = "cityCode";

    /**
     * 按距离估算所需的时间
     * @param distance
     * @return
     */
    public static String calculateTimeDistance(int distance) {
        Log.d("dev", "distance: "+ distance);
        // Metres divided by metres per hour gives hours as a fraction: 5000 m gives 0.25 and 20000
        // m gives 1.0; TimeHelper turns that duration into text.
        float time = distance/((float)SPEED);
        return TimeHelper.buildTimeOverdueByDuration(time);
    }

    /**
     * 计算工程师到上次记录位置的直线距离
     * @return
     */
    public static int calculateMeterDistance(Context context, EngineerLocationEntity engineerLocationEntity) {

        // Stays 0 when no position has been stored or the entity is null, so callers cannot tell
        // that case from a real zero distance.
        int distance = 0;
        LatLng locationLatLng = readRecentPosition(context);
        if (locationLatLng != null && engineerLocationEntity != null) {
            LatLng engineerLatLng = new LatLng(engineerLocationEntity.lat, engineerLocationEntity.lng);
            double dis = AMapUtils.calculateLineDistance(locationLatLng, engineerLatLng);
            // The cast truncates toward zero, so 123.9 m becomes 123.
            distance = (int)dis;
        }
        return distance;
    }

    /**
     * 计算两点之间的直线距离（米）
     * @param startLat
     * @param startLng
     * @param endLat
     * @param endLng
     * @return
     */
    public static int calcuateTwoPointDistance(double startLat, double startLng, double endLat, double endLng) {

        return (int)AMapUtils.calculateLineDistance(new LatLng(startLat, startLng), new LatLng(endLat, endLng));
    }

    public static String calculateDistance(int distance) {
        // Example: 1500 gives 1.50 with the kilometre unit and 999 gives 999 with the metre unit;
        // 1000 is the first value shown in kilometres.
        if (distance >= 1000) {
            float meter = distance/1000.0f;
            return String.format(Locale.ENGLISH, "%.2f公里", meter);
        } else {
            return String.format(Locale.ENGLISH, "%d米", distance);
        }
    }

    /**
     * 持久化记录上次的最新位置
     * @param context
     * @param position
     */
    @SuppressWarnings("ConstantConditions")
    public static void keepRecentPosition(Context context, LatLng position) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Coordinates are stored as floats because SharedPreferences has no double type, so they
        // come back with float precision.
        editor.putFloat(SP_KEY_LAT, (float) position.latitude);
        editor.putFloat(SP_KEY_LNG, (float) position.longitude);
        editor.apply();
    }

    /**
     * 读取上次的最新位置
     * @param context
     * @return
     */
    public static LatLng readRecentPosition(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // -1000 lies outside any valid latitude or longitude and is exactly representable as a
        // float, so the equality test below reliably detects a missing value.
        double lat = sp.getFloat(SP_KEY_LAT, -1000);
        double lng = sp.getFloat(SP_KEY_LNG, -1000);

        // Returns null only when both keys are missing; keepRecentPosition always writes the two
        // together.
        return lat == -1000 && lng == -1000 ? null : new LatLng(lat, lng);
    }

    /**
     * 保存上次的缩放级别
     * @param context
     * @param level
     */
    public static void keepRecentLevel(Context context, int level) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SP_KEY_LEVEL, level);
        editor.apply();
    }

    /**
     * 读取上次的缩放级别
     * @param context
     * @return
     */
    public static int readRecentLevel(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // Falls back to DEFAULT_LEVEL when no level has been saved.
        return sp.getInt(SP_KEY_LEVEL, DEFAULT_LEVEL);
    }

    public static void keepRecentLocation(Context context, String location, String cityCode) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_KEY_LOCATION, location);
        editor.putString(SP_KEY_CITY_CODE, cityCode);
        editor.apply();
    }

    public static String readRecentLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        // Returns an empty string rather than null when no address has been saved; the city code
        // below behaves the same way.
        return sp.getString(SP_KEY_LOCATION, "");
    }

    public static String readRecentCityCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sp.getString(SP_KEY_CITY_CODE, "");
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(SP_KEY_LAT);
        editor.remove(SP_KEY_LNG);
        editor.remove(SP_KEY_LEVEL);
        editor.remove(SP_KEY_LOCATION);
        editor.remove(SP_KEY_CITY_CODE);
        editor.apply();
    }
}
