/*
 * Stand-in for cn.jpush.android.api.JPushInterface of the JPush SDK, which is not served here and whose push
 * server cannot be reached: no server, nothing arrives from outside. The constants are the SDK's broadcast
 * actions and extras, which a push notification broadcast carries.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** The alias last set, as the push server keeps it for this device. */
    public static String alias;

    public static void init(Context context) {
    }

    /**
     * Answers success (0) on the main thread, as the SDK does once its server took the alias and tags.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        JPushInterface.alias = alias;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void stopPush(Context context) {
    }
}
