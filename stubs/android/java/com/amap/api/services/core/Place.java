/*
 * Part of the stand-in for the AMap search SDK, which answers from AMap's cloud (unreachable here): no class of
 * the SDK, it holds the places of places.csv that the stand-in's GeocodeSearch and Inputtips answer with.
 */
package com.amap.api.services.core;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Place {

    private static List<Place> places;

    public final String name;
    public final String district;
    public final String city;
    public final String province;
    public final String adcode;
    public final String citycode;
    public final LatLonPoint point;

    private Place(String[] fields) {
        name = fields[0];
        district = fields[1];
        city = fields[2];
        province = fields[3];
        adcode = fields[4];
        citycode = fields[5];
        point = new LatLonPoint(Double.parseDouble(fields[6]), Double.parseDouble(fields[7]));
    }

    /**
     * Province, city and district as AMap writes them before a place name; a municipality's name once.
     */
    public String getRegion() {
        return province + (city.equals(province) ? "" : city) + district;
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<Place>();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(Place.class.getResourceAsStream("/places.csv"), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        list.add(new Place(line.split(",")));
                    }
                }
                reader.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            places = list;
        }
        return places;
    }

    public static Place nearest(LatLonPoint point) {
        Place nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Place place : all()) {
            Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                    place.point.getLatitude(), place.point.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = place;
            }
        }
        return nearest;
    }
}
