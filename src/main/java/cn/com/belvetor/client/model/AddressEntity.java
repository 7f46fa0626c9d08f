package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place to serve at: a short label, the full address, its city code and position. addressId is
 * the server's id of a saved address and stays 0 for a place that is not saved.
 */
public class AddressEntity implements Parcelable {

    public long addressId;
    public String label;
    public String address;
    public String cityCode;
    public double lat;
    public double lng;

    public AddressEntity(String label, String address, String cityCode, double lat, double lng) {
        this.label = label;
        this.address = address;
        this.cityCode = cityCode;
        this.lat = lat;
        this.lng = lng;
    }

    protected AddressEntity(Parcel in) {
        addressId = in.readLong();
        label = in.readString();
        address = in.readString();
        cityCode = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public static final Creator<AddressEntity> CREATOR = new Creator<AddressEntity>() {
        @Override
        public AddressEntity createFromParcel(Parcel in) {
            return new AddressEntity(in);
        }

        @Override
        public AddressEntity[] newArray(int size) {
            return new AddressEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(addressId);
        dest.writeString(label);
        dest.writeString(address);
        dest.writeString(cityCode);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }
}
