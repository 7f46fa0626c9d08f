/*
 * Pages through the chosen images full screen and lets the user drop them one at a time. The list
 * comes from the launch intent or from saved state. Each deletion removes the image on the current
 * page, rebuilds the pages and sends a local broadcast carrying the removed image, so the picker
 * can unmark it. The screen closes when the list is empty at start or after the last deletion.
 */
package cn.com.belvetor.client.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.LocalImage;
import cn.com.belvetor.client.utils.ToastHelper;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class LocalImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    public final static String EXTRA_LOCAL_IMAGES = "extra_local_images";

    private ArrayList<LocalImage> localImages;
    private FragmentAdapter adapter;
    /**
     * Index of the visible page, kept current by the page listener so that delete removes the
     * image on screen.
     */
    private int currentIndex = 0;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localImages = readLocalImages();
        // After a recreation the saved list, without the images deleted here, replaces the intent's.
        if (savedInstanceState != null)
            localImages = savedInstanceState.getParcelableArrayList(EXTRA_LOCAL_IMAGES);
        // With nothing to show, a toast is raised and the screen finishes before any layout is
        // set; the return keeps initView from running on a missing list.
        if (localImages == null || localImages.size() == 0) {
            ToastHelper.makeText(this, "请先选择图片，再进行预览");
            finish();
            return;
        }

        setContentView(R.layout.activity_local_image_preview);

        initView();

        // Needed by onRemoveImage to send the removal broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list as trimmed by deletions, so a recreated screen shows only the remaining
        // images.
        outState.putParcelableArrayList(EXTRA_LOCAL_IMAGES, localImages);
    }

    private ArrayList<LocalImage> readLocalImages() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getParcelableArrayListExtra(EXTRA_LOCAL_IMAGES);
    }

    private void initView() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        adapter = new FragmentAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        CirclePageIndicator indicator=(CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(currentIndex);

        // Keeps currentIndex equal to the selected page; the other two callbacks are not needed.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                finish();
                break;
            case R.id.btn_delete:
                onRemoveImage();
                break;
        }

    }

    private void onRemoveImage() {
        // Removes by page index. With three images and page 1 shown, the middle one goes and the
        // last one shifts to index 1.
        LocalImage removedItem = localImages.remove(currentIndex);
        adapter.notifyDataSetChanged();

        Intent broadcastIntent = new Intent("cn.com.belvetor.client.action.local_image_removed");
        broadcastIntent.putExtra("cn.com.belvetor.client.extra.local_image", removedItem);
        localBroadcastManager.sendBroadcast(broadcastIntent);

        // Finishing on an empty list keeps the pager from being left with no pages.
        if (localImages.size() == 0)
            finish();
    }

    /**
     * Builds one image fragment per entry of localImages, reading the list live on each call.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ImageViewFragment.newInstance("file://" +
                    localImages.get(position).getFileName());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page, so no page keeps
            // showing a deleted image.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return localImages.size();
        }
    }
}
