package cn.com.belvetor.client;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import cn.com.belvetor.client.net.AccountApi;
import cn.com.belvetor.client.net.api.ApiException;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: one backend stand-in for the JVM, `api.server` pointing at it, and the
 * app's singletons (which keep the first Application they see) cleared between tests, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer().start();
            System.setProperty("api.server", server.url());
        }
    }

    @Before
    public void clearSingletons() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"net.AppApi", "net.OrdersApi", "net.AccountApi", "net.api.ALiYunApi",
                "net.InvoicesApi", "net.VerifyApi", "net.EngineerApi", "net.AddressApi", "net.UserApi",
                "net.api.ApiClient", "api.FixApi", "api.OrderApi", "api.UserApi", "model.UserProfile",
                "ui.main.MainActivity"}) {
            Class<?> type = Class.forName("cn.com.belvetor.client." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void releaseImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    /** An account on the backend, logged in through the app's own AccountApi (token and profile kept). */
    protected void login(String mobileNumber) throws ApiException {
        server.seedAccount(mobileNumber, "secret1");
        AccountApi.getInstance(context).login(mobileNumber, "secret1");
    }

    /** Reads a private field, such as a screen's listener that the SDK alone calls. */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper until the condition holds (server calls run on AsyncTask threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /**
     * The device's GPS reports a fix (WGS-84) each second of a running clock until the condition holds. AMap's
     * location client passes a fix on only with satellites and an altitude (a bare fix counts as mocked) and on its
     * own schedule, shifted to GCJ-02, the system of the map and of the stand-in's places.
     */
    protected void gpsFix(double lat, double lng, Callable<Boolean> condition) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (int second = 0; second < 60; second++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(lat);
                fix.setLongitude(lng);
                fix.setAltitude(500);
                fix.setAccuracy(5);
                Bundle extras = new Bundle();
                extras.putInt("satellites", 8);
                fix.setExtras(extras);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
                idleBackgroundLoopers();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                idleBackgroundLoopers();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 60 s of GPS fixes");
    }

    /** Lets the SDKs' own threads (AMap location) catch up with the clock. */
    private static void idleBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Every text on the activity's window, joined by newlines. */
    protected static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
