/*
 * Stand-in for com.amap.api.location.LocationManagerProxy, the location API of the old AMap location SDK that
 * MapFragment uses and that no served version has: hands on to the served AMapLocationClient. The old SDK's fixes
 * carried the address from AMap's cloud (unreachable here): the nearest place of places.csv gives it.
 */
package com.amap.api.location;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Place;

public class LocationManagerProxy {

    private final AMapLocationClient client;
    private AMapLocationListener withAddress;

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
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setInterval(minTime);
        client.setLocationOption(option);
        withAddress = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (location != null && location.getErrorCode() == 0 && TextUtils.isEmpty(location.getAddress())) {
                    Place place = Place.nearest(new LatLonPoint(location.getLatitude(), location.getLongitude()));
                    location.setProvince(place.province);
                    location.setCity(place.city);
                    location.setDistrict(place.district);
                    location.setAdCode(place.adcode);
                    location.setCityCode(place.citycode);
                    location.setAddress(place.getRegion() + place.name);
                }
                listener.onLocationChanged(location);
            }
        };
        client.setLocationListener(withAddress);
        client.startLocation();
    }

    public void removeUpdates(AMapLocationListener listener) {
        client.unRegisterLocationListener(withAddress);
        client.stopLocation();
    }

    public void destroy() {
        client.onDestroy();
    }
}
