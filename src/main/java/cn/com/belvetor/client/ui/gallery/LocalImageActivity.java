/*
 * Lets the user pick up to a maximum number of local photos from a three-column grid and hands
 * them back to the caller as the activity result. The launch intent supplies the already chosen
 * list, which is marked onto each image list loaded in the background; checkbox taps then edit
 * that list, and the done action returns it. A bottom sheet switches the album, which reloads the
 * grid. A preview screen shows the chosen images and reports each deletion through a local
 * broadcast that unmarks the image here. Images in the grid list and the chosen list are matched
 * with equals, so a chosen flag and list membership must always change together.
 */
package cn.com.belvetor.client.ui.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.LocalImage;
import cn.com.belvetor.client.model.LocalImageBucket;
import cn.com.belvetor.client.model.LocalMediaSource;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class LocalImageActivity extends AppCompatActivity implements View.OnClickListener,
        SelectBucketBottomSheet.SelectListener {
    /**
     * Cap used when the intent carries no max count, or when there is no intent at all.
     */
    private final static int DEFAULT_MAX_COUNT = 9;

    /**
     * Key for the preselected images passed in by launch; the result goes back under a different
     * key, set in onOptionsItemSelected.
     */
    public final static String EXTRA_SELECTED_IMAGE = "extra_select_image";
    public final static String EXTRA_MAX_COUNT = "extra_max_count";
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions;

    private LocalMediaSource mediaSource;
    /**
     * Images of the current album as last loaded; null until the first background load finishes,
     * and replaced on every reload.
     */
    private List<LocalImage> localImages;
    private ImageAdapter imageAdapter;
    /**
     * Album being shown; the ID "-1" stands for all photos and makes refreshImage load every image
     * instead of one bucket.
     */
    private LocalImageBucket currentBucket;

    private Button btnBucket, btnPreview;
    /**
     * Images the user has picked, in pick order. New picks are refused once its size reaches
     * maxCount, and it is the list the done action returns.
     */
    private ArrayList<LocalImage> chosenLocalImages = new ArrayList<>();
    private int maxCount;

    private LocalBroadcastManager localBroadcastManager;
    protected BroadcastReceiver broadcastReceiver;

    /**
     * Starts the picker for a result; on RESULT_OK the caller receives the chosen list under the
     * extra_local_image key, with this requestCode.
     */
    public static void launch(Activity activity, int requestCode, int maxCount,
                              ArrayList<LocalImage> localImages) {
        Intent intent = new Intent(activity, LocalImageActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED_IMAGE, localImages);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
            // When no list was passed this returns null, which is replaced by an empty list so
            // later size, add and remove calls need no null checks.
            chosenLocalImages = intent.getParcelableArrayListExtra(EXTRA_SELECTED_IMAGE);
            if (chosenLocalImages == null)
                chosenLocalImages = new ArrayList<>();
        } else {
            maxCount = DEFAULT_MAX_COUNT;
        }

        setContentView(R.layout.activity_image_local);

        // Starts on the pseudo album with ID "-1", which refreshImage treats as all photos.
        currentBucket = new LocalImageBucket("-1", "All photo", "");

        initView();

        // Registered after initView so that a removal broadcast finds imageAdapter in place;
        // onDestroy unregisters it.
        registerLocalBroadcast();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no removal broadcast reaches a destroyed
        // activity.
        unregisterLocalBroadcast();
        super.onDestroy();
    }

    private void initView() {

        // create display options
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        setupActionBar();

        RecyclerView gridImage = (RecyclerView) findViewById(R.id.grid_image);
        // Three columns; ItemOffsetDecoration adds the tiny spacing between cells.
        gridImage.setLayoutManager(new GridLayoutManager(this, 3));
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.spacing_tiny);
        gridImage.addItemDecoration(itemDecoration);
        imageAdapter = new ImageAdapter(this);
        gridImage.setAdapter(imageAdapter);

        View bottombar = findViewById(R.id.bottombar);
        btnBucket = (Button) bottombar.findViewById(R.id.btn_bucket);
        btnBucket.setOnClickListener(this);
        btnPreview = (Button) bottombar.findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(this);

        // Created before refreshImage because the background task reads mediaSource.
        mediaSource = new LocalMediaSource(this);
        refreshImage();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_done) {
            Intent result = new Intent();
            result.putParcelableArrayListExtra("cn.com.belvetor.client.extra.local_image",
                    chosenLocalImages);
            setResult(RESULT_OK, result);
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_local_image, menu);
        return true;
    }

    private void refreshImage() {
        // The query runs off the main thread in doInBackground, and onPostExecute hands the list
        // back on the main thread, where the adapter may be touched.
        new AsyncTask<Void, Void, List<LocalImage>>() {
            @Override
            protected List<LocalImage> doInBackground(Void... params) {
                // Example: the initial bucket with ID "-1" calls getImages(), while a bucket
                // picked in the sheet with any other ID limits the query to that bucket.
                return currentBucket != null && !currentBucket.ID.equals("-1") ?
                        mediaSource.getImagesByBucket(currentBucket.ID) :
                        mediaSource.getImages();
            }

            @Override
            protected void onPostExecute(List<LocalImage> result) {
                onLocalImageRefreshed(result);
            }
        }.execute();
    }

    /**
     * A null result installs an empty list, so the grid clears and localImages is never left null
     * after a load.
     */
    private void onLocalImageRefreshed(List<LocalImage> result) {
        if (result == null) {
            localImages = new ArrayList<>();
            imageAdapter.setData(localImages);
        } else {
            localImages = result;

            // 标记已选择的图片
            for (LocalImage image : chosenLocalImages) {
                int index = localImages.indexOf(image);
                if (index > -1) {
                    localImages.get(index).setChosen(true);
                }
            }

            imageAdapter.setData(result);

            // Updates the preview button, since a preselected list may already be non-empty on the
            // first load.
            refreshPreview();
        }
    }

    private void registerLocalBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.belvetor.client.action.local_image_removed");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "cn.com.belvetor.client.action.local_image_removed":
                        // The removed image travels under the same extra key the done action uses
                        // for its result.
                        LocalImage removedItem = intent.getParcelableExtra("cn.com.belvetor.client.extra.local_image");
                        onLocalImageRemoved(removedItem);
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterLocalBroadcast() {
        // The null check lets this run safely a second time, since the field is cleared below.
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(broadcastReceiver);

        localBroadcastManager = null;
    }

    private void onLocalImageRemoved(LocalImage removedItem) {
        // Removal goes by equals; an image not in the list leaves it unchanged.
        chosenLocalImages.remove(removedItem);
        refreshPreview();

        // 将已选择图片的标记去掉
        int index = localImages.indexOf(removedItem);
        // Only that one row is rebound. An image from another album is not in localImages and
        // needs no redraw.
        if (index > -1) {
            localImages.get(index).setChosen(false);
            imageAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bucket:
                onSelectBucket();
                break;
            case R.id.btn_preview:
                onPreview();
                break;
        }
    }

    /**
     * The preview gets the current chosen list; its deletions come back through the removal
     * broadcast, not through an activity result.
     */
    private void onPreview() {
        Intent intent = new Intent(this, LocalImagePreviewActivity.class);
        intent.putParcelableArrayListExtra(LocalImagePreviewActivity.EXTRA_LOCAL_IMAGES,
                chosenLocalImages);
        startActivity(intent);
    }

    private void onSelectBucket() {
        // Any earlier sheet with the same tag is removed in the same transaction, so repeated taps
        // show a single sheet.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("selectBucket");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back dismiss the sheet; show commits the
        // transaction.
        ft.addToBackStack(null);

        SelectBucketBottomSheet.newInstance(currentBucket, this).show(ft, "selectBucket");
    }

    /**
     * Called by the sheet only when a different album is tapped. It relabels the button and
     * reloads, and chosen images carry over from album to album.
     */
    @Override
    public void onBucketSelected(LocalImageBucket bucket) {
        currentBucket = bucket;
        btnBucket.setText(currentBucket.Name);

        refreshImage();
    }

    /**
     * Binds localImages to the grid cells; setData swaps the whole list and redraws every row.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        private List<LocalImage> data;
        private final Context context;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<LocalImage> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(context).inflate(R.layout.row_local_image,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            final LocalImage image = data.get(position);

            imageLoader.displayImage("file://" + image.getFileName(), holder.image,
                    displayImageOptions);

            holder.checkbox.setImageResource(image.isChosen() ?
                    android.R.drawable.checkbox_on_background :
                    android.R.drawable.checkbox_off_background);
            // A fresh listener on each bind captures the image now at this position, so a recycled
            // cell never toggles the image it showed before.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckboxClicked(image);
                }
            });
            // The mask overlay marks chosen cells alongside the checked box.
            holder.mask.setVisibility(image.isChosen() ? View.VISIBLE : View.GONE);

            // A tap anywhere else on the cell opens the image full screen instead of toggling it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(image);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero before the first load, while data is still null.
            return this.data == null ? 0 : this.data.size();
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        final SquareImageView image;
        final View mask;
        final ImageView checkbox;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (SquareImageView) itemView.findViewById(R.id.image);
            mask = itemView.findViewById(R.id.mask);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
        }
    }

    private void onImageClicked(LocalImage image) {
        Intent intent = new Intent(this, SingleImageViewActivity.class);
        intent.putExtra("cn.com.belvetor.client.extra.image", "file://" + image.getFileName());
        startActivity(intent);
    }

    /**
     * Toggles an image. Once the count reaches maxCount only unchecking is allowed: with maxCount
     * 9 and 9 chosen, tapping an unchosen image returns at once, while tapping a chosen one drops
     * the count to 8.
     */
    private void onCheckboxClicked(LocalImage clickedImage) {
        if (this.chosenLocalImages.size() >= maxCount && !clickedImage.isChosen())
            return;

        // The index is needed so that notifyItemChanged redraws just this cell.
        int index = localImages.indexOf(clickedImage);
        if (index > -1) {
            LocalImage image = localImages.get(index);
            if (image.isChosen()) {
                image.setChosen(false);
                chosenLocalImages.remove(image);
            } else {
                image.setChosen(true);
                chosenLocalImages.add(image);
            }
            imageAdapter.notifyItemChanged(index);

            refreshPreview();
        }
    }

    /**
     * The button is enabled only when something is chosen and then shows the chosen count over
     * maxCount, e.g. 3 and 9 give 预览(3/9); with nothing chosen it is disabled and shows the bare
     * label.
     */
    private void refreshPreview() {
        if (chosenLocalImages.size() > 0) {
            btnPreview.setEnabled(true);
            btnPreview.setText(String.format("预览(%d/%d)", chosenLocalImages.size(), maxCount));
        } else {
            btnPreview.setEnabled(false);
            btnPreview.setText("预览");
        }
    }
}
