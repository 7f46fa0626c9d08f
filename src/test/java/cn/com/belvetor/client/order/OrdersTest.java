/*
 * Drives the order screens against the test server inherited from AppTestBase. Each test logs in,
 * seeds an engineer and orders moved into given states, builds an activity with Robolectric, and
 * polls with waitFor until background loads fill the lists. The tabbed OrdersActivity is checked
 * tab by tab, including its history tab paging on scroll. The old MyOrderActivity list is followed
 * through its detail and pay screens, including a load-more that fails without a token and is then
 * retried. Rows only exist as child views after layout() runs the main looper, so reads of child 0
 * always come after it.
 */
package cn.com.belvetor.client.order;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.ClientToken;
import cn.com.belvetor.client.ui.order.MyOrderActivity;
import cn.com.belvetor.client.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.client.ui.order.OrderPayActivity;
import cn.com.belvetor.client.ui.order.OrdersActivity;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTestBase {

    /** Job 11: the four tabs list their kind of order, history pages on scrolling, a row opens the detail. */
    @Test
    public void ordersTabsListEachKindAndHistoryPages() throws Exception {
        String mobile = "13303011001";
        login(mobile);
        long engineer = server.seedEngineer("张工", "E1101", "13900011001", 30.65, 104.06);
        // The first three tabs are expected to hold one row each. The order with an appointment
        // time, the one moved to ea, and the one moved to wp therefore each land in a different
        // tab.
        String scheduled = server.seedOrder(mobile, "wa", "天府大道1号", "2030-01-02 10:00");
        String current = server.seedOrder(mobile, "wa", "天府大道2号", "");
        server.moveOrder(current, "ea", engineer);
        String waitPay = server.seedOrder(mobile, "wa", "天府大道3号", "");
        server.moveOrder(waitPay, "wp", engineer);
        // This item is what the wait-pay row shows: the name "换屏" and the price 300 × 1, formatted
        // as "¥300.00".
        server.addRepairItem(waitPay, "硬件", "换屏", "笔记本", "联想", "X1", 300, 1);
        // Eleven orders are moved to cc with engineer 0. The history tab's first page holds ten of
        // them, so the eleventh only arrives after a scroll.
        for (int i = 0; i < 11; i++) {
            server.moveOrder(server.seedOrder(mobile, "wa", "历史" + i, ""), "cc", 0);
        }

        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(context, OrdersActivity.class)).setup().get();
        // Tabs are found by pager position, 0 to 3, in the order scheduled, current, wait-pay and
        // history.
        final SuperRecyclerView scheduledList = list(activity, 0);
        final SuperRecyclerView currentList = list(activity, 1);
        final SuperRecyclerView waitPayList = list(activity, 2);
        final SuperRecyclerView historyList = list(activity, 3);
        // History is expected at 10 here, one page, not all 11 seeded orders.
        waitFor(() -> rows(scheduledList) == 1 && rows(currentList) == 1 && rows(waitPayList) == 1
                && rows(historyList) == 10);
        layout();

        assertEquals("天府大道1号", text(scheduledList, R.id.tv_service_address));
        // The seeded appointment string is read as Asia/Shanghai time and shown in the device's
        // default zone, so the expected text is converted the same way. For example, with a UTC
        // default zone, 10:00 becomes "02:00".
        assertEquals(ZonedDateTime.of(2030, 1, 2, 10, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
                        .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
                text(scheduledList, R.id.tv_appointment_time));
        assertEquals("分配了工程师", text(currentList, R.id.tv_order_status));
        assertEquals("换屏", text(waitPayList, R.id.tv_name));
        assertEquals("¥300.00", text(waitPayList, R.id.tv_price));
        assertEquals("顾客取消了维修申请", text(historyList, R.id.tv_order_status));

        // Position 9 is the last of the ten loaded rows. Bringing it into view triggers the next
        // page, which holds the eleventh cancelled order.
        historyList.getRecyclerView().scrollToPosition(9);
        layout();
        waitFor(() -> rows(historyList) == 11);

        // Clicks go to child 0 of each list. The scheduled and wait-pay tabs hold one row each, so
        // child 0 is the seeded order.
        assertOpensDetail(activity, scheduledList, scheduled);
        assertOpensDetail(activity, waitPayList, waitPay);
    }

    /** Job 23: the old paged list, its detail, and the detail's pay button for a waiting order. */
    @Test
    public void oldOrderListOpensDetailThatPays() throws Exception {
        String mobile = "13303011002";
        login(mobile);
        long engineer = server.seedEngineer("李工", "E1102", "13900011002", 30.65, 104.06);
        for (int i = 0; i < 11; i++) {
            String id = server.seedOrder(mobile, "wa", "旧订单" + i, "");
            server.addRepairItem(id, "硬件", "清灰", "台式机", "戴尔", "D" + i, 50, 1);
            server.moveOrder(id, "cc", 0);
        }
        String waitPay = server.seedOrder(mobile, "wa", "人民南路4号", "");
        server.moveOrder(waitPay, "wp", engineer);
        server.addRepairItem(waitPay, "硬件", "换屏", "笔记本", "联想", "X1", 128.5, 2);
        // Twelve orders qualify for the old list: eleven cancelled plus the waiting one. Its first
        // page shows ten of them.
        server.seedOrder(mobile, "wa", "新订单", ""); // no repair items: not in the old list

        MyOrderActivity list = Robolectric.buildActivity(MyOrderActivity.class,
                new Intent(context, MyOrderActivity.class)).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.list);
        waitFor(() -> recycler.getAdapter().getItemCount() == 10);
        layout();
        // Row 0 is the waiting order: 128.5 × 2 = 257.00. This view holds only the integer part
        // with its point, "257.".
        assertEquals("257.", ((TextView) recycler.getChildAt(0).findViewById(R.id.text_price_integer)).getText().toString());

        // A load-more that fails (no token) ends, and the next scroll loads that page.
        ClientToken token = ClientToken.read(context);
        ClientToken.clear(context);
        recycler.scrollToPosition(9);
        // layout() runs inside the poll because the load-more comes from a scroll, and the scroll
        // needs layout passes to take effect.
        waitFor(() -> {
            layout();
            return "没有访问权限，请重新登录".equals(ShadowToast.getTextOfLatestToast());
        });
        ClientToken.keep(context, token);
        // Scrolling away and back to 9 is what fires the load again. The poll lays out on each
        // check until both remaining rows arrive: 10 + 2 = 12.
        recycler.scrollToPosition(0);
        layout();
        recycler.scrollToPosition(9);
        waitFor(() -> {
            layout();
            return recycler.getAdapter().getItemCount() == 12;
        });

        recycler.scrollToPosition(0);
        layout();
        // After the reload, row 0 is still the waiting order, so its click must carry waitPay's
        // id.
        recycler.getChildAt(0).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MyOrderDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertEquals(waitPay, detailIntent.getStringExtra("orderId"));

        MyOrderDetailActivity detail = Robolectric.buildActivity(MyOrderDetailActivity.class, detailIntent).setup().get();
        final TextView status = (TextView) detail.findViewById(R.id.text_status);
        waitFor(() -> status.getText().length() > 0);
        assertEquals("等待付款", status.getText().toString());
        assertEquals("人民南路4号", ((TextView) detail.findViewById(R.id.text_address)).getText().toString());
        assertTrue(detail.findViewById(R.id.btn_order).isEnabled());

        detail.findViewById(R.id.btn_order).performClick();
        Intent payIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals(waitPay, payIntent.getStringExtra("orderId"));

        // Paying tells the old screens: the detail closes, the row loses its pay button.
        OrderPayActivity pay = Robolectric.buildActivity(OrderPayActivity.class, payIntent).setup().get();
        // Cash is chosen before paying. PayCommentTest shows the server then settles the order
        // without the payment entry activity.
        pay.findViewById(R.id.row_cash).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // The payment runs in another activity. The detail finishing shows that the pay result
        // reached it.
        waitFor(detail::isFinishing);
        layout();
        // A layout pass is needed before the redrawn row can be read.
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.btn_pay).getVisibility());
    }

    /** A failed first load of the old list stops the spinner. */
    @Test
    public void oldOrderListFailsWithoutLogin() {
        // There is no login and no explicit intent here, so the first request goes out without a
        // token.
        ActivityController<MyOrderActivity> list = Robolectric.buildActivity(MyOrderActivity.class).setup();
        waitFor(() -> "没有访问权限，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the refresh indicator must be off, not left spinning.
        assertFalse(((SwipeRefreshLayout) list.get().findViewById(R.id.swipe_container)).isRefreshing());
        list.destroy(); // its receiver would outlive the test
    }

    /**
     * Clicks the first visible row and checks that the screen started OrderDetailActivity with
     * that order's "orderId" extra. getNextStartedActivity consumes the recorded intent, so each
     * call sees only the start made by its own click.
     */
    private static void assertOpensDetail(AppCompatActivity activity, SuperRecyclerView list, String orderId) {
        list.getRecyclerView().getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(orderId, intent.getStringExtra("orderId"));
    }

    /**
     * Finds a tab's list by the tag a FragmentPagerAdapter gives its fragments:
     * "android:switcher:", the pager's view id, ":" and the position. The fragment must already
     * have been created by setup(), or fragment would be null.
     */
    private static SuperRecyclerView list(AppCompatActivity activity, int position) {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return (SuperRecyclerView) fragment.getView().findViewById(R.id.list);
    }

    /**
     * Counts adapter items rather than laid-out child views, so it can be polled before layout()
     * has run.
     */
    private static int rows(SuperRecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Reads view id from the first laid-out row. layout() must have run first, or getChildAt(0)
     * returns null.
     */
    private static String text(SuperRecyclerView list, int id) {
        return ((TextView) list.getRecyclerView().getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Lets pending frames and short delays run. */
    private static void layout() {
        // Advances the paused main looper by 400 ms of virtual time, running every task due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
