/*
 * Robolectric tests of the newer home map screen and its order banner. The first test feeds
 * HomeMapFragment a failed location and then GPS fixes, moves the camera, and checks the address
 * label and the reset button. It also checks that the two unopened tabs only show a notice, and
 * that re-attaching the fragment adds exactly one location listener. The second test seeds orders
 * on the test server and checks the banner text and red point after each pause/resume, as orders
 * change state and when the screen is destroyed mid-load.
 */
package cn.com.belvetor.client.main;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.main.HomeMapFragment;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.utils.GuideHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HomeMapTest extends AppTestBase {

    @Test
    public void mapCentresOnPositionAndShowsItsAddress() {
        GuideHelper.isShowGuide(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView location = activity.findViewById(R.id.text_location);
        FragmentManager fragments = activity.getSupportFragmentManager();
        HomeMapFragment home = (HomeMapFragment) fragments.findFragmentById(R.id.main_frame);
        // Hands the fragment's listener a failed location directly; the GPS fix that follows must
        // still update the label.
        AMapLocation noFix = new AMapLocation("lbs");
        noFix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION); // before the first fix
        home.onLocationChanged(noFix);

        // GPS near 春熙路 (WGS-84; on the map, after AMap's shift, it is 春熙路 itself)
        gpsFix(30.657293, 104.075348, () -> location.getText().toString().equals("春熙路"));

        MapView mapView = activity.findViewById(R.id.map);
        // Moving the camera elsewhere makes the label follow the map centre; idling the main
        // looper runs the camera and address callbacks before the assertion.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.646216, 104.047820), 15));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("武侯祠", location.getText().toString());

        // Reset moves the map back to the device position, so the label returns to the first
        // address.
        activity.findViewById(R.id.btn_reset_position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("春熙路", location.getText().toString());

        // Each dialog is dismissed before the next click so getLatestDialog returns the new
        // notice; neither tab starts an activity.
        for (int tab : new int[]{R.id.tv_tab_mobile, R.id.tv_tab_electric}) {
            activity.findViewById(tab).performClick();
            MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("暂未开通，敬请期待！", notice.getContentView().getText().toString());
            notice.dismiss();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the view made again keeps the one location client; its new map adds its own location layer
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Listener count before the view is re-created, for comparison after the attach.
        int listeners = shadowOf(manager).getLocationUpdateListeners().size();
        // Detach then attach destroys and re-creates the fragment's view while keeping the
        // fragment; commitNow runs each transaction at once.
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        waitFor(() -> true);
        // Plus one, not plus two, is the check that no second location client registered.
        assertEquals(listeners + 1, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void bannerAndRedPointFollowScheduledCurrentAndUnpaidOrders() throws Exception {
        String mobile = "13900000610";
        login(mobile);
        // The returned engineer id is used to move the unpaid order to wp with that engineer
        // attached.
        long engineer = server.seedEngineer("王工", "E610", "13900000611", 30.65, 104.06);
        // An empty last argument seeds an order with no schedule time; the scheduled order below
        // passes tomorrow at 10:00.
        String unpaid = server.seedOrder(mobile, "wa", "四川省成都市锦江区春熙路", "");
        server.moveOrder(unpaid, "wp", engineer);
        String current = server.seedOrder(mobile, "wa", "四川省成都市武侯区武侯祠", "");
        GuideHelper.isShowGuide(context);
        // The controller is kept so the same activity can be paused and resumed, which makes it
        // load the order lists again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView banner = controller.get().findViewById(R.id.tv_order_state);
        final View redPoint = controller.get().findViewById(R.id.img_red_point);

        // a running order goes before an unpaid one
        waitFor(() -> banner.getText().toString().equals(current + "号订单 等待分配工程师，请到我的订单详情查看。"));
        assertEquals(View.VISIBLE, redPoint.getVisibility());

        // A second running order, scheduled for tomorrow, turns the single-order text into a count
        // of 2.
        String scheduled = server.seedOrder(mobile, "cr", "四川省成都市青羊区人民公园", LocalDate.now().plusDays(1) + " 10:00");
        controller.pause().resume();
        waitFor(() -> banner.getText().toString().equals("您有2个订单正在处理，请到我的订单详情查看。"));

        // Cancelling both running orders, with engineer 0, leaves only the unpaid one, so the
        // banner switches to the payment text and the red point stays.
        server.moveOrder(current, "cc", 0);
        server.moveOrder(scheduled, "cc", 0);
        controller.pause().resume();
        waitFor(() -> banner.getText().toString().equals("您有1个订单等待付款，请到我的订单详情查看。"));
        assertEquals(View.VISIBLE, redPoint.getVisibility());

        // With no order left needing attention, the banner is gone and the red point is INVISIBLE
        // rather than GONE.
        server.moveOrder(unpaid, "oc", 0);
        controller.pause().resume();
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, redPoint.getVisibility());

        server.seedOrder(mobile, "wa", "四川省成都市青羊区人民公园", "");
        // The activity is destroyed right after resume, while the reloads are in flight; the
        // banner must still become visible once a reply lands.
        controller.pause().resume().pause().stop().destroy(); // left while the lists load
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
    }
}
