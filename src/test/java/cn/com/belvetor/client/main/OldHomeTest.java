/*
 * Robolectric tests of the older MapFragment, hosted in a bare AppCompatActivity rather than the
 * main screen. The tests seed engineers and orders on the test server, feed GPS fixes through the
 * shadow LocationManager, and reach the fragment's private map and marker listeners by reflection
 * to simulate taps AMap would deliver. They check that the engineer/order card follows the current
 * order through refresh, cancel, creation from the report marker and the wp state. They also check
 * that a refused cancel keeps the card and that a marker tap without a fix sends nothing.
 * afterTasks and locate are the synchronisation helpers the steps depend on.
 */
package cn.com.belvetor.client.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.api.OrderApi;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.ui.main.MapFragment;
import cn.com.belvetor.client.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.client.utils.MapHelper;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OldHomeTest extends AppTestBase {

    @Test
    public void orderCardFollowsTheCurrentOrder() throws Exception {
        login("13800022001");
        long engineerId = server.seedEngineer("李工", "E22001", "13900022001", 30.66, 104.07);
        String first = server.seedOrder("13800022001", "wa", "天府广场", "");

        // the old app's host: MapFragment in an activity, the device's position from the location manager
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        MapFragment fragment = new MapFragment();
        // commitNow attaches the fragment and creates its view immediately, so its views can be
        // looked up on the next lines.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        AppCompatActivity activity = host.get();
        TextView location = (TextView) activity.findViewById(R.id.text_location);
        // Feeds fixes until the location label has text; the marker tap later creates the order at
        // this fix.
        locate(() -> location.getText().length() > 0);

        // wa: no engineer yet
        View card = activity.findViewById(R.id.ll_engineer_order_card);
        // The card appears once the current-order reply arrives; for state wa the no-engineer view
        // shows and the engineer view is hidden.
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_no_engineer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_have_engineer).getVisibility());

        // refresh: the engineer assigned meanwhile is shown
        server.moveOrder(first, "ea", engineerId);
        // Refresh fetches the current order again, so the engineer assigned on the server since
        // the first load appears.
        activity.findViewById(R.id.image_refresh_order).performClick();
        TextView engineer = (TextView) activity.findViewById(R.id.text_engineer_name);
        waitFor(() -> engineer.getText().toString().equals("李工为您服务"));
        assertEquals("工号：E22001", ((TextView) activity.findViewById(R.id.text_engineer_number)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_have_engineer).getVisibility());

        // cancel
        activity.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(() -> card.getVisibility() == View.GONE);
        // Cancel both hides the card and sets the order's state on the server to cc.
        assertEquals("cc", server.order(first).get("state").getAsString());

        // create from the report marker at the device's position
        clickReportMarker(fragment);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_no_engineer).getVisibility());
        // Reads the order the tap created through the app's own OrderApi. Its address must equal
        // the label text, and the server must hold city code 028 for it.
        OrderEntity created = OrderApi.getInstance(context).currentOrder().getOrder();
        assertEquals("wa", created.state);
        assertEquals(location.getText().toString(), created.address);
        assertEquals("028", server.order(created.orderId).get("cityCode").getAsString());

        // wp: back on the screen, the order's detail opens for payment
        server.moveOrder(created.orderId, "ea", engineerId);
        server.moveOrder(created.orderId, "wp", 0);
        host.pause().resume();
        // peekNextStartedActivity checks without consuming, so the intent is still there for
        // getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(created.orderId, detail.getStringExtra("orderId"));
    }

    @Test
    public void refusedCancelShowsTheServersMessageAndKeepsTheCard() throws Exception {
        login("13800022002");
        long engineerId = server.seedEngineer("周工", "E22002", "13900022002", 30.66, 104.07);
        String orderId = server.seedOrder("13800022002", "wa", "天府广场", "");
        server.moveOrder(orderId, "ea", engineerId);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commitNow();
        View card = activity.findViewById(R.id.ll_engineer_order_card);
        waitFor(() -> card.getVisibility() == View.VISIBLE);

        // The order leaves a cancellable state on the server after the card is already shown, so
        // the cancel request is refused.
        server.moveOrder(orderId, "ev", 0); // the engineer arrived meanwhile
        activity.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(() -> "订单当前状态无法取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, card.getVisibility());
        // After the refusal the cancel button is enabled again.
        assertTrue(activity.findViewById(R.id.btn_cancel_order).isEnabled());
        assertEquals("ev", server.order(orderId).get("state").getAsString());
    }

    @Test
    public void withoutAFixTheReportMarkerSendsNothingAndALateReplyIsDropped() throws Exception {
        login("13800022003");
        // Stores an address and city code with no position; readRecentPosition must stay null
        // after the tap.
        MapHelper.keepRecentLocation(context, "四川省成都市锦江区春熙路", "028"); // an earlier run's address
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        MapFragment fragment = new MapFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((AMap.OnMapLoadedListener) field(fragment, "onMapLoadedListener")).onMapLoaded(); // as AMap does once the map shows
        // Waits for the current-order task started by onMapLoaded, so reportMarker exists before
        // clickReportMarker reads it.
        afterTasks(); // no current order: the report marker stands at the fallback point
        clickReportMarker(fragment);
        // With no fix, the tap must create nothing: no card and no stored position.
        afterTasks();
        assertEquals(View.GONE, host.get().findViewById(R.id.ll_engineer_order_card).getVisibility());
        assertNull(MapHelper.readRecentPosition(context));

        host.pause().resume(); // the screen is left before the current order's reply
        // Removing the fragment before the reload's reply, then finishing the tasks, checks that
        // the late reply is dropped.
        host.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        afterTasks();
    }

    /** Runs the main looper once the AsyncTasks started so far have done their work. */
    private static void afterTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this empty
        // task finishes only after every earlier one, and get() blocks the test thread until then.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        waitFor(() -> true);
    }

    /** Moves the clock with GPS fixes at 天府广场 until the condition holds. */
    private void locate(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Grants both location permissions and enables the GPS provider on the shadows before any
        // fix is simulated.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // At most 60 rounds. Each round sends a fresh fix stamped with the current wall and
        // elapsed times, then advances the main looper's clock by one second.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.6599);
            fix.setLongitude(104.0633);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A short real sleep lets work on background threads move on between rounds.
            Thread.sleep(20);
        }
        // Fails with a message if 60 rounds pass without the condition holding.
        assertTrue("no location fix", condition.call());
    }

    /** What AMap does on a tap on the report marker: hands it to the map's marker listener. */
    private static void clickReportMarker(MapFragment fragment) throws Exception {
        // Both fields are private to MapFragment, so reflection reads them; if the marker has not
        // been created yet, the listener receives null.
        Field listener = MapFragment.class.getDeclaredField("onMarkerClickListener");
        Field marker = MapFragment.class.getDeclaredField("reportMarker");
        listener.setAccessible(true);
        marker.setAccessible(true);
        ((AMap.OnMarkerClickListener) listener.get(fragment)).onMarkerClick((Marker) marker.get(fragment));
    }
}
