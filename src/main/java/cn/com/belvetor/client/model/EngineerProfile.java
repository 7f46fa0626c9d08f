/*
 * Carries one engineer's profile in eleven public fields, filled from an EngineerPOJO, from a
 * Parcel or through the explicit constructor, with a getter and setter for each. fromPOJO converts
 * server lists; writeToParcel and the Parcel constructor move a profile between components in a
 * fixed field order. equals and hashCode both use engineerId alone, so profiles act as keys in
 * hash sets and maps by id. getGenderString turns the gender code into display text.
 */
package cn.com.belvetor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belvetor.client.model.pojo.EngineerPOJO;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of one engineer. It is built from the server POJO or restored from a Parcel.
 */
public class EngineerProfile implements Parcelable {

    /**
     * The only field that equals and hashCode read.
     */
    public long engineerId;
    public String nickname;
    public String gender;
    public String avatar;
    public String jobNumber;
    public String mobileNumber;
    public String provinceCode;
    public String cityCode;
    public String cityName;
    public String address;
    public String signature;

    /**
     * Copies every POJO field as is. No defaults are filled in, so an absent value stays null.
     */
    public EngineerProfile(EngineerPOJO engineerPOJO) {
        // A null POJO throws NullPointerException when its first field is read.
        this(
            engineerPOJO.engineerId,
            engineerPOJO.nickname,
            engineerPOJO.gender,
            engineerPOJO.avatar,
            engineerPOJO.jobNumber,
            engineerPOJO.mobileNumber,
            engineerPOJO.provinceCode,
            engineerPOJO.cityCode,
            engineerPOJO.cityName,
            engineerPOJO.address,
            engineerPOJO.signature
        );
    }

    /**
     * The ten String parameters are assigned by position, so swapping two arguments compiles
     * without error and fills the wrong fields.
     */
    public EngineerProfile(long engineerId,
                           String nickname,
                           String gender,
                           String avatar,
                           String jobNumber,
                           String mobileNumber,
                           String provinceCode,
                           String cityCode,
                           String cityName,
                           String address,
                           String signature) {
        this.engineerId = engineerId;
        this.nickname = nickname;
        this.gender = gender;
        this.avatar = avatar;
        this.jobNumber = jobNumber;
        this.mobileNumber = mobileNumber;
        this.provinceCode = provinceCode;
        this.cityCode = cityCode;
        this.cityName = cityName;
        this.address = address;
        this.signature = signature;
    }

    /**
     * Reads eleven fields in the same order writeToParcel writes them: the id as a long, then ten
     * strings. A new field must be added at the same position on both sides, or every later field
     * is read into the wrong property.
     */
    public EngineerProfile(Parcel source) {
        // Fields are set through the setters, so any logic later added to a setter also runs when
        // a profile is restored.
        setEngineerId(source.readLong());
        setNickname(source.readString());
        setGender(source.readString());
        setAvatar(source.readString());
        setJobNumber(source.readString());
        setMobileNumber(source.readString());
        setProvinceCode(source.readString());
        setCityCode(source.readString());
        setCityName(source.readString());
        setAddress(source.readString());
        setSignature(source.readString());
    }

    /**
     * Yields null rather than an empty list for null or empty input.
     */
    public static List<EngineerProfile> fromPOJO(List<EngineerPOJO> engineerPOJOs) {
        List<EngineerProfile> engineerEntities = null;
        if(engineerPOJOs != null && engineerPOJOs.size() != 0) {
            int size = engineerPOJOs.size();
            // Capacity equals the input size; one profile per POJO, in the same order.
            engineerEntities = new ArrayList<>(size);
            for(EngineerPOJO engineerPOJO : engineerPOJOs) {
                engineerEntities.add(new EngineerProfile(engineerPOJO));
            }
        }
        return engineerEntities;
    }

    /**
     * Identity is the engineer id alone. Two copies of the same engineer with different nicknames,
     * addresses or other details compare equal.
     */
    @Override
    public boolean equals(Object another) {
        boolean equal = false;
        if(another != null && another instanceof EngineerProfile) {
            EngineerProfile anotherEngineerEntity = (EngineerProfile)another;
            equal = getEngineerId() == anotherEngineerEntity.getEngineerId();
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give
        // equal hashes as equals requires. For example, id 5 gives 5, and id 2^32 gives 2^32 ^ 1,
        // which casts to 1.
        return (int) (getEngineerId() ^ (getEngineerId() >>> 32));
    }

    /**
     * Rebuilds profiles through the Parcel constructor; OrderEntity's readParcelable reaches this
     * field when it restores its nested profile.
     */
    public static final Creator<EngineerProfile> CREATOR = new Creator<EngineerProfile>() {
        @Override
        public EngineerProfile createFromParcel(Parcel source) {
            return new EngineerProfile(source);
        }

        @Override
        public EngineerProfile[] newArray(int size) {
            return new EngineerProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back; a nested profile inside an
        // OrderEntity parcel depends on it as well.
        dest.writeLong(getEngineerId());
        dest.writeString(getNickname());
        dest.writeString(getGender());
        dest.writeString(getAvatar());
        dest.writeString(getJobNumber());
        dest.writeString(getMobileNumber());
        dest.writeString(getProvinceCode());
        dest.writeString(getCityCode());
        dest.writeString(getCityName());
        dest.writeString(getAddress());
        dest.writeString(getSignature());
    }

    public long getEngineerId() {
        return engineerId;
    }

    public void setEngineerId(long engineerId) {
        this.engineerId = engineerId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Maps the stored gender code to display text. "m" gives 男, "f" gives 女, and any other value
     * gives 未设置.
     */
    public String getGenderString() {
        // Comparison is case-sensitive, so "M" gives 未设置; a null gender is handled because equals
        // is called on the literal.
        return "m".equals(gender) ? "男" : "f".equals(gender) ? "女" : "未设置";
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
