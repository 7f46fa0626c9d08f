/*
 * Base for the API wrappers. It holds the context, a LocalBroadcastManager, and one Gson and one
 * JsonParser per instance, and offers helpers that turn a reply body, or one top-level member of
 * it, into typed objects.
 */
package cn.com.belvetor.client.net.api;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

public class AbstractApi {
    protected Context context;
    protected LocalBroadcastManager localBroadcastManager;
    protected Gson gson;
    protected JsonParser parser;

    protected AbstractApi(Context context) {
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.gson = new Gson();
        this.parser = new JsonParser();
    }

    protected <T> T fromJson(String response, String key, Class<T> classOfT) {
        return gson.fromJson(getJsonElement(response, key), classOfT);
    }

    protected <T> T fromJson(String response, Class<T> classOfT) {
        return gson.fromJson(response, classOfT);
    }

    protected <T> T fromJsonList(String response, String key, Type typeOfT) {
        return gson.fromJson(getJsonElement(response, key), typeOfT);
    }

    /**
     * Parses the body, treats the top level as an object and returns the named member, or null
     * when that member is absent.
     */
    protected JsonElement getJsonElement(String response, String key) {
        return parser.parse(response).getAsJsonObject().get(key);
    }
}
