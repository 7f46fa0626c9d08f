/*
 * Exercises the profile screens against the test backend. The first test logs in, then changes the
 * nickname, gender and signature through dialogs, picks and uploads an avatar through the gallery
 * screen, and moves the account to a new mobile number with an SMS code. It also sets an address
 * from the province and city spinners. At the end it logs in again with the new number and checks
 * that the server kept every change. The second test checks refusals: an empty nickname, a number
 * already taken, a number changed after its code was sent, a wrong code, and an address update
 * answered with an error whose message is empty. Screens that the profile starts are built by hand
 * from the intents it records, and their results are handed back with receiveResult.
 */
package cn.com.belvetor.client.user;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.gallery.TestMediaStore;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.AccountApi;
import cn.com.belvetor.client.ui.gallery.LocalImageActivity;
import cn.com.belvetor.client.ui.user.EditMobileActivity;
import cn.com.belvetor.client.ui.user.MyProfileActivity;
import cn.com.belvetor.client.ui.user.MyProfileAddressActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void showAndEditTheProfile() throws Exception {
        // The server names a new account "用户" plus the number's last four digits, so the nickname
        // checked below is 用户6001; its gender starts as "u", which the screen shows as 未设置.
        login("13800016001");
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(context, MyProfileActivity.class)).setup();
        MyProfileActivity profile = controller.get();
        assertEquals("用户6001", text(profile, R.id.tv_nickname));
        assertEquals("未设置", text(profile, R.id.tv_gender));
        assertEquals("13800016001", text(profile, R.id.tv_mobile_number));

        // nickname, gender, signature through dialogs
        input(profile, R.id.row_nickname, "小王");
        waitFor(() -> text(profile, R.id.tv_nickname).equals("小王"));
        profile.findViewById(R.id.row_gender).performClick();
        ListView genders = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the adapter; position 1 is the
        // choice that later reads 女 and is stored as "f".
        genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 1);
        waitFor(() -> text(profile, R.id.tv_gender).equals("女"));
        input(profile, R.id.row_signature, "修电脑找我");
        waitFor(() -> text(profile, R.id.tv_signature).equals("修电脑找我"));
        // This toast comes from the last of the three edits, the signature.
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());

        // avatar: one image picked in the gallery, uploaded to the storage
        TestMediaStore.install();
        // The file's bytes are compared later with the stored avatar, which proves that the upload
        // arrived whole.
        File image = TestMediaStore.addImage(context, "Camera", "me.png", 1000);
        profile.findViewById(R.id.row_avatar).performClick();
        // Robolectric only records an activity started for a result, so the gallery is built here
        // from that recorded intent.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        LocalImageActivity gallery = Robolectric.buildActivity(LocalImageActivity.class, pick.intent).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.grid_image);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_done);
        // Hands the gallery's result back to the profile under the original request, as the system
        // would.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The server accepts editAvatar only for a key already uploaded under /oss/, and it stores
        // url() + "/oss/" + key, so a non-empty avatar means both the upload and the edit
        // succeeded.
        waitFor(() -> !UserProfile.read(context).avatar.isEmpty());
        String avatar = UserProfile.read(context).avatar;
        // The avatar URL points at this same server, which serves the stored object as raw bytes.
        try (InputStream stored = new URL(avatar).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), readAll(stored));
        }

        // phone: code sent to the new number, then the profile's number changes
        profile.findViewById(R.id.row_mobile_number).performClick();
        EditMobileActivity editMobile = Robolectric.buildActivity(EditMobileActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // The edit screen starts out showing the current number.
        assertEquals("13800016001", text(editMobile, R.id.edit_mobile_number));
        ((EditText) editMobile.findViewById(R.id.edit_mobile_number)).setText("13800016002");
        editMobile.findViewById(R.id.btn_get_verify_code).performClick();
        waitFor(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) editMobile.findViewById(R.id.edit_verify_code)).setText(server.lastVerifyCode("13800016002"));
        editMobile.findViewById(R.id.btn_next_step).performClick();
        waitFor(editMobile::isFinishing);
        // Pausing and resuming makes the profile screen show the changed number, which the next
        // line checks.
        controller.pause().resume();
        assertEquals("13800016002", text(profile, R.id.tv_mobile_number));

        // address: province, then its cities, saved on the server
        profile.findViewById(R.id.row_address).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        MyProfileAddressActivity address = Robolectric.buildActivity(MyProfileAddressActivity.class, edit.intent).setup().get();
        AppCompatSpinner provinces = (AppCompatSpinner) address.findViewById(R.id.spinner_province);
        AppCompatSpinner cities = (AppCompatSpinner) address.findViewById(R.id.spinner_city);
        // The server lists four provinces in the order Beijing, Shanghai, Sichuan, Guangdong, so
        // index 2 is 四川省. Its three cities make index 1 绵阳市, whose code 0816 is checked at the
        // end.
        waitFor(() -> provinces.getAdapter() != null && provinces.getAdapter().getCount() == 4);
        provinces.setSelection(2); // 四川省
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
        cities.setSelection(1); // 绵阳市
        waitFor(() -> true);
        ((EditText) address.findViewById(R.id.edit_address)).setText("涪城区临园路1号");
        address.findViewById(R.id.btn_update_address).performClick();
        waitFor(address::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        // The result is passed with null data; the screen then shows the address after resume.
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals("涪城区临园路1号", text(profile, R.id.tv_address));

        // all of it is the server's: a fresh login with the new number gets the same profile
        UserProfile.clear(context);
        // This login succeeds only if the server moved the account to 13800016002, since it looks
        // accounts up by number.
        AccountApi.getInstance(context).login("13800016002", "secret1");
        UserProfile fresh = UserProfile.read(context);
        assertEquals("小王", fresh.nickname);
        assertEquals("f", fresh.gender);
        assertEquals("修电脑找我", fresh.signature);
        assertEquals("0816", fresh.cityCode);
        assertEquals("涪城区临园路1号", fresh.address);
        assertEquals(avatar, fresh.avatar);
    }

    /**
     * Relies on the dialog opened by the click being the latest one; it sets the input text and
     * presses the positive button.
     */
    private static void input(Activity profile, int row, String value) {
        profile.findViewById(row).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(value);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns 0 or -1 and keeps only the n bytes filled each time.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void refusedEditsShowTheServersReasonAndKeepTheProfile() throws Exception {
        login("13800016003");
        // A second account makes 13800016006 a taken number, so requesting a code for it is
        // refused.
        server.seedAccount("13800016006", "secret1");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent(context, MyProfileActivity.class)).setup().get();
        // The server refuses an empty nickname with 昵称不能为空, and the nickname shown stays the
        // default.
        input(profile, R.id.row_nickname, "");
        waitFor(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("用户6003", text(profile, R.id.tv_nickname));

        profile.findViewById(R.id.row_mobile_number).performClick();
        EditMobileActivity editMobile = Robolectric.buildActivity(EditMobileActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        EditText number = (EditText) editMobile.findViewById(R.id.edit_mobile_number);
        number.setText("13800016006");
        editMobile.findViewById(R.id.btn_get_verify_code).performClick();
        waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));
        number.setText("13800016004");
        editMobile.findViewById(R.id.btn_get_verify_code).performClick();
        waitFor(() -> "短信验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.lastVerifyCode("13800016004");
        ((EditText) editMobile.findViewById(R.id.edit_verify_code)).setText(code.equals("000000") ? "111111" : "000000");
        number.setText("13800016005");
        editMobile.findViewById(R.id.btn_next_step).performClick();
        // Checked without waiting, so this message appears on the click itself, before any request
        // is made.
        assertEquals("手机号码已被修改，请重新发送验证码！", ShadowToast.getTextOfLatestToast());
        number.setText("13800016004");
        // With the number restored, the request does reach the server, and the wrong code gets
        // 验证码错误或已过期.
        editMobile.findViewById(R.id.btn_next_step).performClick();
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editMobile.isFinishing());
        // After the refusals the account still has its original number.
        assertEquals("13800016003", UserProfile.read(context).mobileNumber);

        // an address update refused with an empty message: the screen says so and stays open
        MyProfileAddressActivity address = Robolectric.buildActivity(MyProfileAddressActivity.class).setup().get();
        waitFor(() -> ((AppCompatSpinner) address.findViewById(R.id.spinner_city)).getAdapter() != null);
        ((EditText) address.findViewById(R.id.edit_address)).setText("人民南路1号");
        // Port 0 picks a free port; every path answers status 200 with an error whose code is
        // 10099 and whose message is empty.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            byte[] body = "{\"error\":{\"code\":10099,\"message\":\"\"}}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        // The app sends its requests to the host in the api.server property. The finally block
        // points it back at the test server and stops this one, even if the wait fails.
        System.setProperty("api.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            address.findViewById(R.id.btn_update_address).performClick();
            // Given an empty error message, the app shows 未知错误.
            waitFor(() -> "未知错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("api.server", server.url());
            refusing.stop(0);
        }
        assertFalse(address.isFinishing());
    }
}
