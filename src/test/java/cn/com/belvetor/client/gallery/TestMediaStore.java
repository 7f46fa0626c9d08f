/*
 * Backs MediaStore image queries with one SQLite table. install registers the provider under
 * MediaStore's authority. addImage writes a real PNG file and inserts its row through the content
 * resolver, so the app gets a path it can decode. query and insert ignore the URI and hit the one
 * table, passing selection, arguments and sort order straight to SQLite.
 */
package cn.com.belvetor.client.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.Robolectric;

/**
 * The device's media provider for tests (Robolectric has none): an images table in SQLite under the
 * authority "media", queried with the selection and order the app passes.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Created in onCreate and lives as long as the provider.
     */
    private SQLiteDatabase db;

    /** Registers a fresh, empty provider. */
    public static void install() {
        Robolectric.buildContentProvider(TestMediaStore.class).create(MediaStore.AUTHORITY);
    }

    /** Writes a small PNG file into the bucket's folder and adds its row; returns the file. */
    public static File addImage(Context context, String bucket, String name, long modifiedSeconds) throws IOException {
        // Each bucket is a folder of that name under the app's external files directory.
        File dir = new File(context.getExternalFilesDir(null), bucket);
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // A 4x4 image; PNG is lossless, so the quality value of 100 has no effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // Derived from the folder path's hashCode, so images in the same folder share one bucket
        // id.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(dir.getPath().hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        // Seconds; this column sets newest-first order.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modifiedSeconds);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each install starts with an empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " date_modified INTEGER, _size INTEGER, orientation INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the given URI with the new row id appended.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, which matches every file addImage writes.
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; zero rows are reported.
        return 0;
    }
}
