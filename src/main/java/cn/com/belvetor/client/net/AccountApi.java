/*
 * Sends account requests as JSON through ApiClient and, for register and login, stores the
 * returned token and profile locally before announcing the login. Each such response is mapped
 * twice: the part under "clientToken" goes to TokenKeeper.keep and the part under "clientProfile"
 * to UserProfile.keep, and the stored profile is then posted on the default EventBus in a
 * LoginEvent. resetPsd only sends its request. One lazily created instance is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.TokenKeeper;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.model.event.LoginEvent;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.greenrobot.eventbus.EventBus;

public class AccountApi extends AbstractApi {

    private static AccountApi apiInstance;

    private AccountApi(Context context) {
        super(context);
    }

    /**
     * Lazily creates the single instance; the Context from the first call is the one kept, and
     * later arguments are ignored.
     */
    public static AccountApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new AccountApi(context);
        }
        return apiInstance;
    }

    /**
     * 注册
     *
     * @param mobileNumber 手机号
     * @param password     密码
     * @param verifyCode   验证码
     */
    public void register(String mobileNumber, String password, String verifyCode) throws ApiException {

        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobileNumber));
        params.add("password", new JsonPrimitive(password));
        params.add("verifyCode", new JsonPrimitive(verifyCode));
        // If post throws ApiException, nothing is stored and no event is posted.
        String response = ApiClient.getInstance(context).post("http://api.example/register", params.toString());
        // The token is saved before the profile; if mapping the profile then throws, the new token
        // stays stored with no matching profile and no LoginEvent.
        saveToken(response);
        EventBus.getDefault().post(new LoginEvent(saveUserProfile(response)));

    }

    /**
     * 自主找回密码
     *
     * @param mobileNumber 手机号码
     * @param password     密码
     * @param verifyCode   验证码
     */
    public void resetPsd(String mobileNumber, String password, String verifyCode) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobileNumber));
        params.add("password", new JsonPrimitive(password));
        params.add("verifyCode", new JsonPrimitive(verifyCode));
        // The response is discarded, so no token or profile is stored and no LoginEvent is posted.
        ApiClient.getInstance(context).post("http://api.example/resetPassword", params.toString());
    }

    /**
     * 登陆
     *
     * @param mobileNumber 手机号
     * @param password     密码
     */
    public void login(String mobileNumber, String password) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobileNumber));
        params.add("password", new JsonPrimitive(password));
        String response = ApiClient.getInstance(context).post("http://api.example/login", params.toString());
        saveToken(response);
        // The event carries the same instance that UserProfile.read now returns from its cache.
        EventBus.getDefault().post(new LoginEvent(saveUserProfile(response)));
    }

    /**
     * 注销
     */
    public void logout() throws ApiException {
    }

    /**
     * 保存token
     *
     * @param response 服务端发送最新的token
     */
    private void saveToken(String response) throws ApiException {
        TokenKeeper.keep(context, fromJson(response, "clientToken", TokenKeeper.class));
    }

    /**
     * 保存用户信息
     *
     * @param response 服务端返回的用户信息
     */
    private UserProfile saveUserProfile(String response) throws ApiException {
        UserProfile userProfile = fromJson(response, "clientProfile", UserProfile.class);
        UserProfile.keep(context, userProfile);
        return userProfile;
    }

}
