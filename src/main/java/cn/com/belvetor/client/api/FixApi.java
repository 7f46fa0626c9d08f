/*
 * Fetches the province list and the cities of one province from the server as CityProvinceEntity
 * lists. A single lazily created instance holds a Context; each call sends a GET through ApiClient
 * and hands the body to fromJsonList with the key of the array to read, "provinces" or "cities".
 */
package cn.com.belvetor.client.api;

import android.content.Context;

import cn.com.belvetor.client.model.CityProvinceEntity;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Singleton for the fixed data of the server: provinces and their cities.
 */
public class FixApi extends AbstractApi {
    private static FixApi apiInstance;

    /**
     * Not synchronized; the Context passed on the first call builds the instance, and contexts
     * passed on later calls are not used.
     */
    public static FixApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new FixApi(context);
        }
        return apiInstance;
    }

    private FixApi(Context context) {
        super(context);
    }

    public List<CityProvinceEntity> getProvinces() throws ApiException {
        String body = ApiClient.getInstance(this.context).get("https://api.repair-service.example/client/provinces");
        return fromJsonList(body, "provinces", new TypeToken<List<CityProvinceEntity>>(){}.getType());
    }

    public List<CityProvinceEntity> getCitiesByProvince(String provinceCode) throws ApiException {
        // provinceCode goes into the path as given, with no encoding; a null code formats as
        // "null".
        String body = ApiClient.getInstance(this.context).get(String.format("https://api.repair-service.example/client/provinces/%s/cities", provinceCode));
        return fromJsonList(body, "cities", new TypeToken<List<CityProvinceEntity>>(){}.getType());
    }
}
