/*
 * Verifies that the gallery helpers read images and thumbnails from the media store. PNG files are
 * written to the app's external files directory. Two images are registered, one in the external
 * table and one in the internal table, along with one mini thumbnail tied to the external image.
 * The test then checks what each of GalleryUtils' three queries returns.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnenex.droidutils.gallery.GalleryUtils;
import com.ixnenex.droidutils.gallery.PhotoItem;
import com.ixnenex.sms_over_xmpp.host.Host;
import com.ixnenex.sms_over_xmpp.host.UploadHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** J46: the gallery's images, thumbnails and album thumbnails from the media store. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A PNG file listed in the media store table; returns the row's id. */
    private long add(Uri table, String name, ContentValues v) throws Exception {
        // add writes the PNG bytes to a file, puts that file's path in the DATA column of v
        // (changing the caller's values) and inserts v into table. The id is parsed from the URI
        // that the insert returns.
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(UploadHost.png());
        }
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        return ContentUris.parseId(app.getContentResolver().insert(table, v));
    }

    private String path(String name) {
        // Builds the path the same way as add, so the expected strings match the stored DATA
        // values exactly.
        return new File(app.getExternalFilesDir(null), name).getPath();
    }

    @Test
    public void imagesThumbnailsAndAlbumThumbnailsComeFromTheMediaStore() throws Exception {
        Host.awaitAppInitialized();
        // the phone's thumbnail decoder (Robolectric's legacy graphics decode no image files)
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        long camera = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "camera.png", new ContentValues());
        long builtin = add(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "builtin.png", new ContentValues());
        ContentValues thumb = new ContentValues();
        // IMAGE_ID links this thumbnail row to the external image, and KIND marks it as a mini
        // thumbnail.
        thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, camera);
        thumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        long thumbId = add(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "camera_thumb.png", thumb);

        // Both settings of loadThumbnails must give the same two images in the same order: the
        // external one first, then the internal one.
        for (boolean loadThumbnails : new boolean[] { false, true }) {
            List<PhotoItem> images = GalleryUtils.getAllImages(app, loadThumbnails);
            assertEquals(2, images.size());
            assertEquals(String.valueOf(camera), images.get(0).getImageId());
            assertEquals(path("camera.png"), images.get(0).getFullImageUri());
            assertEquals(String.valueOf(builtin), images.get(1).getImageId());
            assertEquals(path("builtin.png"), images.get(1).getFullImageUri());
        }

        // Only the one thumbnail row comes back, carrying both its own id and the id of the image
        // it belongs to.
        List<PhotoItem> thumbnails = GalleryUtils.getAllThumbnails(app);
        assertEquals(1, thumbnails.size());
        assertEquals(String.valueOf(thumbId), thumbnails.get(0).getThumbnailId());
        assertEquals(String.valueOf(camera), thumbnails.get(0).getImageId());
        assertEquals(path("camera_thumb.png"), thumbnails.get(0).getThumbnailUri());

        // The single album entry pairs the thumbnail file with the full file of its image.
        List<PhotoItem> album = GalleryUtils.getAlbumThumbnails(app);
        assertEquals(1, album.size());
        assertEquals(path("camera_thumb.png"), album.get(0).getThumbnailUri());
        assertEquals(path("camera.png"), album.get(0).getFullImageUri());
    }
}
