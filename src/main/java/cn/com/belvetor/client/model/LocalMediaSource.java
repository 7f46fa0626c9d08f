/*
 * Queries the device's external MediaStore image table and turns the rows into LocalImage lists or
 * LocalImageBucket summaries. All queries sort by DATE_MODIFIED descending and skip zero-size
 * files. The bucket queries also drop rows stamped later than the current time. getImageEntries is
 * the shared loader for flat image lists, while getImageBuckets walks the rows itself to group
 * them by bucket id. Empty results come back as null rather than as empty lists.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LocalMediaSource {

    private static final String TAG = LocalMediaSource.class.getSimpleName();
    /**
     * Newest first. getImageBuckets depends on this, so that the first row seen for each bucket is
     * its newest image.
     */
    private static final String ORDER = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
    private static final String[] IMAGE_QUERY_PROJECTION = new String[] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.ORIENTATION
    };

    private static final String[] BUCKET_QUERY_PROJECTION = new String[] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    protected Context context;

    public LocalMediaSource(Context context) {
        this.context = context;
    }

    /**
     * DATE_MODIFIED is stored in seconds, hence the division: 12345678 ms becomes 12345 s. The
     * bucket id is passed as a bound argument, the time as literal text.
     */
    public List<LocalImage> getImagesByBucket(String bucketId) {
        String selection = MediaStore.Images.Media.BUCKET_ID + " = ? AND " +
                MediaStore.Images.Media.SIZE + " > 0 and " + MediaStore.Images.Media.DATE_MODIFIED + " <= " + System.currentTimeMillis() / 1000;
        return getImageEntries(selection, new String[] { bucketId });
    }

    /**
     * Unlike the bucket queries, this applies no future-date filter.
     */
    public List<LocalImage> getImages() {
        return getImageEntries(MediaStore.Images.Media.SIZE + " > 0", null);
    }

    private List<LocalImage> getImageEntries(String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_QUERY_PROJECTION,
                selection,
                selectionArgs,
                ORDER
        );
        // moveToFirst returns false when there are zero rows; the method then returns null, not an
        // empty list.
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        List<LocalImage> foundImages = new ArrayList<>();
        do {
            // Each image is built from its _ID and DATA (file path) columns, in the query's
            // newest-first order.
            foundImages.add(new LocalImage(cursor.getString(idIndex), cursor.getString(dataIndex)));
        } while (cursor.moveToNext());
        cursor.close();
        return foundImages;
    }

    public List<LocalImageBucket> getImageBuckets() {
        String selection = MediaStore.Images.Media.SIZE + " > 0 and " +
                MediaStore.Images.Media.DATE_MODIFIED + " <= " + System.currentTimeMillis() / 1000;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                BUCKET_QUERY_PROJECTION,
                selection,
                null,
                ORDER
        );
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
        int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int bucketDateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        HashMap<String, LocalImageBucket> foundBuckets = new HashMap<>();
        do {
            String bucketId = cursor.getString(bucketIdIndex);
            // Later rows of a known bucket only raise its count. The name, thumbnail and time stay
            // as taken from the first, newest row.
            if(foundBuckets.containsKey(bucketId)) {
                LocalImageBucket bucket = foundBuckets.get(bucketId);
                bucket.ImageCount++;
            } else {
                // Starts the count at 1 for this first row, with this image as the thumbnail and
                // its time as the bucket's time.
                foundBuckets.put(bucketId, new LocalImageBucket(
                        bucketId,
                        cursor.getString(bucketNameIndex),
                        cursor.getString(dataIndex),
                        1,
                        cursor.getLong(bucketDateIndex)
                ));
            }
        } while (cursor.moveToNext());
        cursor.close();
        List<LocalImageBucket> results = new ArrayList<>(foundBuckets.values());
        // HashMap order is arbitrary, so sorting restores newest-first order by each bucket's
        // newest image. Index 0 then holds the bucket with the most recent image.
        Collections.sort(results, new LocalImageBucket.BucketComparator());
        // Pseudo bucket "all photos" at the top, using the newest bucket's thumbnail
        LocalImageBucket allPhoto = new LocalImageBucket("-1", "所有照片", results.get(0).ThumbnailPath);
        // Inserted at index 0 after sorting, so the sorted real buckets keep their order below it.
        results.add(0, allPhoto);
        return results;
    }
}
