/*
 * Wraps the account endpoints: verification codes, registration, login, profile edits and password
 * reset. Each call sends a JSON body through the shared ApiClient. Replies that carry clientToken
 * or clientProfile go to saveToken and saveUserProfile, which convert them and hand them to
 * ClientToken.keep and UserProfile.keep. ApiClient looks up a token with ClientToken.read when
 * building each request, so calls after login or register can carry the Token header.
 */
package cn.com.belvetor.client.api;

import android.content.Context;

import cn.com.belvetor.client.model.ClientToken;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.model.pojo.TokenPOJO;
import cn.com.belvetor.client.model.pojo.UserPOJO;
import cn.com.belvetor.client.net.api.ALiYunApi;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class UserApi extends AbstractApi {
    private static UserApi apiInstance;

    /**
     * Same lazy singleton as OrderApi: the first caller's context is used for every later request.
     */
    public static UserApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new UserApi(context);
        }
        return apiInstance;
    }

    private UserApi(Context context) {
        super(context);
    }

    /**
     * Asks the server to send a code for this number; the reply is discarded, and register,
     * updatePhone and resetPassword later take a verify code as a parameter.
     */
    public void sendVerifyCode(String mobile) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("mobileNumber", new JsonPrimitive(mobile));
        ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/verifyMobileNumber", json.toString());
    }

    public void register(String mobile, String verifyCode, String password) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("mobileNumber", new JsonPrimitive(mobile));
        json.add("verifyCode", new JsonPrimitive(verifyCode));
        json.add("password", new JsonPrimitive(password));
        // The reply holds both clientToken and clientProfile; the token is kept first, then the
        // profile, both read from the same body.
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/register", json.toString());
        this.saveToken(body);
        this.saveUserProfile(body);
    }

    public void login(String mobile, String password) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("mobileNumber", new JsonPrimitive(mobile));
        json.add("password", new JsonPrimitive(password));
        // Same reply handling as register: the token and profile from the reply are handed to
        // their keep methods.
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/login", json.toString());
        this.saveToken(body);
        this.saveUserProfile(body);
    }

    public void getMyProfile() throws ApiException {
        // Refreshes the profile from the server; nothing is returned, and the result is only
        // stored through UserProfile.keep.
        String body = ApiClient.getInstance(this.context)
                .get("https://api.repair-service.example/client/myProfile");

        this.saveUserProfile(body);
    }

    public void logout() throws ApiException {
    }

    /**
     * 更改昵称
     */
    public void editNickname(String nickname) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("nickname", new JsonPrimitive(nickname));
        // Each edit endpoint, here and in the gender, signature, phone and address edits, replies
        // with the full clientProfile. That profile is stored, so the local copy follows the
        // server's version after every change.
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/editNickname", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 编辑性别
     */
    public void editGender(String gender) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("gender", new JsonPrimitive(gender));
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/editGender", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 更改签名
     */
    public void editSignature(String signature) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("signature", new JsonPrimitive(signature));
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/editSignature", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 更改头像
     *
     * @param avatar 头像文件路径
     */
    public void updateAvatar(String avatar) throws ApiException {
        // The local file at avatar is uploaded first, and the path returned by the upload is what
        // the server receives; the edit request is sent only after upload returns.
        String path = ALiYunApi.getInstance(this.context).upload(avatar);
        JsonObject json = new JsonObject();
        json.add("avatar", new JsonPrimitive(path));
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/editAvatar", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 更改手机号
     */
    public void updatePhone(String mobile, String verifyCode) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("mobileNumber", new JsonPrimitive(mobile));
        json.add("verifyCode", new JsonPrimitive(verifyCode));
        String body = ApiClient.getInstance(this.context)
                .post("https://api.repair-service.example/client/editMobileNumber", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 更新地址
     */
    public void updateAddress(String address, String cityCode) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("address", new JsonPrimitive(address));
        json.add("cityCode", new JsonPrimitive(cityCode));
        String body = ApiClient.getInstance(this.context).post("https://api.repair-service.example/client/editAddress", json.toString());
        this.saveUserProfile(body);
    }

    /**
     * 保存token
     */
    private void saveToken(String body) {
        // Reads the clientToken member into a TokenPOJO and builds a ClientToken from its token
        // and expireAt; ApiClient checks isSessionValid on the read token before adding the
        // header.
        JsonObject json = (JsonObject) this.parser.parse(body);
        TokenPOJO tokenPOJO = gson.fromJson(json.get("clientToken"), TokenPOJO.class);
        ClientToken token = new ClientToken(tokenPOJO.token, tokenPOJO.expireAt);
        ClientToken.keep(this.context, token);
    }

    /**
     * 保存用户信息
     */
    private void saveUserProfile(String body) {
        // Reads the clientProfile member and stores it as the current UserProfile.
        JsonObject json = (JsonObject) this.parser.parse(body);
        UserPOJO userPOJO = gson.fromJson(json.get("clientProfile"), UserPOJO.class);
        UserProfile userProfile = new UserProfile(userPOJO);
        UserProfile.keep(this.context, userProfile);
    }

    /**
     * 重设密码
     */
    public void resetPassword(String mobile, String verifyCode, String password) throws ApiException {
        JsonObject json = new JsonObject();
        json.add("mobileNumber", new JsonPrimitive(mobile));
        json.add("verifyCode", new JsonPrimitive(verifyCode));
        json.add("password", new JsonPrimitive(password));
        // Only the reset is requested; the reply is discarded and no token or profile is stored.
        ApiClient.getInstance(this.context).post("https://api.repair-service.example/client/resetPassword", json.toString());
    }
}
