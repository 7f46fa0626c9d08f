/*
 * Tests the local image picker against rows in TestMediaStore. It covers newest-first order, the
 * selection limit, bucket switching, preview with delete, the single-image viewer and the result
 * intent. A second test checks that the bucket sheet survives recreation and that dismissing it
 * before its query runs causes no crash.
 */
package cn.com.belvetor.client.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.LocalImage;
import cn.com.belvetor.client.ui.gallery.ImageViewFragment;
import cn.com.belvetor.client.ui.gallery.LocalImageActivity;
import cn.com.belvetor.client.ui.gallery.LocalImagePreviewActivity;
import cn.com.belvetor.client.ui.gallery.SingleImageViewActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestBase {

    @Test
    public void pickImagesByBucketWithLimitPreviewAndView() throws Exception {
        // A fresh, empty provider per test, so images from the other test are not listed.
        TestMediaStore.install();
        // Modified times of 1000, 2000 and 3000 s make c the newest, then b, then a.
        File a = TestMediaStore.addImage(context, "Camera", "a.png", 1000);
        File b = TestMediaStore.addImage(context, "Camera", "b.png", 2000);
        TestMediaStore.addImage(context, "Screenshots", "c.png", 3000);

        // A limit of two picks and no preselection.
        Intent launch = new Intent(context, LocalImageActivity.class)
                .putExtra(LocalImageActivity.EXTRA_MAX_COUNT, 2)
                .putParcelableArrayListExtra(LocalImageActivity.EXTRA_SELECTED_IMAGE, null);
        LocalImageActivity gallery = Robolectric.buildActivity(LocalImageActivity.class, launch).setup().get();
        final RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.grid_image);
        // The grid fills asynchronously; three items means every bucket is listed.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        Button preview = (Button) gallery.findViewById(R.id.btn_preview);
        // With nothing picked, preview stays disabled.
        assertFalse(preview.isEnabled());

        // newest first: c, b, a; the third pick is over the limit of 2
        for (int i = 0; i < 3; i++) {
            cell(grid, i).findViewById(R.id.checkbox).performClick();
        }
        // c and b are picked; the click on a is the third and is refused, so the counter reads
        // picked/limit as 2/2.
        assertEquals("预览(2/2)", preview.getText().toString());

        // buckets: all photos, then newest bucket first, with counts
        gallery.findViewById(R.id.btn_bucket).performClick();
        // Runs the looper once so the sheet fragment is added before it is looked up.
        waitFor(() -> true);
        final ListView buckets = buckets(gallery);
        waitFor(() -> buckets.getAdapter() != null);
        assertEquals("所有照片", bucketName(buckets, 0));
        // Screenshots comes first because its newest image (c, 3000) is newer than Camera's newest
        // (b, 2000).
        assertEquals("Screenshots(1)", bucketName(buckets, 1));
        assertEquals("Camera(2)", bucketName(buckets, 2));
        // Position 2 is Camera, which holds two images.
        buckets.performItemClick(buckets.getAdapter().getView(2, null, buckets), 2, 2);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("Camera", ((Button) gallery.findViewById(R.id.btn_bucket)).getText().toString());
        // b keeps its mark across the bucket switch, and a was never picked because its click was
        // the refused third.
        assertTrue(cell(grid, 0).findViewById(R.id.mask).isShown());   // b, picked before
        assertFalse(cell(grid, 1).findViewById(R.id.mask).isShown());  // a

        // preview the two picks, remove the first (c): the grid's selection follows
        ImageLoader.getInstance().clearMemoryCache();
        // With the memory cache cleared just above, the preview page must decode from disk, which
        // the zoom check below relies on.
        preview.performClick();
        // Robolectric does not start the next activity, so the test builds it from the recorded
        // intent.
        Intent previewIntent = shadowOf(gallery).getNextStartedActivity();
        LocalImagePreviewActivity previewActivity = Robolectric.buildActivity(LocalImagePreviewActivity.class, previewIntent).setup().get();
        assertEquals(2, ((ViewPager) previewActivity.findViewById(R.id.pager)).getAdapter().getCount());
        // once the page's image has loaded (not from the memory cache) the zoom handler fits it to the page
        ImageView page = (ImageView) previewActivity.findViewById(R.id.pager).findViewById(android.R.id.content);
        waitFor(() -> page.getDrawable() != null);
        assertFalse(page.getImageMatrix().isIdentity());
        // Deletes the page shown first, c; the counter on the grid screen drops to 1 of 2.
        previewActivity.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> true);
        assertEquals(1, ((ViewPager) previewActivity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("预览(1/2)", preview.getText().toString());

        // a tap on a cell shows that image alone
        cell(grid, 1).performClick();
        // In the Camera bucket cell 1 is a, so the viewer must open a's file.
        Intent viewIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SingleImageViewActivity.class.getName(), viewIntent.getComponent().getClassName());
        SingleImageViewActivity single = Robolectric.buildActivity(SingleImageViewActivity.class, viewIntent).setup().get();
        assertFalse(single.isFinishing());
        ImageViewFragment shown = (ImageViewFragment) single.getSupportFragmentManager().findFragmentById(R.id.fragment_stub);
        assertEquals("file://" + a.getPath(), shown.getArguments().getString("EXTRA_IMAGE_URL"));
        // recreated (a rotation), the viewer still closes on a tap
        single = Robolectric.buildActivity(SingleImageViewActivity.class, viewIntent).setup().recreate().get();
        ImageView image = (ImageView) single.findViewById(R.id.fragment_stub).findViewById(android.R.id.content);
        waitFor(() -> image.getDrawable() != null);
        // A down and an up at the same point, 10 ms apart, make a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the clock one second so tap handling that is posted with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(single.isFinishing());

        // done returns the picks
        shadowOf(gallery).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<LocalImage> picked = shadowOf(gallery).getResultIntent()
                .getParcelableArrayListExtra("cn.com.belvetor.client.extra.local_image");
        // After c was deleted in preview, only b is left as a pick.
        assertEquals(1, picked.size());
        assertEquals(b.getPath(), picked.get(0).getFileName());
    }

    @Test
    public void bucketSheetRecreatedOrDismissedEarly() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addImage(context, "Camera", "a.png", 1000);
        TestMediaStore.addImage(context, "Screenshots", "c.png", 3000);
        // Launched with no extras, so the picker uses its defaults.
        ActivityController<LocalImageActivity> controller = Robolectric.buildActivity(LocalImageActivity.class).setup();
        controller.get().findViewById(R.id.btn_bucket).performClick();
        waitFor(() -> true);

        // the sheet recreated with its screen (a rotation) still switches the bucket
        LocalImageActivity gallery = controller.recreate().get();
        ListView buckets = buckets(gallery);
        waitFor(() -> buckets.getAdapter() != null);
        // Position 1 is Screenshots, the newest bucket, which holds only c.
        buckets.performItemClick(buckets.getAdapter().getView(1, null, buckets), 1, 1);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.grid_image);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);

        // a sheet closed before its buckets are read: the query still ends without a crash
        PausedExecutorService tasks = new PausedExecutorService();
        // The paused executor holds AsyncTasks back, so the bucket query has not run when the
        // sheet is dismissed.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        gallery.findViewById(R.id.btn_bucket).performClick();
        waitFor(() -> true);
        ((DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("selectBucket")).dismiss();
        waitFor(() -> true);
        // Runs the held query after the dismissal; the test passes if nothing throws.
        tasks.runAll();
    }

    /**
     * The sheet is found by its tag, "selectBucket", and its rows sit in android.R.id.list inside
     * its dialog.
     */
    private static ListView buckets(LocalImageActivity gallery) {
        DialogFragment sheet = (DialogFragment) gallery.getSupportFragmentManager().findFragmentByTag("selectBucket");
        return (ListView) sheet.getDialog().findViewById(android.R.id.list);
    }

    /**
     * Measuring and laying out at 1080x1920 makes the RecyclerView bind its cells; without a
     * layout, findViewHolderForAdapterPosition finds no holder.
     */
    private static android.view.View cell(RecyclerView grid, int position) {
        waitFor(() -> true);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds a fresh row view from the adapter to read the bucket label.
     */
    private static String bucketName(ListView list, int position) {
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list)
                .findViewById(android.R.id.text1)).getText().toString();
    }
}
