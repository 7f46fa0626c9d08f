/*
 * Asks the server to send a verification code to a mobile number for one of three purposes:
 * registration, password reset or changing the number. A lazily created single instance posts the
 * JSON body {"mobileNumber": ...} to a URL whose last segment names the purpose, and failures
 * surface as ApiException.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class VerifyApi extends AbstractApi {

    private static VerifyApi apiInstance;

    private VerifyApi(Context context) {
        super(context);
    }

    /**
     * Not synchronized; the Context from the first call builds the instance, and later contexts
     * are not used.
     */
    public static VerifyApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new VerifyApi(context);
        }
        return apiInstance;
    }

    /**
     * 注册验证码
     */
    public void register(String mobileNumber) throws ApiException {
        sendVerifyCode("register", mobileNumber);
    }

    /**
     * 找回密码验证码
     */
    public void resetPsd(String mobileNumber) throws ApiException {
        sendVerifyCode("resetPassword", mobileNumber);
    }

    /**
     * 修改手机号码验证码
     */
    public void editMobileNumber(String mobileNumber) throws ApiException {
        sendVerifyCode("editMobileNumber", mobileNumber);
    }

    private void sendVerifyCode(String type, String mobileNumber) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobileNumber));
        // The returned body is not used; the caller learns only whether post threw.
        ApiClient.getInstance(context).post("http://api.example/verifyCode/" + type, params.toString());
    }

}
