/*
 * Exercises login, registration, password reset and phone change against the test server. Views
 * are found from a root, usually the window's decor view. Ids in a verify row are searched inside
 * that row, since the row has its own code button and code field. verifyMobile requests a code and
 * types the one the server last sent for that number. Each success is checked through UserProfile
 * and a token store, and each failure through the latest toast, an unfinished screen or an empty
 * profile.
 */
package cn.com.belvetor.client.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.ClientToken;
import cn.com.belvetor.client.model.TokenKeeper;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.user.LoginRegisterActivity;
import cn.com.belvetor.client.ui.user.RegisterPsdActivity;
import cn.com.belvetor.client.ui.user.ResetPsdTwoActivity;
import cn.com.belvetor.client.ui.user.VerifyPhoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    private LoginRegisterActivity openLoginScreen() {
        return Robolectric.buildActivity(LoginRegisterActivity.class,
                new Intent(context, LoginRegisterActivity.class)).setup().get();
    }

    /**
     * The id must name an EditText in root's subtree.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /**
     * Polls until the latest toast equals text. An earlier toast only satisfies it if it has the
     * same words.
     */
    private static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks for a code in the verify row inside the panel and types what the SMS brought. */
    private static void verifyMobile(View verifyRow, String mobileNumber) {
        // Waiting for the sent toast comes first, so the request has reached the server before its
        // code is read.
        click(verifyRow, R.id.btn_get_verify_code);
        waitForToast("短信验证码已发送");
        type(verifyRow, R.id.edit_verify_code, server.lastVerifyCode(mobileNumber));
    }

    @Test
    public void loginShowsServerMessageForWrongPasswordThenKeepsSession() {
        server.seedAccount("13900000301", "secret1");
        LoginRegisterActivity screen = openLoginScreen();
        View root = screen.getWindow().getDecorView();

        type(root, R.id.edit_login_mobile_number, "13900000301");
        // With a wrong password, the server's message is shown, the screen stays open and no
        // profile is saved.
        type(root, R.id.edit_login_password, "secret2");
        click(root, R.id.btn_login);
        waitForToast("手机号码或密码错误");
        assertFalse(screen.isFinishing());
        assertNull(UserProfile.read(context));

        type(root, R.id.edit_login_password, "secret1");
        click(root, R.id.btn_login);
        // Success finishes the screen. The session is then found in TokenKeeper.
        waitFor(screen::isFinishing);
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000301", UserProfile.read(context).mobileNumber);
        assertTrue(TokenKeeper.read(context).isSessionValid());
    }

    @Test
    public void registerWithCodeFromRegisterPanel() {
        LoginRegisterActivity screen = openLoginScreen();
        View root = screen.getWindow().getDecorView();
        // tv_to_register switches the same screen to its register panel.
        click(root, R.id.tv_to_register);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_register).getVisibility());

        type(root, R.id.edit_register_mobile_number, "13900000302");
        verifyMobile(root.findViewById(R.id.view_register_verify), "13900000302");
        type(root, R.id.edit_register_password, "secret3");
        type(root, R.id.edit_register_password_confirm, "secret3");
        click(root, R.id.btn_register);
        waitFor(screen::isFinishing);

        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000302", UserProfile.read(context).mobileNumber);
        assertTrue(TokenKeeper.read(context).isSessionValid());
    }

    @Test
    public void oldRegisterFlowVerifyPhoneThenPassword() {
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class,
                new Intent(context, VerifyPhoneActivity.class)).setup().get();
        View root = verify.getWindow().getDecorView();
        type(root, R.id.edit_mobile_number, "13900000303");
        verifyMobile(root, "13900000303");
        // Next step passes the flow on to RegisterPsdActivity and finishes this screen.
        click(root, R.id.btn_next_step);

        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(RegisterPsdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(verify.isFinishing());
        RegisterPsdActivity password = Robolectric.buildActivity(RegisterPsdActivity.class, next).setup().get();
        View form = password.getWindow().getDecorView();
        type(form, R.id.edit_password, "secret4");
        type(form, R.id.text_password_repeat, "secret4");
        click(form, R.id.btn_finish_register);
        waitFor(password::isFinishing);

        // The old flow ends by opening MainActivity and keeps its session in ClientToken.
        assertEquals(MainActivity.class.getName(),
                shadowOf(password).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13900000303", UserProfile.read(context).mobileNumber);
        assertTrue(ClientToken.read(context).isSessionValid());
    }

    @Test
    public void oldChangeOfPhoneThroughVerifyPhone() throws Exception {
        login("13900000304");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // launchUpdateTel starts the screen for a result with request code 5, so its intent is
        // taken from the for-result list. In this mode the button reads "修改".
        VerifyPhoneActivity.launchUpdateTel(caller, 5);
        Intent launched = shadowOf(caller).getNextStartedActivityForResult().intent;
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, launched).setup().get();
        View root = verify.getWindow().getDecorView();
        assertEquals("修改", ((Button) root.findViewById(R.id.btn_next_step)).getText().toString());

        type(root, R.id.edit_mobile_number, "13900000305");
        verifyMobile(root, "13900000305");
        click(root, R.id.btn_next_step);
        waitFor(verify::isFinishing);

        // The number change answers RESULT_OK and the stored profile holds the new number.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("13900000305", UserProfile.read(context).mobileNumber);
    }

    @Test
    public void resetPasswordThenLoginWithTheNewOne() {
        server.seedAccount("13900000306", "secret1");
        LoginRegisterActivity screen = openLoginScreen();
        View root = screen.getWindow().getDecorView();
        click(root, R.id.tv_to_reset);
        type(root, R.id.edit_reset_mobile_number, "13900000306");
        verifyMobile(root.findViewById(R.id.view_reset_verify), "13900000306");
        // The reset panel's next step starts ResetPsdTwoActivity for a result.
        click(root, R.id.btn_reset_next_step);

        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        ResetPsdTwoActivity reset = Robolectric.buildActivity(ResetPsdTwoActivity.class, next).setup().get();
        View form = reset.getWindow().getDecorView();
        type(form, R.id.edit_password, "secret5");
        type(form, R.id.edit_password_confirm, "secret5");
        click(form, R.id.btn_finish_register);
        waitFor(reset::isFinishing);
        assertEquals("重置成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // Results are not delivered between separately built activities, so the reset's RESULT_OK
        // is handed to the login screen here. It then shows the login panel with the reset number
        // filled in.
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_login).getVisibility());
        assertEquals("13900000306",
                ((EditText) root.findViewById(R.id.edit_login_mobile_number)).getText().toString());
        // Logging in with the new password proves it replaced secret1.
        type(root, R.id.edit_login_password, "secret5");
        click(root, R.id.btn_login);
        waitFor(screen::isFinishing);
        assertEquals("13900000306", UserProfile.read(context).mobileNumber);
    }

    @Test
    public void phoneCodeAndPasswordRulesStopTheForms() {
        String invalidMobile = context.getString(R.string.error_invalid_mobile_number);
        String invalidPassword = context.getString(R.string.error_invalid_password);
        LoginRegisterActivity screen = openLoginScreen();
        View root = screen.getWindow().getDecorView();

        // A ten-digit number starting with 2 is refused before any password check.
        type(root, R.id.edit_login_mobile_number, "2390000030");
        click(root, R.id.btn_login);
        assertEquals(invalidMobile, ShadowToast.getTextOfLatestToast());
        type(root, R.id.edit_login_mobile_number, "13900000307");
        click(root, R.id.btn_login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        click(root, R.id.tv_to_register);
        View verifyRow = root.findViewById(R.id.view_register_verify);
        // A nine-digit number is refused before a code is requested.
        type(root, R.id.edit_register_mobile_number, "139000003");
        click(verifyRow, R.id.btn_get_verify_code);
        assertEquals(invalidMobile, ShadowToast.getTextOfLatestToast());
        type(root, R.id.edit_register_mobile_number, "13900000307");
        // A typed code counts for nothing until a code has been requested.
        type(verifyRow, R.id.edit_verify_code, "123456");
        click(root, R.id.btn_register);
        assertEquals("请先点击发送验证码！", ShadowToast.getTextOfLatestToast());

        verifyMobile(verifyRow, "13900000307");
        String code = server.lastVerifyCode("13900000307");
        // Dropping the first character of the real code gets the same message as never requesting
        // one.
        type(verifyRow, R.id.edit_verify_code, code.substring(1));
        click(root, R.id.btn_register);
        assertEquals("请先点击发送验证码！", ShadowToast.getTextOfLatestToast());
        type(verifyRow, R.id.edit_verify_code, code);
        // "secret" and "secreT" differ only in case. The next pair matches but has five
        // characters, and it is refused too.
        type(root, R.id.edit_register_password, "secret");
        type(root, R.id.edit_register_password_confirm, "secreT");
        click(root, R.id.btn_register);
        assertEquals(invalidPassword, ShadowToast.getTextOfLatestToast());
        type(root, R.id.edit_register_password, "12345");
        type(root, R.id.edit_register_password_confirm, "12345");
        click(root, R.id.btn_register);
        assertEquals(invalidPassword, ShadowToast.getTextOfLatestToast());
        // Changing the number after its code was sent asks for a new code. No profile is saved at
        // any step.
        type(root, R.id.edit_register_mobile_number, "13900000308");
        click(root, R.id.btn_register);
        assertEquals("手机号码已被修改，请重新发送验证码！", ShadowToast.getTextOfLatestToast());
        assertNull(UserProfile.read(context));

        // Opened directly, with extras not produced by the reset flow's first step, the screen
        // finishes at once with a toast.
        ResetPsdTwoActivity reset = Robolectric.buildActivity(ResetPsdTwoActivity.class,
                new Intent(context, ResetPsdTwoActivity.class).putExtra("mobileNumber", "13900000307")
                        .putExtra("code", "12345")).setup().get();
        assertTrue(reset.isFinishing());
        assertEquals("数据传输错误", ShadowToast.getTextOfLatestToast());
    }
}
