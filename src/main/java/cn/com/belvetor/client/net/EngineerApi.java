/*
 * Reads one engineer's profile and location by id through GET requests; the profile is mapped from
 * the reply's "engineerProfile" key, the location through the fromJson overload that takes no key.
 * One lazily created instance is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.EngineerLocationEntity;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import java.util.Locale;

public class EngineerApi extends AbstractApi {

    private static EngineerApi apiInstance;

    private EngineerApi(Context context) {
        super(context);
    }

    public static EngineerApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new EngineerApi(context);
        }
        return apiInstance;
    }

    /**
     * 查询工程师信息
     */
    public EngineerProfile getEngineerProfile(long engineerId) throws ApiException {
        // Locale.ENGLISH keeps the id in ASCII digits whatever the device locale, so id 7 gives
        // .../engineers/7/profile.
        String response = ApiClient.getInstance(context).get(String.format(Locale.ENGLISH, "http://api.example/engineers/%1$d/profile", engineerId));
        return fromJson(response, "engineerProfile", EngineerProfile.class);
    }
    
    public EngineerLocationEntity getEngineerLocation(long engineerId) throws ApiException {
        String response = ApiClient.getInstance(context).get(String.format(Locale.ENGLISH, "http://api.example/engineers/%1$d/location", engineerId));
        // Unlike getEngineerProfile, no key is passed, so the mapping is left to the two-argument
        // fromJson.
        return fromJson(response, EngineerLocationEntity.class);
    }

}
