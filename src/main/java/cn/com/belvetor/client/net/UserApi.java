/*
 * Fetches and edits the signed-in user's profile; every call ends in saveUserProfile, which maps
 * the reply's "clientProfile" part into a UserProfile and passes it to UserProfile.keep, replacing
 * both the stored file and the cached instance. None of these methods returns the profile or posts
 * a LoginEvent, so callers read the result through UserProfile.read. One lazily created instance
 * is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.api.ALiYunApi;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class UserApi extends AbstractApi {

    private static UserApi apiInstance;

    private UserApi(Context context) {
        super(context);
    }

    public static UserApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new UserApi(context);
        }
        return apiInstance;
    }

    /**
     * 获取个人信息
     */
    public void getMyProfile() throws ApiException {
        // The fetched profile is only stored; nothing is returned.
        saveUserProfile(ApiClient.getInstance(context).get("http://api.example/myProfile"));
    }

    /**
     * 修改昵称
     */
    public void editNickname(String data) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("nickname", new JsonPrimitive(data));
        saveUserProfile(ApiClient.getInstance(context).post("http://api.example/editNickname", params.toString()));
    }

    /**
     * 修改性别
     */
    public void editGender(String data) throws ApiException {
        JsonObject params = new JsonObject();
        // data is sent unchanged; UserProfile.getGenderCode produces the m, f or u codes that
        // getGenderString turns back into labels.
        params.add("gender", new JsonPrimitive(data));
        saveUserProfile(ApiClient.getInstance(context).post("http://api.example/editGender", params.toString()));
    }

    /**
     * 修改头像
     */
    public void editAvatar(String data) throws ApiException {
        // The image is uploaded first and only the returned key is sent; if the upload throws, the
        // profile request is never made.
        String key = ALiYunApi.getInstance(context).uploadAvatar(data);
        JsonObject params = new JsonObject();
        params.add("avatar", new JsonPrimitive(key));
        saveUserProfile(ApiClient.getInstance(context).post("http://api.example/editAvatar", params.toString()));
    }

    /**
     * 修改签名
     */
    public void editSignature(String data) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("signature", new JsonPrimitive(data));
        saveUserProfile(ApiClient.getInstance(context).post("http://api.example/editSignature", params.toString()));
    }

    /**
     * 修改手机号码
     */
    public void editMobileNumber(String mobileNumber, String code) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobileNumber));
        // The new number and its verification code go in one body; the saved profile holds
        // whatever number the server returns.
        params.add("verifyCode", new JsonPrimitive(code));
        saveUserProfile(ApiClient.getInstance(context).post("http://api.example/editMobileNumber", params.toString()));
    }

    private void saveUserProfile(String response) throws ApiException {
        // keep overwrites every stored field with the mapped values, including fields the edit did
        // not touch.
        UserProfile.keep(context, fromJson(response, "clientProfile", UserProfile.class));
    }

}
