/*
 * Handles account intents on the IntentService worker thread. The logout action clears each local
 * store tied to the signed-in user, stops push delivery and then tells the server; other actions
 * are only logged.
 */
package cn.com.belvetor.client.service;

import android.content.Intent;
import android.util.Log;

import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.TokenKeeper;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.AccountApi;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.utils.GuideHelper;
import cn.com.belvetor.client.utils.MapHelper;
import cn.jpush.android.api.JPushInterface;

public class AccountService extends ServiceBase {

    private static final String TAG = AccountService.class.getSimpleName();

    public AccountService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "action: " + action);

        if (action.equals("cn.com.belvetor.client.action.logout")) {
            logout();
        }
    }

    /**
     * Local state is cleared before the server call, so a failed request still leaves the device
     * logged out; the ApiException is only printed, never rethrown.
     */
    private void logout() {
        UserProfile.clear(context);
        TokenKeeper.clear(context);
        MapHelper.clear(context);
        GuideHelper.clear(context);
        OrderEntity.clear(context);
        JPushInterface.stopPush(getApplicationContext());
        try {
            AccountApi.getInstance(context).logout();
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }
}
