/*
 * Covers the order detail screen and the screens it opens, using orders seeded on the test server.
 * The first test takes an order with an assigned engineer through its content, its progress list,
 * the engineer's profile with a phone call, and a cancel. It checks the toast, the server's cc
 * state and a CancelEvent, then fills the same content view with an order that has no engineer.
 * The second test checks the toast shown when no engineer is assigned yet and a cancel that the
 * server refuses. Each screen is built from the intent its parent started, as returned by next.
 */
package cn.com.belvetor.client.order;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.event.CancelEvent;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.order.detail.OrderContentController;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.ui.order.detail.OrderProgressesActivity;
import cn.com.belvetor.client.ui.user.EngineerProfileActivity;
import cn.com.belvetor.client.utils.GuideHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OrderDetailTest extends AppTestBase {

    /** Job 12: content, progresses, engineer profile and call, cancel (CancelEvent, server state cc). */
    @Test
    public void detailShowsOrderAndCancels() throws Exception {
        String mobile = "13303012001";
        login(mobile);
        long engineer = server.seedEngineer("王工", "E1201", "13900012001", 30.65, 104.06);
        String orderId = server.seedOrder(mobile, "wa", "春熙路5号", "");
        server.moveOrder(orderId, "ea", engineer);
        // The two items give 300 × 1 + 50 × 2 = 400, which the total label shows as "¥400.00".
        server.addRepairItem(orderId, "硬件", "换屏", "笔记本", "联想", "X1", 300, 1);
        server.addRepairItem(orderId, "软件", "装系统", "", "", "", 50, 2);
        GuideHelper.isShowGuide(context);
        // CALL_PHONE is granted in advance so that tapping the phone row can start an ACTION_CALL
        // intent, which is checked below.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        // The main activity is kept because the call intent is read from its shadow, not from the
        // profile's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(context, OrderDetailActivity.class).putExtra("orderId", orderId)).setup().get();
        waitFor(() -> text(detail, R.id.tv_number).equals(orderId));
        assertEquals("分配了工程师", text(detail, R.id.tv_progresses_label));
        assertEquals("春熙路5号", text(detail, R.id.tv_address));
        assertEquals("王工", text(detail, R.id.tv_engineer_name));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_repair_item_container)).getChildCount());
        assertEquals("¥400.00", text(detail, R.id.tv_total_price));
        // While the order is in state ea, the pay button stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_pay).getVisibility());

        detail.findViewById(R.id.ll_progresses).performClick();
        final Activity progresses = Robolectric.buildActivity(OrderProgressesActivity.class,
                next(detail, OrderProgressesActivity.class)).setup().get();
        final RecyclerView progressList = ((com.malinskiy.superrecyclerview.SuperRecyclerView)
                progresses.findViewById(R.id.list)).getRecyclerView();
        // The test waits for both the adapter count and the laid-out child views, because the
        // first child's text is read next.
        waitFor(() -> progressList.getAdapter().getItemCount() == 2 && progressList.getChildCount() == 2);
        assertEquals("已为您分配工程师 王工",
                ((TextView) progressList.getChildAt(0).findViewById(R.id.tv_progresses_label)).getText().toString());

        detail.findViewById(R.id.ll_engineer).performClick();
        final Activity profile = Robolectric.buildActivity(EngineerProfileActivity.class,
                next(detail, EngineerProfileActivity.class)).setup().get();
        final View phoneRow = profile.findViewById(R.id.row_mobile_number);
        waitFor(() -> text(phoneRow, R.id.row_content).equals("13900012001"));
        phoneRow.performClick();
        waitFor(() -> true);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900012001", call.getDataString());

        CancelEvents events = new CancelEvents();
        EventBus.getDefault().register(events);
        detail.findViewById(R.id.btn_cancel_order).performClick();
        // Cancelling changes the progress label to the text for cc; the server state, the event
        // and the toast are checked after that.
        waitFor(() -> text(detail, R.id.tv_progresses_label).equals("顾客取消了维修申请"));
        assertEquals("cc", server.order(orderId).get("state").getAsString());
        assertEquals(orderId, events.orderIds.get(0));
        assertEquals("订单已取消！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_cancel_order).getVisibility());

        // The same view filled again with an order that has no engineer drops the old one's.
        new OrderContentController(detail, detail.findViewById(R.id.view_order_content))
                .setOrder(OrdersApi.getInstance(context).detail(server.seedOrder(mobile, "wa", "春熙路7号", "")));
        // With no engineer, the name field falls back to the order_text_engineer resource text and
        // the job number is left empty.
        assertEquals(context.getString(R.string.order_text_engineer), text(detail, R.id.tv_engineer_name));
        assertEquals("", text(detail, R.id.tv_engineer_job_number));
    }

    /** Without an engineer the engineer row only asks to wait; a cancel the server refuses shows its message. */
    @Test
    public void noEngineerYetAndRefusedCancel() throws Exception {
        String mobile = "13303012002";
        login(mobile);
        long engineer = server.seedEngineer("赵工", "E1202", "13900012002", 30.65, 104.06);
        String orderId = server.seedOrder(mobile, "wa", "春熙路6号", "");

        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(context, OrderDetailActivity.class).putExtra("orderId", orderId)).setup().get();
        waitFor(() -> text(detail, R.id.tv_number).equals(orderId));
        detail.findViewById(R.id.ll_engineer).performClick();
        // No engineer is assigned yet, so tapping the engineer row only shows this toast and
        // starts no activity.
        assertEquals("暂时没有匹配到工程师，请耐心等待！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        // Once the order is moved to ep, the server refuses the cancel, and its message is shown
        // as the toast while the state stays ep.
        server.moveOrder(orderId, "ep", engineer);
        detail.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(() -> "订单当前状态无法取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ep", server.order(orderId).get("state").getAsString());
    }

    /**
     * Keeps the order id of every CancelEvent posted while it is registered, in the order they
     * arrive.
     */
    public static class CancelEvents {
        final List<String> orderIds = new ArrayList<>();

        @Subscribe
        public void onCancel(CancelEvent event) {
            orderIds.add(event.orderId);
        }
    }

    /**
     * Asserts that the activity started a screen of the expected class and returns that intent, so
     * the child activity can be built from it.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
