/*
 * Robolectric tests of the home screen's drawer rows and its upgrade check. Each test opens
 * MainActivity, clicks a row or waits for a dialog, and then checks the dialog, the intents the
 * activity started, or the download request it queued. Three shared helpers support this: openHome
 * builds the screen, dialogTitled reads only the most recent dialog, and startedCall drains the
 * queue of started activities. The upgrade test publishes a newer version on the fake server and
 * puts version 1 back in a finally block, even when an assertion fails.
 */
package cn.com.belvetor.client.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.ui.main.MainActivity;
import cn.com.belvetor.client.ui.settings.ShareActivity;
import cn.com.belvetor.client.ui.settings.WebViewActivity;
import cn.com.belvetor.client.utils.GuideHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {

    /**
     * Expected permission array, compared element by element with what the activity requested and
     * passed back into onRequestPermissionsResult.
     */
    private static final String[] CALL_PHONE = {Manifest.permission.CALL_PHONE};

    /** The home screen of a later run (the guide was shown once already). */
    private MainActivity openHome() {
        // The helper's javadoc says this makes the run count as a later one; setup() then takes
        // the activity through create, start and resume.
        GuideHelper.isShowGuide(context);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the latest dialog only if it is a showing MaterialDialog whose title equals the
     * given text, otherwise null. An earlier matching dialog is ignored once another has been
     * shown, so callers must check right after the action that shows it.
     */
    private static MaterialDialog dialogTitled(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing()
                && title.equals(((MaterialDialog) dialog).getTitleView().getText().toString())
                ? (MaterialDialog) dialog : null;
    }

    /** The ACTION_CALL intent among the activities the screen started (the permission request is one too). */
    private static Intent startedCall(Activity activity) {
        // Each getNextStartedActivity call removes one intent, so non-call intents such as the
        // permission request are consumed and skipped along the way.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                return started;
            }
        }
        // Null when the queue runs out with no ACTION_CALL; the denied-permission test relies on
        // this.
        return null;
    }

    @Test
    public void newerVersionShowsUpgradeDialogAndUpdateEnqueuesDownload() {
        // Version code 2 with name 1.1 is the version the test treats as newer. The APK URL is on
        // the test server so the queued request can be compared with it.
        server.publishVersion(2, "1.1", server.url() + "/apk/client-1.1.apk");
        try {
            openHome();
            // The check is asynchronous, so the test polls until a showing dialog titled 软件升级
            // appears and then fetches it again to use it.
            waitFor(() -> dialogTitled("软件升级") != null);
            MaterialDialog dialog = dialogTitled("软件升级");
            assertTrue(dialog.getContentView().getText().toString().contains("1.1"));

            // The positive button should queue exactly one DownloadManager request; the shadow
            // records requests and downloads nothing.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(manager).getRequestCount());
            DownloadManager.Request request = shadowOf(manager).getRequest(0);
            assertEquals(server.url() + "/apk/client-1.1.apk", shadowOf(request).getUri().toString());
            // application/vnd.android.package-archive is the standard MIME type for APK files.
            assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        } finally {
            // Restores version 1 whether or not the assertions passed.
            server.publishVersion(1, "1.0", "http://api.example/apk/client-1.0.apk");
        }
    }

    @Test
    public void priceAndShareRowsOpenTheirPages() {
        MainActivity main = openHome();

        main.findViewById(R.id.nav_price).performClick();
        // The price row starts WebViewActivity. That same intent builds a fresh WebViewActivity so
        // its title and the URL its WebView loaded can be checked.
        Intent price = shadowOf(main).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, price).setup().get();
        assertEquals("查报价", web.getSupportActionBar().getTitle());
        assertEquals("http://www.app-site.example/app/quotation.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        main.findViewById(R.id.nav_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Built from the started intent, ShareActivity starts a chooser wrapping an ACTION_SEND
        // whose text holds the app name, and finishes itself on setup.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(shareActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(context.getString(R.string.app_name)));
        assertTrue(shareActivity.isFinishing());
    }

    @Test
    public void customerServiceAsksForCallPermissionThenCalls() {
        MainActivity main = openHome();

        main.findViewById(R.id.nav_customer_service).performClick();
        // With no earlier refusal, the app first shows its own 提示 dialog, and its negative button
        // is the one that goes on to request CALL_PHONE.
        MaterialDialog dialog = dialogTitled("提示");
        assertEquals("您需要授权允许拨打电话", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(CALL_PHONE, asked.requestedPermissions);

        // Robolectric does not grant a permission on request, so the test grants CALL_PHONE on the
        // application shadow and delivers the result by hand with the same request code.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(asked.requestCode, CALL_PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        // The call's data is tel: followed by the prompt_number_call string resource.
        assertEquals("tel:" + context.getString(R.string.prompt_number_call), startedCall(main).getDataString());
    }

    @Test
    public void callPermissionDeniedOrRationaleShown() {
        MainActivity main = openHome();

        // The user said no before: the permission is asked for straight away, without the app's own dialog.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // Keeps the latest dialog so the identity check below proves the click opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.nav_customer_service).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(CALL_PHONE, asked.requestedPermissions);

        // A denied result shows a toast and starts no ACTION_CALL.
        main.onRequestPermissionsResult(asked.requestCode, CALL_PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拨打电话失败，您没有允许程序拨打电话。", ShadowToast.getTextOfLatestToast());
        assertNull(startedCall(main));
    }
}
