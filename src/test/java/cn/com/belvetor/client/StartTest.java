/*
 * Tests app start on MainActivity. On a first run the main screen closes and the guide opens; a
 * later launch lays out the drawer. With an account logged in, the home screen reloads the profile
 * from the backend and sets the push alias.
 */
package cn.com.belvetor.client;

import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.settings.GuideActivity;
import cn.com.belvetor.client.utils.GuideHelper;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsGuideThenHomeMap() {
        // On a first run MainActivity finishes itself and starts GuideActivity instead of showing
        // the home screen.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(GuideActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A second launch no longer diverts to the guide and builds the home layout with its
        // drawer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The condition is already true, so this runs the main looper once so that posted work has
        // finished.
        waitFor(() -> true);
        assertNotNull(controller.get().findViewById(R.id.drawer_layout));
        assertTrue(controller.get().findViewById(R.id.drawer_layout) instanceof DrawerLayout);
    }

    @Test
    public void laterRunSetsPushAliasAndLoadsProfileWhenLoggedIn() throws Exception {
        login("13900000101");
        // The stored nickname is overwritten so that the later check can only pass if the profile
        // was fetched again from the backend.
        UserProfile stale = UserProfile.read(context);
        stale.nickname = "旧昵称";
        UserProfile.keep(context, stale);
        GuideHelper.isShowGuide(context);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = (TextView) main.findViewById(R.id.text_username);
        // "用户0101" is the nickname the backend gives the seeded account; the wait lasts until the
        // network call has filled the drawer header.
        waitFor(() -> "用户0101".equals(name.getText().toString()));
        // The alias is "sgc" followed by the stored client id.
        assertEquals("sgc" + stale.clientId, JPushInterface.alias);
    }
}
