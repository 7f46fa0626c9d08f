/*
 * Stand-in for com.amap.api.location.LocationManagerProxy, the location API of the old AMap location SDK that
 * MapFragment uses and that no served version has: hands on to the served AMapLocationClient.
 */
package com.amap.api.location;

import android.content.Context;

public class LocationManagerProxy {

    private final AMapLocationClient client;

    private LocationManagerProxy(Context context) {
        client = new AMapLocationClient(context.getApplicationContext());
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Every provider asks for network and GPS fixes; the served client has no distance filter, so
     * minDistance is not used.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setInterval(minTime);
        client.setLocationOption(option);
        client.setLocationListener(listener);
        client.startLocation();
    }

    public void removeUpdates(AMapLocationListener listener) {
        client.unRegisterLocationListener(listener);
        client.stopLocation();
    }

    public void destroy() {
        client.onDestroy();
    }
}
