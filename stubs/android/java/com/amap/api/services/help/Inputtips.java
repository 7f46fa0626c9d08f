/*
 * Stand-in for com.amap.api.services.help.Inputtips of the AMap search SDK, whose tips come from AMap's cloud
 * (unreachable here): answers the places of places.csv in the query's city whose name holds the keyword, on the
 * main thread.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Place;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    /**
     * AMapException.CODE_AMAP_SUCCESS of the SDK.
     */
    private static final int CODE_SUCCESS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<Tip>();
        for (Place place : Place.all()) {
            if (place.city.startsWith(query.getCity()) && place.name.contains(query.getKeyword())) {
                tips.add(new Tip(place));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetInputtips(tips, CODE_SUCCESS);
            }
        });
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }
}
