/*
 * Lists, creates, edits and deletes saved addresses through ApiClient, sending each address as a
 * JSON body built by getParams and mapping replies into AddressEntity objects with the inherited
 * fromJson helpers. List replies are read under "clientAddresses" and single ones under
 * "clientAddress". One lazily created instance is kept per process.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class AddressApi extends AbstractApi {

    private static AddressApi apiInstance;

    private AddressApi(Context context) {
        super(context);
    }

    public static AddressApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new AddressApi(context);
        }
        return apiInstance;
    }

    /**
     * 获取已有的地址
     */
    public List<AddressEntity> getAddresses() throws ApiException {
        String response = ApiClient.getInstance(context).get("http://api.example/addresses");
        // The anonymous TypeToken subclass keeps the List<AddressEntity> element type, which
        // erasure would otherwise lose, so fromJsonList knows what to build.
        Type listType = new TypeToken<List<AddressEntity>>(){}.getType();
        return fromJsonList(response, "clientAddresses", listType);
    }

    /**
     * 新增家庭地址
     *
     * @param addressEntity 地址实体
     */
    public AddressEntity postAddress(AddressEntity addressEntity) throws ApiException {
        String response = ApiClient.getInstance(context).post("http://api.example/addresses", getParams(addressEntity));
        return fromJson(response, "clientAddress", AddressEntity.class);
    }

    /**
     * 编辑家庭地址
     *
     * @param addressEntity 地址实体
     */
    public AddressEntity editAddress(long id, AddressEntity addressEntity) throws ApiException {
        // The id travels only in the path, since getParams has no id field; Locale.ENGLISH keeps
        // it in ASCII digits, so id 42 yields .../addresses/42/edit.
        String response = ApiClient.getInstance(context).post(String.format(Locale.ENGLISH, "http://api.example/addresses/%1$d/edit", id), getParams(addressEntity));
        return fromJson(response, "clientAddress", AddressEntity.class);
    }

    /**
     * 删除家庭地址
     *
     * @param id id
     */
    public void deleteAddress(long id) throws ApiException {
        // Sends a POST with no body; the reply is ignored and only an ApiException signals
        // failure.
        ApiClient.getInstance(context).post(String.format(Locale.ENGLISH, "http://api.example/addresses/%1$d/delete", id));
    }

    private String getParams(AddressEntity addressEntity) {
        JsonObject params = new JsonObject();
        params.add("label", new JsonPrimitive(addressEntity.label));
        params.add("address", new JsonPrimitive(addressEntity.address));
        params.add("cityCode", new JsonPrimitive(addressEntity.cityCode));
        // Coordinates go out as strings, so a lat of 31.2 becomes "31.2", not a JSON number.
        params.add("lat", new JsonPrimitive(String.valueOf(addressEntity.lat)));
        params.add("lng", new JsonPrimitive(String.valueOf(addressEntity.lng)));
        return params.toString();
    }

}
