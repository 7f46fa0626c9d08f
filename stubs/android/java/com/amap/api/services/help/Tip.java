/*
 * Stand-in for com.amap.api.services.help.Tip of the AMap search SDK (see Inputtips): a place of places.csv.
 */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Place;

public class Tip {

    private final Place place;

    Tip(Place place) {
        this.place = place;
    }

    public String getName() {
        return place.name;
    }

    /**
     * Province, city and district, as the SDK gives them.
     */
    public String getDistrict() {
        return place.getRegion();
    }

    public String getAdcode() {
        return place.adcode;
    }

    public LatLonPoint getPoint() {
        return place.point;
    }
}
