package cn.com.belvetor.client.ui.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.com.belvetor.client.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <p>
 * Use {@link ImageViewFragment#newInstance(String, ImageClickListener)}
 */
public class ImageViewFragment extends Fragment {
    private static final String TAG = ImageViewFragment.class.getSimpleName();

    /**
     * Arguments key for the URL; the arguments bundle is restored when the system recreates the
     * fragment.
     */
    private static final String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private String imageUrl;
    private DisplayImageOptions displayLocalMediaOptions;
    private DisplayImageOptions displayRemoteMediaOptions;
    private ProgressBar progressBar;
    private ImageView imageContent;
    private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton ImageLoader instance
    PhotoViewAttacher photoViewAttacher;
    /**
     * The weak reference does not keep the listener alive; once it is collected, taps are ignored.
     */
    private WeakReference<ImageClickListener> listener;

    public static ImageViewFragment newInstance(String imageUrl) {
        return newInstance(imageUrl, null);
    }

    public static ImageViewFragment newInstance(String imageUrl, ImageClickListener listener) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IMAGE_URL, imageUrl);
        Log.d(TAG, "uri: " + imageUrl);
        fragment.setArguments(args);
        // The listener is not stored in the arguments. If the system recreates the fragment, it
        // takes its host activity as the listener in onCreate when that activity is one.
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * A null listener leaves the field unset, so onCreate can fall back to the host activity.
     */
    private void setListener(ImageClickListener listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    public ImageViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read without a null check, so instances must come from newInstance. A
        // missing URL becomes an empty string, which isLocal treats as remote.
        imageUrl = getArguments().getString(EXTRA_IMAGE_URL, "");
        if (listener == null && getActivity() instanceof ImageClickListener)
            setListener((ImageClickListener) getActivity());
        // Remote images keep their decoded size (scale type NONE) and are cached in memory and on
        // disk.
        displayRemoteMediaOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // Local files also follow the EXIF orientation and use scale type EXACTLY, so decoding is
        // sized to the target view.
        displayLocalMediaOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The layout must give the image the platform content id and the progress bar the platform
        // progress id.
        imageContent = (ImageView) view.findViewById(android.R.id.content);
        // The attacher adds pinch zoom and panning to the plain ImageView and supplies the tap
        // callback.
        photoViewAttacher = new PhotoViewAttacher(imageContent);
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v2) {
                // Two checks are needed: the field is null when no listener was given and the host
                // is not one, and get returns null after collection.
                if (ImageViewFragment.this.listener != null) {
                    ImageClickListener imageClickListener = ImageViewFragment.this.listener.get();
                    if (imageClickListener != null) {
                        imageClickListener.onImageClicked();
                    }
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        // Refreshes the zoom handler once the loader has put the bitmap into the view.
        ImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoViewAttacher.update();
            }
        };
        if (isLocal(imageUrl)) {
            imageLoader.displayImage(imageUrl, imageContent, displayLocalMediaOptions,
                    loadingListener);
        } else {
            imageLoader.displayImage(imageUrl, imageContent, displayRemoteMediaOptions,
                    loadingListener);
        }
    }

    private boolean isLocal(String imageUrl) {
        return imageUrl.startsWith("file://");
    }

    public interface ImageClickListener {
        void onImageClicked();
    }
}
