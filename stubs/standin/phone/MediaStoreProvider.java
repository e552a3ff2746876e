// Stand-in for the phone's media store (authority media), written from this project's queries, for runs
// and tests under Robolectric.
package standin.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Register with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 * <p>
 * URIs: {@code content://media/<volume>/images/media[/<id>]} and
 * {@code content://media/<volume>/images/thumbnails[/<id>]}, volume {@code external} or {@code internal}
 * (the column volume_name). The host adds an image by writing the file and inserting
 * {@code {_data (its path), datetaken}} into {@code Images.Media.EXTERNAL_CONTENT_URI}; the store
 * fills _display_name, mime_type, _size, bucket_id (the lower-cased folder path's hashCode),
 * bucket_display_name and date_added/date_modified (seconds). A thumbnail is
 * {@code {_data, image_id, kind}} in {@code Images.Thumbnails.EXTERNAL_CONTENT_URI}. A row's file is
 * readable with openInputStream, and an image also as a thumbnail (getType gives its mime_type).
 */
public class MediaStoreProvider extends StoreProvider {

    private static final String[] SCHEMA = {
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                    + " orientation INTEGER DEFAULT 0, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT,"
                    + " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)",
    };

    public MediaStoreProvider() {
        super("standin-media.db", SCHEMA);
    }

    @Override
    Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ((s.size() != 3 && s.size() != 4) || !s.get(1).equals("images")
                || !(s.get(2).equals("media") || s.get(2).equals("thumbnails"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Target t = new Target(s.get(2).equals("media") ? "images" : "thumbnails");
        t.is(MediaStore.MediaColumns.VOLUME_NAME, s.get(0), true);
        return s.size() == 4 ? t.byId(s.get(3)) : t;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.byId) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues v = new ContentValues(values);
        v.putAll(t.preset);
        String path = v.getAsString(MediaStore.MediaColumns.DATA);
        if (t.table.equals("images") && path != null) {
            File file = new File(path);
            long now = System.currentTimeMillis() / 1000;
            String folder = file.getParent() == null ? "" : file.getParent();
            putDefault(v, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            putDefault(v, MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            putDefault(v, MediaStore.MediaColumns.SIZE, file.length());
            putDefault(v, MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.toLowerCase(Locale.ROOT).hashCode()));
            putDefault(v, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(folder).getName());
            putDefault(v, MediaStore.MediaColumns.DATE_ADDED, now);
            putDefault(v, MediaStore.MediaColumns.DATE_MODIFIED, now);
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(t.table, "_id", v);
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChanged(result);
        return result;
    }

    private static void putDefault(ContentValues v, String key, Object value) {
        if (!v.containsKey(key) && value != null) {
            v.put(key, String.valueOf(value));
        }
    }

    /** A row's mime type: images keep theirs, thumbnails are JPEG; directories have none. */
    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (!t.byId) {
            return null;
        }
        if (t.table.equals("thumbnails")) {
            return "image/jpeg";
        }
        try (Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0) != null ? cursor.getString(0) : "image/*";
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!target(uri).byId) {
            throw new FileNotFoundException("No file at " + uri);
        }
        return openFileHelper(uri, mode);
    }
}
