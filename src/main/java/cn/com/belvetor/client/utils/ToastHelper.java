/*
 * Shows a short toast from a plain string or from a string resource id.
 */
package cn.com.belvetor.client.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void makeText(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void makeText(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }
}
