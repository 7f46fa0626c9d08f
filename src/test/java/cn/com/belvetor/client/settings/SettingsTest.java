/*
 * Checks the settings screen in both session states. When logged in, logout shows a toast,
 * finishes the screen and starts AccountService. The test then runs that intent service by hand,
 * after which the token keeper, the client token and the profile are all cleared. When logged out,
 * the logout button is hidden and the engineer cooperation row opens a page whose text is checked.
 */
package cn.com.belvetor.client.settings;

import android.content.Intent;
import android.view.View;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.ClientToken;
import cn.com.belvetor.client.model.TokenKeeper;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.service.AccountService;
import cn.com.belvetor.client.ui.settings.EngineerCooperationActivity;
import cn.com.belvetor.client.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
    }

    @Test
    public void logoutRunsAccountServiceWhichDropsTheSession() throws Exception {
        login("13900001801");
        // The precondition is a valid session, so the later checks show logout removing it.
        assertTrue(TokenKeeper.read(context).isSessionValid());
        SettingsActivity settings = openSettings();

        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        // Robolectric records service starts without running them. The clearing only happens once
        // the test builds the service and calls handleIntent.
        Intent started = shadowOf(settings).getNextStartedService();
        assertEquals(AccountService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AccountService.class, started).create().handleIntent();

        assertEquals("", TokenKeeper.read(context).token);
        assertFalse(ClientToken.read(context).isSessionValid());
        assertNull(UserProfile.read(context));
    }

    @Test
    public void loggedOutSettingsHideLogoutAndOpenEngineerCooperation() {
        SettingsActivity settings = openSettings();
        // This test has no login, so the button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());

        settings.findViewById(R.id.row_engineer_cooperation).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        EngineerCooperationActivity page = Robolectric.buildActivity(EngineerCooperationActivity.class, next)
                .setup().get();
        // screenText comes from AppTestBase and collects the page's visible text.
        assertTrue(screenText(page).contains("工程师合作"));
    }
}
