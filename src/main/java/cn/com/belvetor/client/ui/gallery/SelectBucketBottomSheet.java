/*
 * Shows the device's photo albums as a dialog list anchored to the bottom of the screen and
 * reports the album tapped to a SelectListener. Albums load on a background task started from
 * onCreateView. The entry whose ID matches the bucket passed in is flagged as selected and shows a
 * tick. A tap on a different album moves the tick, notifies the listener through a weak reference
 * and dismisses the sheet; a tap on the current album only dismisses it.
 */
package cn.com.belvetor.client.ui.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.LocalImageBucket;
import cn.com.belvetor.client.model.LocalMediaSource;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectBucketBottomSheet extends DialogFragment {
    private static final String EXTRA_BUCKET = "bucket";
    /**
     * Album label with its count, e.g. a bucket named Camera holding 12 images shows Camera(12).
     */
    private static final String FORMAT = "%s(%d)";

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions;

    private ListView list;
    private BucketAdapter bucketAdapter;
    private LocalMediaSource mediaSource;
    private LocalImageBucket currentBucket;

    /**
     * Held weakly, so the sheet does not keep the listener alive; get() can therefore return null
     * and is checked before each call.
     */
    private WeakReference<SelectListener> mListener;
    /**
     * The screen width, measured when the sheet is created, so a sheet shown after a rotation
     * takes the new width.
     */
    private int screenSize;

    public static SelectBucketBottomSheet newInstance(LocalImageBucket bucket,
                                                      SelectListener listener) {
        SelectBucketBottomSheet fragment = new SelectBucketBottomSheet();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_BUCKET, bucket);
        fragment.setArguments(args);

        // The listener is not stored in arguments, so a sheet recreated by the framework takes its
        // host activity as the listener in onCreate.
        fragment.setListener(listener);
        return fragment;
    }

    private void setListener(SelectListener listener) {
        mListener = new WeakReference<>(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, styled as a bottom sheet.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MD_BottomSheetStyle);

        if (screenSize == 0)
            screenSize = calculateScreenSize();

        // Read from arguments, so the current bucket survives a recreation of the fragment.
        currentBucket = getArguments().getParcelable(EXTRA_BUCKET);
        if (mListener == null && getActivity() instanceof SelectListener)
            setListener((SelectListener) getActivity());

        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Slide-in and slide-out animation; a touch outside the window cancels the dialog.
        dialog.getWindow().setWindowAnimations(R.style.BottomSheetSlideInAndOutAnimation);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_bucket, container, false);

        list = (ListView) v.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalImageBucket bucket = bucketAdapter.getItem(position);
                // Compared by ID. Tapping the album already shown only dismisses the sheet, so the
                // activity does not reload.
                if (!bucket.ID.equals(currentBucket.ID)) {
                    bucketAdapter.selectBucket(bucket);

                    SelectListener listener = mListener.get();
                    if (listener != null)
                        listener.onBucketSelected(bucket);
                }

                dismiss();
            }
        });

        mediaSource = new LocalMediaSource(getActivity());
        final Context context = getActivity();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The album query runs off the main thread.
                List<LocalImageBucket> bucketEntries = mediaSource.getImageBuckets();

                // A null list leaves bucketAdapter null, so onPostExecute sets no data and the
                // list shows no rows.
                if (bucketEntries != null) {
                    // Flags every entry whose ID matches the current bucket, so its row shows the
                    // tick.
                    if (currentBucket != null) {
                        for (LocalImageBucket entry : bucketEntries) {
                            if (entry.ID.equals(currentBucket.ID))
                                entry.selected = true;
                        }
                    }
                    // The activity was read on the main thread, so the adapter gets it even if the
                    // sheet has already been detached by then.
                    bucketAdapter = new BucketAdapter(context, bucketEntries);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after loading; the list is made visible only once its
                // data is set.
                list.setAdapter(bucketAdapter);
                list.setVisibility(View.VISIBLE);
            }
        }.execute();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the screen behind the sheet only lightly.
        params.dimAmount = 0.2f;
        window.setAttributes(params);
        // Drops the default dialog window background so that only the inflated layout shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = screenSize;
        // The height is five quarters of the width: a width of 1080 px gives a 1080 by 1350
        // window.
        int height = screenSize * 5 / 4;
        getDialog().getWindow().setLayout(width, height);
        // Pins the window to the bottom edge, centred across the screen.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Returns the default display's width in pixels, which also serves as the sheet's width.
     */
    private int calculateScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        ImageView imageBucket;
        TextView txtName;
        ImageView imageSelect;
    }

    public interface SelectListener {
        void onBucketSelected(LocalImageBucket bucket);
    }

    /**
     * Non-static, so it shares the fragment's imageLoader and display options.
     */
    public class BucketAdapter extends BaseAdapter {
        private final Context context;
        private final List<LocalImageBucket> bucketEntries;
        private final LayoutInflater inflater;

        public BucketAdapter(Context context, List<LocalImageBucket> bucketEntries) {
            this.context = context;
            this.bucketEntries = bucketEntries;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Leaves exactly the entries whose ID matches flagged, then redraws, so the tick moves to
         * the tapped album.
         */
        public void selectBucket(LocalImageBucket bucket) {
            for (LocalImageBucket entry : bucketEntries) {
                entry.selected = entry.ID.equals(bucket.ID);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bucketEntries.size();
        }

        @Override
        public LocalImageBucket getItem(int position) {
            return bucketEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ViewHolder holder;
            // Inflates a row only when there is no recycled view; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_local_bucket, parent, false);
                holder = new ViewHolder();
                holder.imageBucket = (ImageView) view.findViewById(android.R.id.icon);
                holder.txtName = (TextView) view.findViewById(android.R.id.text1);
                holder.imageSelect = (ImageView) view.findViewById(R.id.image_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LocalImageBucket bucket = getItem(position);

            imageLoader.displayImage("file://" + bucket.ThumbnailPath,
                    holder.imageBucket, displayImageOptions);

            // The count is shown only when positive; an album with zero images, or an unknown
            // count, shows just its name.
            if (bucket.ImageCount > 0)
                holder.txtName.setText(String.format(FORMAT, bucket.Name, bucket.ImageCount));
            else
                holder.txtName.setText(bucket.Name);

            holder.imageSelect.setVisibility(bucket.selected ? View.VISIBLE : View.GONE);

            return view;
        }
    }
}
