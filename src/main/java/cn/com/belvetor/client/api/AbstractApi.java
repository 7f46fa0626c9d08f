package cn.com.belvetor.client.api;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * Base for the API singletons. Each instance keeps one Gson and one JsonParser, and a broadcast
 * manager for the context it was built with.
 */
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
}
