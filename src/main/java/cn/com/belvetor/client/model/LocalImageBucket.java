/*
 * Describes one folder of device images (id, display name, thumbnail path, image count, latest
 * modified time) plus a selection flag, and can be parceled. LocalMediaSource builds these from
 * MediaStore rows, and BucketComparator orders them newest first by ModifiedTime.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class LocalImageBucket implements Parcelable {

    public String ID;
    public String Name;
    public String ThumbnailPath;
    public int ImageCount;
    public long ModifiedTime;
    /**
     * Neither constructor sets this, so it starts false; it is still parceled.
     */
    public boolean selected;

    /**
     * Count and time default to 0, as in the all-photos entry that LocalMediaSource adds.
     */
    public LocalImageBucket(String id, String name, String thumbnailPath) {
        this(id, name, thumbnailPath, 0, 0);
    }

    public LocalImageBucket(String id, String name, String thumbnailPath, int imageCount, long modifiedDate) {
        this.ID = id;
        this.Name = name;
        this.ThumbnailPath = thumbnailPath;
        this.ImageCount = imageCount;
        this.ModifiedTime = modifiedDate;
    }

    public static final Parcelable.Creator<LocalImageBucket> CREATOR = new Parcelable.Creator<LocalImageBucket>() {
        @Override
        public LocalImageBucket createFromParcel(Parcel source) {
            return new LocalImageBucket(source);
        }

        @Override
        public LocalImageBucket[] newArray(int size) {
            return new LocalImageBucket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeString(ThumbnailPath);
        dest.writeInt(ImageCount);
        dest.writeLong(ModifiedTime);
        // The boolean is stored as one byte, 1 or 0, and the Parcel constructor turns it back with
        // != 0.
        dest.writeByte((byte)(selected == true ? 1 : 0));
    }

    /**
     * Reads the six fields in the same order that writeToParcel writes them.
     */
    public LocalImageBucket(Parcel source) {
        ID = source.readString();
        Name = source.readString();
        ThumbnailPath = source.readString();
        ImageCount = source.readInt();
        ModifiedTime = source.readLong();
        selected = source.readByte() != 0;
    }

    /**
     * Sorts by ModifiedTime, descending. For times 200 and 100, compare returns -1, so the 200
     * bucket sorts first; equal times return 0. It uses comparisons rather than subtraction, so
     * large long values cannot overflow the int result.
     */
    public static class BucketComparator implements Comparator<LocalImageBucket> {

        @Override
        public int compare(LocalImageBucket lhs, LocalImageBucket rhs) {
            long lhsModifiedDate = lhs.ModifiedTime;
            long rhsModifiedDate = rhs.ModifiedTime;
            return lhsModifiedDate > rhsModifiedDate ? -1 : lhsModifiedDate == rhsModifiedDate ? 0 : 1;
        }
    }
}
