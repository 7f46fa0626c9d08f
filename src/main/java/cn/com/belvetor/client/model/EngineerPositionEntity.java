package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.EngineerPositionPOJO;

import java.util.ArrayList;
import java.util.List;

/**
 * A latitude/longitude pair, stored as doubles.
 */
public class EngineerPositionEntity implements Parcelable {
    public double lat;
    public double lng;

    public EngineerPositionEntity(EngineerPositionPOJO engineerPositionPOJO) {
        this(engineerPositionPOJO.lat, engineerPositionPOJO.lng);
    }

    public EngineerPositionEntity(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Reads lat and then lng, the same order writeToParcel uses.
     */
    public EngineerPositionEntity(Parcel in) {
        setLat(in.readDouble());
        setLng(in.readDouble());
    }

    /**
     * Null or empty input yields null, not an empty list.
     */
    public static List<EngineerPositionEntity> fromPOJO(List<EngineerPositionPOJO> engineerPositionPOJOs) {
        List<EngineerPositionEntity> engineerPositionEntities = null;
        if(engineerPositionPOJOs != null && engineerPositionPOJOs.size() != 0) {
            int size = engineerPositionPOJOs.size();
            engineerPositionEntities = new ArrayList<>(size);
            for(EngineerPositionPOJO paymentPojo : engineerPositionPOJOs) {
                engineerPositionEntities.add(new EngineerPositionEntity(paymentPojo));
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
        if(another != null && another instanceof EngineerPositionEntity) {
            EngineerPositionEntity anotherPositionEntity = (EngineerPositionEntity)another;
            equal = getLat() == anotherPositionEntity.getLat() &&
                    getLng() == anotherPositionEntity.getLng();
        }
        return equal;
    }

    public static final Creator<EngineerPositionEntity> CREATOR = new Creator<EngineerPositionEntity>() {
        @Override
        public EngineerPositionEntity createFromParcel(Parcel in) {
            return new EngineerPositionEntity(in);
        }

        @Override
        public EngineerPositionEntity[] newArray(int size) {
            return new EngineerPositionEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
