package cn.com.belvetor.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.event.PushEvent;
import cn.jpush.android.api.JPushInterface;

/**
 * 推送通知广播：附加字段 orderId、state 为订单号和状态码，转为 PushEvent。
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        JsonObject extra = new Gson().fromJson(bundle.getString(JPushInterface.EXTRA_EXTRA), JsonObject.class);
        if (extra == null) extra = new JsonObject();
        // A notification without these keys gives nulls; MainActivity then shows no reminder.
        String orderId = extra.has("orderId") ? extra.get("orderId").getAsString() : null;
        String state = extra.has("state") ? extra.get("state").getAsString() : null;
        EventBus.getDefault().post(new PushEvent(orderId, getOrderState(state), bundle.getString(JPushInterface.EXTRA_ALERT)));
    }

    private static OrderState getOrderState(String code) {
        for (OrderState orderState : OrderState.values()) {
            if (orderState.code.equals(code)) {
                return orderState;
            }
        }
        return null;
    }
}
