/*
 * Fetches the newest app version record for android and posts user feedback text, both through
 * ApiClient; the version is mapped from the reply's "version" key into AppVersionEntity. One
 * lazily created instance is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.AppVersionEntity;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class AppApi extends AbstractApi {

    private static AppApi apiInstance;

    private AppApi(Context context) {
        super(context);
    }

    public static AppApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new AppApi(context);
        }
        return apiInstance;
    }

    /**
     * 获取最新的版本
     */
    public AppVersionEntity getLatestVersion() throws ApiException {
        String response = ApiClient.getInstance(context).get("http://api.example/latestVersion/android");
        return fromJson(response, "version", AppVersionEntity.class);
    }

    /**
     * 反馈
     *
     * @param content 内容
     */
    public void feedback(String content) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("content", new JsonPrimitive(content));
        // The server's reply is discarded; only an ApiException signals failure.
        ApiClient.getInstance(context).post("http://api.example/feedback", params.toString());
    }

}
