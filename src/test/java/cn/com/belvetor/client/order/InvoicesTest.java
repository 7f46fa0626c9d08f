/*
 * Drives the invoice screens with Robolectric against the test server. Each test logs in with its
 * own mobile number and creates paid orders through paidOrder, which sets the amount that can be
 * invoiced. Activities are built from the intents the previous screen started, after next checks
 * where they lead. The first test follows the orders menu to a request, then to the history, and
 * checks that the limit shrinks by the amount taken. The second walks through the validation
 * toasts, and the third breaks a history page load by removing the token. Screens load
 * asynchronously, so every check waits on visible text or the list size.
 */
package cn.com.belvetor.client.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.ClientToken;
import cn.com.belvetor.client.model.InvoiceEntity;
import cn.com.belvetor.client.net.InvoicesApi;
import cn.com.belvetor.client.net.OrdersApi;
import cn.com.belvetor.client.ui.order.InvoicesHistoryActivity;
import cn.com.belvetor.client.ui.order.OrdersActivity;
import cn.com.belvetor.client.ui.order.RequestInvoicesActivity;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class InvoicesTest extends AppTestBase {

    /** Job 15: the limit comes from paid orders, a request within it is taken, and the history lists it. */
    @Test
    public void requestWithinLimitThenHistory() throws Exception {
        String mobile = "13303015001";
        login(mobile);
        // The two paid orders give a limit of 300 + 128.5 = 428.50, which is the text waited for
        // below.
        paidOrder(mobile, 300);
        paidOrder(mobile, 128.5);

        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(context, OrdersActivity.class)).setup().get();
        // The menu click only records the started intent; the request activity is then built from
        // that intent.
        shadowOf(orders).clickMenuItem(R.id.action_request_invoices);
        RequestInvoicesActivity request = Robolectric.buildActivity(RequestInvoicesActivity.class,
                next(orders, RequestInvoicesActivity.class)).setup().get();
        waitForLimit(request, "可开发票金额：428.50元");
        // The mobile row is filled in advance with the number of the logged-in account.
        assertEquals(mobile, field(request, R.id.row_mobile_number).getText().toString());

        field(request, R.id.row_amount).setText("400");
        field(request, R.id.row_address).setText("成都市锦江区红星路9号");
        request.findViewById(R.id.btn_request).performClick();
        // A request that is accepted finishes the activity, so the test waits for isFinishing
        // before reading the toast.
        waitFor(request::isFinishing);
        assertEquals("已成功提交申请！", ShadowToast.getTextOfLatestToast());

        // A fresh activity loads the limit again: 428.50 − 400 leaves 28.50.
        RequestInvoicesActivity again = Robolectric.buildActivity(RequestInvoicesActivity.class,
                new Intent(context, RequestInvoicesActivity.class)).setup().get();
        waitForLimit(again, "可开发票金额：28.50元");
        shadowOf(again).clickMenuItem(R.id.action_invoices_history);
        Activity history = Robolectric.buildActivity(InvoicesHistoryActivity.class,
                next(again, InvoicesHistoryActivity.class)).setup().get();
        final RecyclerView list = ((SuperRecyclerView) history.findViewById(R.id.list)).getRecyclerView();
        // The history should hold exactly the one invoice just requested, with its amount written
        // to two decimals.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("400.00", ((TextView) list.getChildAt(0).findViewById(R.id.tv_invoices_amount)).getText().toString());
        assertEquals("维修费用", ((TextView) list.getChildAt(0).findViewById(R.id.tv_invoices_category)).getText().toString());
    }

    /** Each field's check, in screen order, and the over-limit and zero amounts: nothing is sent. */
    @Test
    public void requestChecksEachField() throws Exception {
        String mobile = "13303015002";
        login(mobile);
        paidOrder(mobile, 100);
        RequestInvoicesActivity request = Robolectric.buildActivity(RequestInvoicesActivity.class,
                new Intent(context, RequestInvoicesActivity.class)).setup().get();
        waitForLimit(request, "可开发票金额：100.00元");

        // Contact, category and title are cleared and the amount is left empty, so each following
        // click reaches the next check in screen order.
        field(request, R.id.row_contact).setText("");
        field(request, R.id.row_category).setText("");
        field(request, R.id.row_title).setText("");
        assertRefused(request, "请输入需要申请发票的额度！");
        // 101 is over the 100 limit, and 0 is refused by a separate check that comes after the
        // limit check.
        field(request, R.id.row_amount).setText("101");
        assertRefused(request, "申请发票的额度不能大于最大可申请额度！");
        field(request, R.id.row_amount).setText("0");
        assertRefused(request, "申请发票的额度必须大于0！");
        field(request, R.id.row_amount).setText("100");
        assertRefused(request, "请输入发票类型！");
        field(request, R.id.row_category).setText("维修费用");
        assertRefused(request, "请输入发票抬头！");
        field(request, R.id.row_title).setText("某某公司");
        assertRefused(request, "请输入邮寄地址！");
        field(request, R.id.row_address).setText("红星路9号");
        // Five digits fail the mobile check; putting the account number back lets the last check,
        // the contact name, be reached.
        field(request, R.id.row_mobile_number).setText("12345");
        assertRefused(request, "请输入正确的手机号码");
        field(request, R.id.row_mobile_number).setText(mobile);
        assertRefused(request, "请输入联系人姓名！");
    }

    /** A load-more that fails (no token) is asked for again on the next scroll. */
    @Test
    public void historyRetriesFailedPage() throws Exception {
        String mobile = "13303015003";
        login(mobile);
        paidOrder(mobile, 100);
        InvoiceEntity invoice = new InvoiceEntity();
        invoice.amount = 1;
        invoice.category = invoice.title = invoice.address = invoice.contactName = "某";
        invoice.mobileNumber = mobile;
        // Eleven invoices of amount 1 stay well inside the 100 limit and give the history more
        // rows than the first screenful.
        for (int i = 0; i < 11; i++) InvoicesApi.getInstance(context).invoice(invoice);
        Activity history = Robolectric.buildActivity(InvoicesHistoryActivity.class).setup().get();
        final RecyclerView list = ((SuperRecyclerView) history.findViewById(R.id.list)).getRecyclerView();
        waitFor(() -> list.getChildCount() > 0);
        // The token is kept aside and removed, so the page asked for while scrolling is sent
        // without it and refused with the no-permission toast.
        ClientToken token = ClientToken.read(context);
        ClientToken.clear(context);
        list.scrollToPosition(9);
        waitFor(() -> "没有访问权限，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // After the token is restored, scrolling to the top and then down again asks for the same
        // page again; a count of 11 shows it finally loaded.
        ClientToken.keep(context, token);
        list.scrollToPosition(0);
        waitFor(() -> true);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    /**
     * Each refusal shows a toast and leaves the activity open, which shows the request was never
     * sent.
     */
    private static void assertRefused(Activity request, String message) {
        request.findViewById(R.id.btn_request).performClick();
        waitFor(() -> true);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(request.isFinishing());
    }

    /** A repaired order of that account paid in cash through the app's API. */
    private void paidOrder(String mobile, double price) throws Exception {
        long engineer = server.seedEngineer("周工", "E" + price, "13900015000", 30.65, 104.06);
        String orderId = server.seedOrder(mobile, "wa", "红星路9号", "");
        server.moveOrder(orderId, "wp", engineer);
        server.addRepairItem(orderId, "硬件", "换屏", "笔记本", "联想", "X1", price, 1);
        OrdersApi.getInstance(context).createCharge(orderId, "cash");
    }

    /**
     * The limit label is filled only after a load, so the test waits for the exact text instead of
     * reading it once.
     */
    private static void waitForLimit(final Activity request, final String text) {
        waitFor(() -> ((TextView) request.findViewById(R.id.tv_max_invoices)).getText().toString().equals(text));
    }

    /**
     * Every row holds an EditText with the same id, row_edit_content, so the lookup has to start
     * from the row's own view.
     */
    private static EditText field(Activity request, int row) {
        return (EditText) request.findViewById(row).findViewById(R.id.row_edit_content);
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
