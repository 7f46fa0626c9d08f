/*
 * Caches the signed-in user's profile in a static field and mirrors it to a private
 * SharedPreferences file. keep writes every field and makes the passed object the cache, read
 * returns the cache or rebuilds it from the file, and clear empties both. A stored clientId of -1,
 * which is the read default, means no profile, so read returns null rather than a blank profile.
 * It also converts gender between the codes m, f, u and their Chinese labels.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.belvetor.client.model.pojo.UserPOJO;

public class UserProfile extends BaseModel {

    private static final String SP_FILE = "cn_com_belvetor_client_user_profile";
    private static final String SP_KEY_CLIENT_ID = "client_id";
    private static final String SP_KEY_ACTIVE = "active";
    private static final String SP_KEY_NICKNAME = "nickname";
    private static final String SP_KEY_GENDER = "gender";
    private static final String SP_KEY_REGISTER_TIME = "registerTime";
    private static final String SP_KEY_AVATAR = "avatar";
    private static final String SP_KEY_MOBILE_NUMBER = "mobileNumber";
    private static final String SP_KEY_SIGNATURE = "signature";
    private static final String SP_KEY_ADDRESS = "address";
    private static final String SP_KEY_PROVINCE_CODE = "provinceCode";
    private static final String SP_KEY_CITY_CODE = "cityCode";

    /**
     * Shared by keep, read and clear; it holds the very instance keep received, so later edits to
     * that object show up in what read returns without another keep.
     */
    private static UserProfile profile;

    public long clientId;
    public boolean active;
    public String nickname;
    public String gender;
    public String registerTime;
    public String avatar;
    public String mobileNumber;
    public String signature;
    public String address;
    public String provinceCode;
    public String cityCode;

    public UserProfile() {
    }

    /**
     * Copies only the fields the POJO supplies; active stays false and registerTime stays null.
     */
    public UserProfile(UserPOJO userPOJO) {
        clientId = userPOJO.clientId;
        nickname = userPOJO.nickname;
        gender = userPOJO.gender;
        avatar = userPOJO.avatar;
        mobileNumber = userPOJO.mobileNumber;
        signature = userPOJO.signature;
        address = userPOJO.address;
        provinceCode = userPOJO.provinceCode;
        cityCode = userPOJO.cityCode;
    }

    public String getAddress() {
        return address;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    /**
     * Maps the label "男" to "m", "女" to "f" and any other text to "u"; genderCode must not be null
     * because equals is called on it.
     */
    public static String getGenderCode(String genderCode) {
        return genderCode.equals("男") ? "m" : (genderCode.equals("女") ? "f" : "u");
    }

    public String getGenderString() {
        // Inverse of getGenderCode: "m" and "f" give their labels and anything else, including the
        // stored default "u", gives "未设置"; gender must not be null.
        return gender.equals("m") ? "男" : (gender.equals("f") ? "女" : "未设置");
    }

    public static void keep(Context context, UserProfile userProfile) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(SP_KEY_CLIENT_ID, userProfile.clientId);
        editor.putBoolean(SP_KEY_ACTIVE, userProfile.active);
        editor.putString(SP_KEY_NICKNAME, userProfile.nickname);
        editor.putString(SP_KEY_GENDER, userProfile.gender);
        editor.putString(SP_KEY_REGISTER_TIME, userProfile.registerTime);
        editor.putString(SP_KEY_AVATAR, userProfile.avatar);
        editor.putString(SP_KEY_MOBILE_NUMBER, userProfile.mobileNumber);
        editor.putString(SP_KEY_SIGNATURE, userProfile.signature);
        editor.putString(SP_KEY_ADDRESS, userProfile.address);
        editor.putString(SP_KEY_PROVINCE_CODE, userProfile.provinceCode);
        editor.putString(SP_KEY_CITY_CODE, userProfile.cityCode);
        editor.apply();
        // The cache is set after the edits are queued, so read returns this instance from now on,
        // even before the background disk write finishes.
        profile = userProfile;
    }

    public static UserProfile read(Context context) {
        // A cached profile wins over the file, so the file is consulted only while the cache is
        // null.
        if (profile != null) {
            return profile;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        UserProfile userProfile = new UserProfile();
        userProfile.clientId = sp.getLong(SP_KEY_CLIENT_ID, -1);
        userProfile.active = sp.getBoolean(SP_KEY_ACTIVE, true);
        userProfile.nickname = sp.getString(SP_KEY_NICKNAME, "");
        userProfile.gender = sp.getString(SP_KEY_GENDER, "u");
        userProfile.registerTime = sp.getString(SP_KEY_REGISTER_TIME, "");
        userProfile.avatar = sp.getString(SP_KEY_AVATAR, "");
        userProfile.mobileNumber = sp.getString(SP_KEY_MOBILE_NUMBER, "");
        userProfile.signature = sp.getString(SP_KEY_SIGNATURE, "");
        userProfile.address = sp.getString(SP_KEY_ADDRESS, "");
        userProfile.provinceCode = sp.getString(SP_KEY_PROVINCE_CODE, "");
        userProfile.cityCode = sp.getString(SP_KEY_CITY_CODE, "");
        // -1 means no client id was stored; nothing is cached then and null is returned, so
        // callers must handle null when no profile exists.
        if (userProfile.clientId == -1) {
            return null;
        }
        profile = userProfile;
        return profile;
    }

    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
        // Dropping the cache sends the next read back to the now empty file, which yields null.
        profile = null;
    }

}
