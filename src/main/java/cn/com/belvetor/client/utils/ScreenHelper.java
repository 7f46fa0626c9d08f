/*
 * Screen-size helpers. The width and height of the default display are read once and cached in
 * static fields, while the app's visible area and the bar height are measured from the activity's
 * window on every call.
 */
package cn.com.belvetor.client.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

public class ScreenHelper {

    /**
     * Zero means not read yet; after the first nonzero read, the cached value is returned for the
     * rest of the process.
     */
    private static int width = 0;
    private static int height = 0;

    public static int getScreenWidth(Context context) {
        if (width != 0) {
            return width;
        } else {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // 获取屏幕宽
            width = display.getWidth();
            return width;
        }
    }

    public static int getScreenHeight(Context context) {
        if (height != 0) {
            return height;
        } else {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // 获取屏幕高
            height = display.getHeight();
            return height;
        }
    }

    public static int getScreenAppHeight(Activity activity) {
        Rect outRect = new Rect();
        // The visible display frame leaves out the areas covered by system decorations, so its
        // height is the space the app's window can use.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        return outRect.height();
    }

    public static int getScreenAppBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        // Full display height minus the visible frame height; for example, 1920 - 1845 gives 75
        // pixels.
        return outSize.y - getScreenAppHeight(activity);
    }
}
