/*
 * Base for background IntentServices. onCreate caches a local broadcast manager, the content
 * resolver and the application context for subclasses, which report failures as local broadcasts
 * and guard network work with requireNetwork.
 */
package cn.com.belvetor.client.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.utils.Utils;

public abstract class ServiceBase extends IntentService {

    /**
     * All three are null until onCreate runs, so subclasses use them only from onHandleIntent or
     * later.
     */
    protected LocalBroadcastManager broadcastManager;
    protected ContentResolver contentResolver;
    protected Context context;

    public ServiceBase(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(getApplication());
        contentResolver = getContentResolver();
        context = getApplicationContext();
    }


    /**
     * Receivers read the text from the "cn.com.belvetor.client.extra.message" extra of an intent
     * with the given action.
     */
    protected void sendErrorMessage(String message, String action) {
        Intent i = new Intent(action);
        i.putExtra("cn.com.belvetor.client.extra.message", message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Resolves the string resource and passes the text to the other overload, so receivers read
     * the same extra either way.
     */
    protected void sendErrorMessage(int messageResId, String action) {
        sendErrorMessage(getResources().getString(messageResId), action);
    }

    /**
     * Throws ApiException with code 99999 and its string resource when the device is offline, so
     * callers can stop before any request is made.
     */
    protected void requireNetwork() throws ApiException {
        if (!Utils.isOnline(getApplicationContext())) {
            throw new ApiException(99999, context.getResources().getString(R.string.error_message_99999));
        }
    }
}
