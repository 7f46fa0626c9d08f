/*
 * Describes one device image by id and path, with a chosen flag the UI can toggle. It passes
 * between components as a Parcelable, which writes id, path and then chosen as one byte.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image on the device: its MediaStore id and file path, and whether the user has chosen it.
 * Two images are equal when their ids are.
 */
public class LocalImage implements Parcelable {

    public String id;
    public String path;
    public boolean chosen;

    /**
     * chosen starts false.
     */
    public LocalImage(String id, String path) {
        this.id = id;
        this.path = path;
    }

    protected LocalImage(Parcel in) {
        id = in.readString();
        path = in.readString();
        // The flag travels as a byte: any nonzero value reads as true, matching the 1 or 0 that
        // writeToParcel writes.
        chosen = in.readByte() != 0;
    }

    /**
     * Returns the whole stored path, not only its last segment.
     */
    public String getFileName() {
        return path;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    @Override
    public boolean equals(Object another) {
        // instanceof also rejects null. This object's id must be non-null or this throws
        // NullPointerException. path and chosen are ignored, so a chosen and an unchosen copy of
        // one image are equal.
        return another instanceof LocalImage && id.equals(((LocalImage) another).id);
    }

    public static final Creator<LocalImage> CREATOR = new Creator<LocalImage>() {
        @Override
        public LocalImage createFromParcel(Parcel in) {
            return new LocalImage(in);
        }

        @Override
        public LocalImage[] newArray(int size) {
            return new LocalImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeByte((byte) (chosen ? 1 : 0));
    }
}
