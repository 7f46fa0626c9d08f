/*
 * Stand-in for com.amap.api.services.geocoder.GeocodeSearch of the AMap search SDK, whose answers come from AMap's
 * cloud (unreachable here): reverse geocoding answers the nearest place of places.csv, on the main thread.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Place;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";

    /**
     * AMapException.CODE_AMAP_SUCCESS of the SDK.
     */
    private static final int CODE_SUCCESS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(query,
                new RegeocodeAddress(Place.nearest(query.getPoint())));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRegeocodeSearched(result, CODE_SUCCESS);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
