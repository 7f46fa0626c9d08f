/*
 * Robolectric tests of reporting a repair request from the home screen: picking an address,
 * reporting now or by appointment, the login and phone checks, a refused request with retry, and
 * the service panel that shows, refreshes and cancels the pending request. Time-dependent logic
 * reads Joda's clock, which clock() fixes to a chosen hour and the @After method resets. Several
 * steps call AMap listeners directly, found by reflection on private fields or on the main
 * looper's message queue, to feed in search results the test controls. The request's order id is
 * read back from OrderEntity's stored value and checked on the test server.
 */
package cn.com.belvetor.client.main;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.net.AddressApi;
import cn.com.belvetor.client.ui.main.LocationActivity;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.user.LoginRegisterActivity;
import cn.com.belvetor.client.utils.GuideHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.services.core.Place;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.google.gson.JsonObject;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportTest extends AppTestBase {

    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void pickedAddressReturnsToTheHomeForm() throws Exception {
        String mobile = "13900000710";
        login(mobile);
        // A saved address 家 is posted first so the picker's list shows it before any keyword is
        // typed.
        AddressApi.getInstance(context).postAddress(
                new AddressEntity("家", "四川省成都市武侯区武侯祠大街231号", "028", 30.646216, 104.047820));
        MainActivity main = startHome().get();

        main.findViewById(R.id.text_location).performClick();
        // The location label starts the picker for a result; the same intent builds the picker and
        // later delivers its result back.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        final RecyclerView list = ((SuperRecyclerView) picker.findViewById(R.id.list)).getRecyclerView();
        waitFor(() -> labels(list).equals("家"));

        EditText keyword = picker.findViewById(R.id.edit_location);
        keyword.setText("王府井"); // a place of 北京: tips are for 成都
        waitFor(() -> true);
        // No tips come back for 王府井, so the list is empty.
        assertEquals("", labels(list));
        keyword.setText("春熙");
        // as AMap answers a failed search (no network), then a bus line, which has no point
        Inputtips.InputtipsListener tips = queuedTips();
        tips.onGetInputtips(null, 1804);
        // The list must end up with 春熙路 alone; neither the failed reply nor the bus line adds a
        // row.
        tips.onGetInputtips(Collections.singletonList(busLine()), 1000);
        waitFor(() -> labels(list).equals("春熙路"));
        // Clicking the row finishes the picker with a result, and receiveResult hands that result
        // to main as onActivityResult would.
        list.getChildAt(0).performClick();

        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("春熙路", ((TextView) main.findViewById(R.id.text_location)).getText().toString());
        // Fixes today at 10:00 before reporting, so the request is sent at once.
        clock(0, 10);
        main.findViewById(R.id.btn_to_report).performClick();
        // The stored request id is empty until the request succeeds.
        waitFor(() -> !OrderEntity.readRequestOrder(context).isEmpty());
        // The server gets the full address from the picked tip, not the short label shown.
        assertEquals("四川省成都市锦江区春熙路",
                server.order(OrderEntity.readRequestOrder(context)).get("address").getAsString());
    }

    @Test
    public void reportNowAndScheduledShowTheServicePanelAndTheGuideOnce() throws Exception {
        String mobile = "13900000810";
        login(mobile);
        MainActivity main = startHome().get();
        final TextView location = main.findViewById(R.id.text_location);
        final View panel = main.findViewById(R.id.widget_order);
        gpsFix(30.657293, 104.075348, () -> location.getText().toString().equals("春熙路"));
        // The phone field is filled in with the logged-in mobile.
        assertEquals(mobile, ((EditText) main.findViewById(R.id.edit_mobile_number)).getText().toString());

        clock(0, 10); // work time: served now
        main.findViewById(R.id.btn_to_report).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.widget_report).getVisibility());
        // An immediate request: state cr, the full address and an empty scheduleTime.
        JsonObject request = server.order(OrderEntity.readRequestOrder(context));
        assertEquals("cr", request.get("state").getAsString());
        assertEquals("四川省成都市锦江区春熙路", request.get("address").getAsString());
        assertEquals("", request.get("scheduleTime").getAsString());
        // Searches every dialog shown so far, since 请稍等 may no longer be the latest one.
        assertTrue(shownDialogTitles().contains("请稍等"));
        // The guide is a platform DialogFragment found by tag; the scheduled report below checks
        // that it does not show a second time.
        DialogFragment guide = (DialogFragment) main.getFragmentManager().findFragmentByTag("OrderGuideDialog");
        assertNotNull(guide);
        guide.dismiss();

        main.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> panel.getVisibility() == View.GONE);

        clock(0, 22); // after work time: scheduled
        main.findViewById(R.id.btn_to_report).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("预约服务", latestTitle()); // nothing to cancel: no cancel's progress shows
        main.findViewById(R.id.btn_to_report).performClick();
        MaterialDialog appointment = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("预约服务", appointment.getTitleView().getText().toString());
        appointment.getActionButton(DialogAction.POSITIVE).performClick();
        pickerOk(main); // the first day offered: tomorrow
        pickerOk(main); // the first time offered: 9:00
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // Tomorrow is computed from Joda's fixed clock, the same day the picker offered first.
        String tomorrow = DateTime.now().plusDays(1).toString("yyyy-MM-dd");
        JsonObject scheduled = server.order(OrderEntity.readRequestOrder(context));
        // scheduleTime is ISO with a T; the success dialog formats the same moment with a space.
        assertTrue(scheduled.get("scheduleTime").getAsString().startsWith(tomorrow + "T09:00:00"));
        MaterialDialog success = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("预约成功", success.getTitleView().getText().toString());
        assertTrue(success.getContentView().getText().toString().startsWith("预约时间：" + tomorrow + " 09:00"));
        assertNull(main.getFragmentManager().findFragmentByTag("OrderGuideDialog"));

        // The negative button on the success dialog cancels the appointment; the toast and the
        // server state cc confirm it.
        success.getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> "已成功取消预约！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cc", server.order(scheduled.get("orderId").getAsString()).get("state").getAsString());
    }

    @Test
    public void reportAsksForLoginAndPhoneAndOffersRetryOnFailure() throws Exception {
        String mobile = "13900000820";
        MainActivity main = startHome().get();
        main.findViewById(R.id.btn_to_report).performClick();
        // Without a login, the report button opens the login screen instead.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), toLogin.getComponent().getClassName());
        // The account is created only now, before the login form is filled in.
        server.seedAccount(mobile, "secret1");
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_mobile_number)).setText(mobile);
        ((EditText) login.findViewById(R.id.edit_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        final EditText phone = main.findViewById(R.id.edit_mobile_number);
        // After login finishes, main fills the phone field with the mobile.
        waitFor(() -> phone.getText().toString().equals(mobile));

        final TextView location = main.findViewById(R.id.text_location);
        gpsFix(30.657293, 104.075348, () -> location.length() > 0);
        // Two nested private fields lead to the geocode listener held by the fragment's report
        // controller, so a failed reverse-geocode reply can be delivered to it.
        GeocodeSearch.OnGeocodeSearchListener geocode = (GeocodeSearch.OnGeocodeSearchListener) field(field(
                main.getSupportFragmentManager().findFragmentById(R.id.main_frame), "reportInfoController"), "geocodeSearchListener");
        geocode.onRegeocodeSearched(null, 1804); // as AMap answers a failed search (no network)
        // Ten digits, which the phone check rejects with a toast.
        phone.setText("1390000082");
        main.findViewById(R.id.btn_to_report).performClick();
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        phone.setText(mobile);
        clock(0, 10); // a request, cancelled on the service panel
        main.findViewById(R.id.btn_to_report).performClick();
        waitFor(() -> main.findViewById(R.id.widget_order).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> main.findViewById(R.id.widget_report).getVisibility() == View.VISIBLE);

        // a month later the session has expired: the server refuses the request
        ShadowToast.reset();
        // Jumps 31 days ahead, still at 10:00.
        clock(31, 10);
        main.findViewById(R.id.btn_to_report).performClick();
        waitFor(() -> "预约失败".equals(latestTitle()));
        MaterialDialog failed = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("因为网络或者服务器原因，没能成功预约，请点击重新预约！", failed.getContentView().getText().toString());
        // Retry sends the request again and fails again; the identity check makes sure the 预约失败
        // now showing is a new dialog.
        failed.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != failed && "预约失败".equals(latestTitle()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("预约失败", latestTitle()); // no cancel's progress shows
        waitFor(() -> true);
        assertEquals(0, ShadowToast.shownToastCount()); // no order, so no cancel is sent

        clock(0, 22);
        // At 22:00 the report offers an appointment; declining it must start no picker, show no
        // toast and store no order.
        main.findViewById(R.id.btn_to_report).performClick();
        MaterialDialog appointment = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("预约服务", appointment.getTitleView().getText().toString());
        appointment.getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> true);
        assertNull(main.getFragmentManager().findFragmentByTag(""));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("", OrderEntity.readRequestOrder(context));
    }

    @Test
    public void servicePanelShowsThePendingRequestRefreshesAndCancels() throws Exception {
        String mobile = "13900000910";
        login(mobile);
        // Seeded as cr and stored as the pending request, so the home screen opens with the
        // service panel.
        String first = server.seedOrder(mobile, "cr", "四川省成都市锦江区春熙路", "");
        OrderEntity.keepRequestOrder(context, first);
        ActivityController<MainActivity> home = startHome();
        final View panel = home.get().findViewById(R.id.widget_order);
        final View report = home.get().findViewById(R.id.widget_report);
        final TextView address = home.get().findViewById(R.id.tv_address);
        waitFor(() -> panel.getVisibility() == View.VISIBLE && address.getText().toString().equals("四川省成都市锦江区春熙路"));
        assertEquals(View.GONE, report.getVisibility());
        assertTrue(((TextView) home.get().findViewById(R.id.tv_appointment_time)).getText().toString().startsWith("预约时间：20"));

        server.moveOrder(first, "wa", 0); // the service desk took the request
        // Refresh sees wa, clears the stored request and swaps the panel for the report form.
        home.get().findViewById(R.id.img_refresh).performClick();
        waitFor(() -> report.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("", OrderEntity.readRequestOrder(context));

        String second = server.seedOrder(mobile, "cr", "四川省成都市武侯区武侯祠", "");
        OrderEntity.keepRequestOrder(context, second);
        // Pause/resume makes the home screen load the newly stored request.
        home.pause().resume();
        waitFor(() -> address.getText().toString().equals("四川省成都市武侯区武侯祠") && panel.getVisibility() == View.VISIBLE);
        home.get().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> report.getVisibility() == View.VISIBLE);
        assertEquals("已成功取消预约！", ShadowToast.getTextOfLatestToast());
        assertEquals("cc", server.order(second).get("state").getAsString());
        assertEquals("", OrderEntity.readRequestOrder(context));

        // taken by the service desk while the panel still shows it: the server's refusal is shown
        String third = server.seedOrder(mobile, "cr", "四川省成都市青羊区人民公园", "");
        OrderEntity.keepRequestOrder(context, third);
        home.pause().resume();
        waitFor(() -> address.getText().toString().equals("四川省成都市青羊区人民公园") && panel.getVisibility() == View.VISIBLE);
        // Moved to wa after the panel loaded, so the cancel is refused; the panel still closes and
        // the order stays wa.
        server.moveOrder(third, "wa", 0);
        home.get().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> report.getVisibility() == View.VISIBLE);
        assertEquals("请求已受理，请在订单中取消", ShadowToast.getTextOfLatestToast());
        assertEquals("wa", server.order(third).get("state").getAsString());
    }

    private ActivityController<MainActivity> startHome() {
        GuideHelper.isShowGuide(context);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Joda's clock (TimeHelper.isWorkTime, token expiry) at that hour, days from today. */
    private static void clock(int days, int hour) {
        // Fixes Joda's now at the start of the given hour, that many days from today in the
        // default zone; only Joda time is affected, not System or java.time.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().plusDays(days).withTime(hour, 0, 0, 0).getMillis());
    }

    /** Presses OK on the date or time picker showing. */
    private static void pickerOk(MainActivity main) {
        // The date and time pickers are added with an empty tag. Waiting after OK until the tag no
        // longer finds this picker keeps the next call from pressing it twice.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("") != null);
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        waitFor(() -> main.getFragmentManager().findFragmentByTag("") != picker);
    }

    /** The listener of the input tips whose reply is queued on the main looper. */
    private static Inputtips.InputtipsListener queuedTips() throws Exception {
        // Starts at the head of the main looper's pending messages and follows the private next
        // links until it finds a callback whose class is declared inside Inputtips.
        Message message = (Message) field(Looper.getMainLooper().getQueue(), "mMessages");
        while (message.getCallback() == null || message.getCallback().getClass().getEnclosingClass() != Inputtips.class) {
            message = (Message) field(message, "next");
        }
        // this$0 is the enclosing Inputtips instance of that inner callback, and the listener is
        // read from it.
        return (Inputtips.InputtipsListener) field(field(message.getCallback(), "this$0"), "listener");
    }

    /** A tip as AMap gives for a bus line: no point. */
    private static Tip busLine() throws Exception {
        Constructor<Place> place = Place.class.getDeclaredConstructor(String[].class);
        place.setAccessible(true);
        // Place is built through its private constructor from comma-split fields, then its point
        // is set to null so the tip has no location.
        Place line = place.newInstance((Object) "1路,青羊区,成都市,四川省,510105,028,0,0".split(","));
        Field point = Place.class.getField("point");
        point.setAccessible(true);
        point.set(line, null);
        Constructor<Tip> tip = Tip.class.getDeclaredConstructor(Place.class);
        tip.setAccessible(true);
        return tip.newInstance(line);
    }

    private static String latestTitle() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : dialog.getTitleView().getText().toString();
    }

    private static String shownDialogTitles() {
        StringBuilder titles = new StringBuilder();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog) {
                titles.append(((MaterialDialog) dialog).getTitleView().getText()).append('\n');
            }
        }
        return titles.toString();
    }

    private static String labels(RecyclerView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins the tv_label text of each laid-out row with commas; an empty list gives the
            // empty string.
            labels.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.tv_label)).getText());
        }
        return labels.toString();
    }
}
