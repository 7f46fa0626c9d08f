/*
 * Robolectric test of push handling on the home screen. It broadcasts notifications in the form
 * the JPush SDK uses, then checks the reminder dialogs and the banner reload, and that each
 * dialog's positive button opens the order detail. Before each push the order is moved on the
 * server, so the reload sees the new state.
 */
package cn.com.belvetor.client.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.order.detail.OrderDetailActivity;
import cn.com.belvetor.client.utils.GuideHelper;
import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    @Test
    public void pushShowsReminderAndReloadsTheHome() throws Exception {
        String mobile = "13900002010";
        login(mobile);
        String request = server.seedOrder(mobile, "cr", "四川省成都市锦江区春熙路", "");
        // Stores the order as the pending request, which makes the home screen show the request
        // panel, widget_order.
        OrderEntity.keepRequestOrder(context, request);
        GuideHelper.isShowGuide(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View panel = main.findViewById(R.id.widget_order);
        final TextView banner = main.findViewById(R.id.tv_order_state);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        // A push with no orderId carries no extras and must show no dialog.
        push(null, null, "系统通知");
        assertEquals(null, ShadowDialog.getLatestDialog());

        server.moveOrder(request, "og", 0);
        // State og gives a 提醒 dialog with the alert text and triggers a reload, so the panel hides
        // and the banner names the order.
        push(request, "og", "您的维修请求已受理");
        MaterialDialog reminder = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("提醒", reminder.getTitleView().getText().toString());
        assertEquals("您的维修请求已受理", reminder.getContentView().getText().toString());
        waitFor(() -> panel.getVisibility() == View.GONE
                && banner.getText().toString().equals(request + "号订单 已接单，请到我的订单详情查看。"));
        reminder.getActionButton(DialogAction.POSITIVE).performClick();
        assertDetailOf(main, request);

        // The order moves to wp with a newly seeded engineer attached; the wp push shows 订单待付款
        // instead of 提醒.
        server.moveOrder(request, "wp", server.seedEngineer("王工", "E2010", "13900002011", 30.65, 104.06));
        push(request, "wp", "维修完成，请付款");
        MaterialDialog pay = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("订单待付款", pay.getTitleView().getText().toString());
        waitFor(() -> banner.getText().toString().equals("您有1个订单等待付款，请到我的订单详情查看。"));
        pay.getActionButton(DialogAction.POSITIVE).performClick();
        assertDetailOf(main, request);
    }

    /** A notification as the push SDK broadcasts it to the app's package. */
    private void push(String orderId, String state, String alert) {
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // Addressed to the app's package, with the package name also as the category.
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        // The extras are one JSON string holding orderId and state; when orderId is null no extras
        // are set at all.
        if (orderId != null) intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"orderId\":\"" + orderId + "\",\"state\":\"" + state + "\"}");
        intent.putExtra(JPushInterface.EXTRA_ALERT, alert);
        context.sendBroadcast(intent);
        // Runs the receiver and anything it posts before the test looks at the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDetailOf(MainActivity main, String orderId) {
        // Consumes the next started intent and checks that it targets OrderDetailActivity and
        // carries the orderId extra.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId, detail.getStringExtra("orderId"));
    }
}
