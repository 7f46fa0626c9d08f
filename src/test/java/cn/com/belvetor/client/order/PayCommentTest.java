/*
 * Checks paying a waiting order and commenting on a finished one. The pay screen is reached as a
 * user would reach it: the order detail's pay button starts OrderPayActivity, and the test builds
 * that activity from the captured intent. A cash payment is checked against the order the test
 * server then holds, and against a PayEvent collected on the default EventBus. The default channel
 * goes through the payment entry activity, whose result billing() hands back to the pay screen.
 * The comment test checks that zero stars are refused, then that the doubled star value and the
 * text are saved.
 */
package cn.com.belvetor.client.order;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.event.PayEvent;
import cn.com.belvetor.client.ui.order.OrderCommentActivity;
import cn.com.belvetor.client.ui.order.OrderPayActivity;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.wxapi.WXPayEntryActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayCommentTest extends AppTestBase {

    /** Job 13, cash: the server takes the payment (order oc), PayEvent is posted and the comment screen opens. */
    @Test
    public void cashPaysThroughServer() throws Exception {
        String orderId = waitingOrder("13303013001");
        OrderPayActivity pay = payScreen(orderId);
        // waitingOrder adds 128.5 × 2, shown as "¥257.00".
        assertEquals("¥257.00", ((TextView) pay.findViewById(R.id.tv_price)).getText().toString());
        PayEvents events = new PayEvents();
        // The subscriber is registered before the pay click, so the event posted on success is
        // collected.
        EventBus.getDefault().register(events);

        // Cash is chosen explicitly. The other test pays without choosing and gets the "alipay"
        // channel.
        pay.findViewById(R.id.row_cash).performClick();
        pay.findViewById(R.id.btn_pay).performClick();
        // Finishing marks the end of the server round trip. Only then are the server's order and
        // the collected events read.
        waitFor(pay::isFinishing);
        JsonObject order = server.order(orderId);
        assertEquals("oc", order.get("state").getAsString());
        assertEquals("cash", order.getAsJsonObject("orderPayment").get("channel").getAsString());
        assertEquals("257.00", order.getAsJsonObject("orderPayment").get("actualAmount").getAsString());
        assertEquals(orderId, events.orderIds.get(0));
        Intent comment = shadowOf(pay).getNextStartedActivity();
        assertEquals(OrderCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(orderId, comment.getStringExtra("orderId"));
    }

    /** Job 13, other channels: the billing stand-in answers unpaid (message shown, order still waiting); a paid answer goes on. */
    @Test
    public void otherChannelsGoThroughBilling() throws Exception {
        String orderId = waitingOrder("13303013002");
        OrderPayActivity pay = payScreen(orderId);

        // No channel row is clicked, so the charge below shows which channel the screen uses by
        // default.
        pay.findViewById(R.id.btn_pay).performClick();
        // billing() runs the entry activity and returns its answer. That answer is unpaid, so a
        // toast appears, the screen stays open and the server order is unchanged.
        Intent charge = billing(pay);
        assertEquals("alipay", JsonParser.parseString(
                charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getAsJsonObject()
                .get("channel").getAsString());
        assertEquals("无法连接支付渠道", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("wp", server.order(orderId).get("state").getAsString());

        // The payment channel's paid answer, as the test hands it to the pay screen.
        shadowOf(pay).receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertTrue(pay.isFinishing());
        assertEquals(OrderCommentActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 14: no star is refused with the server's message; stars and text reach the server. */
    @Test
    public void commentReachesServer() throws Exception {
        String mobile = "13303014001";
        login(mobile);
        long engineer = server.seedEngineer("钱工", "E1401", "13900014001", 30.65, 104.06);
        String orderId = server.seedOrder(mobile, "wa", "红星路7号", "");
        // The order goes straight to oc, the state the cash test finds after payment. Its detail
        // then offers the comment button.
        server.moveOrder(orderId, "oc", engineer);
        OrderDetailActivity detail = detail(orderId);
        detail.findViewById(R.id.btn_comment).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderCommentActivity.class.getName(), intent.getComponent().getClassName());
        final OrderCommentActivity comment = Robolectric.buildActivity(OrderCommentActivity.class, intent).setup().get();
        assertEquals("钱工", ((TextView) comment.findViewById(R.id.text_engineer_name)).getText().toString());
        RatingBar rating = (RatingBar) comment.findViewById(R.id.rating_service);
        ((EditText) comment.findViewById(R.id.edit_comment)).setText("修得很快");

        rating.setRating(0);
        comment.findViewById(R.id.btn_comment).performClick();
        // The poll waits for any toast at all, because the refusal may arrive after a round trip.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请为本次服务评分", ShadowToast.getTextOfLatestToast());
        assertFalse(comment.isFinishing());

        // The label shows twice the bar's rating (4 becomes "8分"), and the server stores that
        // doubled value, 8.
        rating.setRating(4);
        assertEquals("8分", ((TextView) comment.findViewById(R.id.text_star)).getText().toString());
        comment.findViewById(R.id.btn_comment).performClick();
        waitFor(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        JsonObject saved = server.order(orderId).getAsJsonObject("orderComment");
        assertEquals(8, saved.get("star").getAsInt());
        assertEquals("修得很快", saved.get("content").getAsString());
    }

    /**
     * Collects each PayEvent's orderId in the order the events are posted.
     */
    public static class PayEvents {
        final List<String> orderIds = new ArrayList<>();

        @Subscribe
        public void onPay(PayEvent event) {
            orderIds.add(event.orderId);
        }
    }

    /** An order of a new logged-in account, repaired and waiting for 257.00. */
    private String waitingOrder(String mobile) throws Exception {
        login(mobile);
        // Derives a distinct engineer code and phone from the account's number. For example,
        // 13303013001 gives E13303013001 and "139" + "03013001" = 13903013001.
        long engineer = server.seedEngineer("孙工", "E" + mobile, "139" + mobile.substring(3), 30.65, 104.06);
        String orderId = server.seedOrder(mobile, "wa", "顺城街8号", "");
        server.moveOrder(orderId, "wp", engineer);
        server.addRepairItem(orderId, "硬件", "换屏", "笔记本", "联想", "X1", 128.5, 2);
        return orderId;
    }

    private OrderDetailActivity detail(final String orderId) {
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(context, OrderDetailActivity.class).putExtra("orderId", orderId)).setup().get();
        // Once tv_number shows the id, the detail has loaded the order, so its buttons match the
        // order's state.
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_number)).getText().toString().equals(orderId));
        return detail;
    }

    /** The pay screen as the order detail's pay button opens it. */
    private OrderPayActivity payScreen(String orderId) {
        OrderDetailActivity detail = detail(orderId);
        detail.findViewById(R.id.btn_pay).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Robolectric logs every start in its for-result list as well: drop it there, so billing() sees only the pay screen's.
        shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(OrderPayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OrderPayActivity.class, intent).setup().get();
    }

    /** Runs the payment entry activity the pay screen started and hands its answer back; returns its intent. */
    private static Intent billing(final OrderPayActivity pay) {
        // Polls the for-result starts, because the pay screen starts the entry activity only after
        // its own work. It then checks that the target is the app package's
        // .wxapi.WXPayEntryActivity, builds it from that intent, and reads the result it set
        // during setup.
        final ShadowActivity shadow = shadowOf(pay);
        // A one-cell array lets the lambda store the polled value, since a lambda can only capture
        // effectively final locals.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(pay.getPackageName() + ".wxapi.WXPayEntryActivity", started[0].intent.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, started[0].intent).setup().get();
        // receiveResult matches the answer to the request by its intent, so the intent originally
        // started is passed back.
        shadow.receiveResult(started[0].intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        return started[0].intent;
    }
}
