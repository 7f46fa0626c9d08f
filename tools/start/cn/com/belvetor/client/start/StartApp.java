/*
 * Starts a local backend server, publishes its URL through the api.server system property, and
 * runs the nested Robolectric class through JUnitCore so that app code in the run can read that
 * URL. The single test launches MainActivity, follows the intent it starts into the guide, presses
 * the start button on the last page, and builds a second MainActivity from the guide's intent. It
 * then feeds simulated GPS fixes while advancing the loopers, renders the window to a PNG, and
 * prints the visible texts of each screen. The property must be set before the run, and the server
 * is stopped only after the run returns.
 */
package cn.com.belvetor.client.start;

import android.app.Activity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.settings.GuideActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (./run): the backend stand-in on a free loopback port, then the app under
 * Robolectric as a person sees it on a first run: the guide, its start button, then the home map at a
 * GPS fix in Chengdu. Writes target/home.png and prints the texts of each screen. Not a test.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer().start();
        // Set before runClasses, so code that reads the property during the run sees this URL.
        System.setProperty("api.server", server.url());
        System.out.println("backend stand-in: " + server.url());
        // Runs Screen synchronously and collects failures in result instead of throwing them, so
        // the stop below is still reached.
        Result result = JUnitCore.runClasses(Screen.class);
        server.stop();
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        // Exit status 0 only when the run succeeded, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode is what lets draw on a Canvas produce real pixels for the PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void start() throws Exception {
            // setup drives create, start and resume, and the next intent this activity started is
            // taken as the guide's.
            Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent guide = shadowOf(first).getNextStartedActivity();
            GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
            print("guide", guideActivity);
            ViewPager pager = (ViewPager) guideActivity.findViewById(R.id.pager);
            // Jumps to the last page without animation; for example, with 4 pages this selects
            // item 3.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            // Runs queued main-thread work, such as the layout from the page change, before the
            // click.
            shadowOf(Looper.getMainLooper()).idle();
            // The pager also keeps neighbouring pages as children, so only the first visible match
            // is clicked.
            clickVisible(pager, R.id.btn_start);
            Intent home = shadowOf(guideActivity).getNextStartedActivity();

            // Built from the intent the guide started, so that intent's extras reach this
            // activity.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            Context context = RuntimeEnvironment.getApplication();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            ShadowLocationManager shadowManager = shadowOf(manager);
            shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Twenty rounds, each advancing every live looper by one second, so about twenty
            // seconds pass with a fresh fix each second.
            for (int i = 0; i < 20; i++) {
                // AMap takes a GPS fix only with an altitude and a satellite count (else it counts as mocked).
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(30.657293);
                fix.setLongitude(104.075348);
                fix.setAltitude(500);
                fix.setAccuracy(5);
                Bundle extras = new Bundle();
                extras.putInt("satellites", 8);
                fix.setExtras(extras);
                // Time and elapsed realtime are stamped on each fix so that it reads as current.
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowManager.simulateLocation(fix);
                // Background loopers are advanced too, because location callbacks may be posted
                // there, and loopers whose thread has ended are skipped.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idleFor(Duration.ofSeconds(1));
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            print("home", main);

            View root = main.getWindow().getDecorView();
            // Sized from the laid-out decor view, and ARGB_8888 keeps the alpha channel.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so the target directory must exist under the working directory.
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                // PNG is lossless, so the quality value has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window written to target/home.png");
        }

        /**
         * Searches each direct child's subtree and clicks the first visible match; if there is no
         * match it does nothing.
         */
        private static void clickVisible(ViewGroup group, int id) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View button = group.getChildAt(i).findViewById(id);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                    return;
                }
            }
        }

        private static void print(String title, Activity activity) {
            System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
            printTexts(activity.getWindow().getDecorView());
        }

        /**
         * Walks the tree depth-first in pre-order; a view that is not visible hides its whole
         * subtree, and empty texts are skipped.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
