/*
 * Stand-in for com.amap.api.services.geocoder.RegeocodeAddress of the AMap search SDK (see GeocodeSearch):
 * the address of a place of places.csv.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.Place;

public class RegeocodeAddress {

    private final Place place;

    RegeocodeAddress(Place place) {
        this.place = place;
    }

    public String getFormatAddress() {
        return place.getRegion() + place.name;
    }

    public String getProvince() {
        return place.province;
    }

    public String getCity() {
        return place.city;
    }

    public String getDistrict() {
        return place.district;
    }

    public String getCityCode() {
        return place.citycode;
    }
}
