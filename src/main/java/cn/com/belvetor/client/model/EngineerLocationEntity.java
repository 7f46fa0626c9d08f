/*
 * Holds a position taken from an EngineerPositionPOJO as two doubles, converts server lists in
 * bulk with fromPOJO, and passes between components as a Parcelable. The Parcel constructor and
 * writeToParcel share a fixed order of two doubles. equals compares both coordinates exactly.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.EngineerPositionPOJO;

import java.util.ArrayList;
import java.util.List;

/**
 * A latitude/longitude pair, stored as doubles.
 */
public class EngineerLocationEntity implements Parcelable {
    public double lat;
    public double lng;

    public EngineerLocationEntity(EngineerPositionPOJO engineerPositionPOJO) {
        // Copies the POJO's lat and lng; a null POJO throws NullPointerException here.
        this(engineerPositionPOJO.lat, engineerPositionPOJO.lng);
    }

    public EngineerLocationEntity(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Reads lat and then lng, the same order writeToParcel uses.
     */
    public EngineerLocationEntity(Parcel in) {
        setLat(in.readDouble());
        setLng(in.readDouble());
    }

    /**
     * Null or empty input yields null, not an empty list.
     */
    public static List<EngineerLocationEntity> fromPOJO(List<EngineerPositionPOJO> engineerPositionPOJOs) {
        List<EngineerLocationEntity> engineerPositionEntities = null;
        // Because an empty list also returns null, callers must test for null rather than for
        // emptiness before iterating.
        if(engineerPositionPOJOs != null && engineerPositionPOJOs.size() != 0) {
            int size = engineerPositionPOJOs.size();
            // Sized to the input, one entity per POJO in the same order.
            engineerPositionEntities = new ArrayList<>(size);
            for(EngineerPositionPOJO engineerPositionPOJO : engineerPositionPOJOs) {
                engineerPositionEntities.add(new EngineerLocationEntity(engineerPositionPOJO));
            }
        }
        return engineerPositionEntities;
    }

    /**
     * Coordinates are compared with exact ==, so positions that differ only in the last digit are
     * unequal. Under ==, NaN never equals itself, and 0.0 equals -0.0.
     */
    @Override
    public boolean equals(Object another) {
        boolean equal = false;
        if(another != null && another instanceof EngineerLocationEntity) {
            EngineerLocationEntity anotherPositionEntity = (EngineerLocationEntity)another;
            equal = getLat() == anotherPositionEntity.getLat() &&
                    getLng() == anotherPositionEntity.getLng();
        }
        return equal;
    }

    /**
     * Android looks this field up by name to rebuild instances from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<EngineerLocationEntity> CREATOR = new Creator<EngineerLocationEntity>() {
        @Override
        public EngineerLocationEntity createFromParcel(Parcel in) {
            return new EngineerLocationEntity(in);
        }

        @Override
        public EngineerLocationEntity[] newArray(int size) {
            return new EngineerLocationEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order swaps the two coordinates when they are read back.
        dest.writeDouble(getLat());
        dest.writeDouble(getLng());
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
