/*
 * Lists images and thumbnails known to Android's MediaStore and turns each row into a PhotoItem,
 * reading the external and internal content tables through one MergeCursor. getAlbumThumbnails
 * joins the two listings by image id so that each thumbnail item also carries its full image path.
 * A query failure is logged and ends the scan early, so callers get whatever items were read
 * before the error. The logger is fetched when the class loads, which needs AppDelegateBase to be
 * running already.
 */
package com.ixnenex.droidutils.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryUtils {
    private final static String TAG = "GalleryUtils";
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(GalleryUtils.TAG);

    public static final String CAMERA_IMAGE_BUCKET_NAME = Environment
            .getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * Must stay after CAMERA_IMAGE_BUCKET_NAME: static fields initialize in order, so moving this
     * line up would pass null to getBucketId and make class loading fail.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
    public static final int IMAGE_RESOLUTION = 100;


    public static List<PhotoItem> getAllImages(Context context, boolean loadThumbnails) {
        List<PhotoItem> photoItems = new ArrayList<>();
        String[] projection = { MediaStore.Images.ImageColumns.DATA, BaseColumns._ID };
        Cursor cursor = null;
        Cursor localCursor = null;
        Cursor mergeCursor = null;
        try {
            // External rows come first in the merged cursor and internal rows after them, so the
            // returned list keeps that order.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            localCursor = context.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, null);

            mergeCursor = new MergeCursor(new Cursor[] {cursor, localCursor});
            while (mergeCursor.moveToNext()) {
                // The numeric _ID becomes the string id that getAlbumThumbnails later matches
                // against thumbnail IMAGE_ID values; DATA holds the file path.
                long fullImageId = CursorUtil.GetLong(mergeCursor, BaseColumns._ID);
                String imageId = String.valueOf(fullImageId);
                String imagePath = CursorUtil.GetString(mergeCursor, MediaStore.MediaColumns.DATA);

                if(loadThumbnails) {
                    MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), fullImageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }

                PhotoItem photoItem = new PhotoItem();
                photoItem.setImageId(imageId);
                photoItem.setFullImageUri(imagePath);
                photoItems.add(photoItem);
            }
        }
        catch (Exception e) {
            logger.e(e);
        } finally {
            // All three cursors are closed in finally, even after an exception, and CloseQuitely
            // skips any that were never assigned.
            CursorUtil.CloseQuitely(cursor);
            CursorUtil.CloseQuitely(localCursor);
            CursorUtil.CloseQuitely(mergeCursor);
        }
        return photoItems;
    }

    public static List<PhotoItem> getAllThumbnails(Context context) {
        List<PhotoItem> photoItems = new ArrayList<>();
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Thumbnails.IMAGE_ID, BaseColumns._ID };
        Cursor cursor = null;
        Cursor localCursor = null;
        Cursor mergeCursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
            localCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, projection, null, null, null);

            mergeCursor = new MergeCursor(new Cursor[] {cursor, localCursor});
            while (mergeCursor.moveToNext()) {
                // Each thumbnail row has its own _ID plus an IMAGE_ID that points at its source
                // image, and both longs are turned into strings.
                String photoId = String.valueOf(CursorUtil.GetLong(mergeCursor, BaseColumns._ID));
                String imageId = String.valueOf(CursorUtil.GetLong(mergeCursor, MediaStore.Images.Thumbnails.IMAGE_ID));
                String thumbURI = CursorUtil.GetString(mergeCursor, MediaStore.MediaColumns.DATA);

                PhotoItem photoItem = new PhotoItem();
                photoItem.setThumbnailId(photoId);
                photoItem.setImageId(imageId);
                photoItem.setThumbnailUri(thumbURI);
                photoItems.add(photoItem);
            }
        }
        catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(cursor);
            CursorUtil.CloseQuitely(localCursor);
            CursorUtil.CloseQuitely(mergeCursor);
        }
        return photoItems;
    }

    public static List<PhotoItem> getAlbumThumbnails(Context context) {
        List<PhotoItem> photoItems = new ArrayList<>();
        // Passes loadThumbnails as true, so a thumbnail is requested for every source image before
        // any matching starts.
        List<PhotoItem> photoItemsFullImages = getAllImages(context, true);
        List<PhotoItem> photoItemsThumbnails = getAllThumbnails(context);
        // Each thumbnail is matched by a linear scan, so the cost grows with thumbnails times
        // images; a thumbnail with no matching image is returned without a full image path set
        // here.
        for (PhotoItem photoItem : photoItemsThumbnails) {
            PhotoItem fullPhotoItem = getFullImage(photoItemsFullImages, photoItem.getImageId());
            if(fullPhotoItem != null){
                photoItem.setFullImageUri(fullPhotoItem.getFullImageUri());
            }
        }
        return photoItemsThumbnails;
    }

    private static PhotoItem getFullImage(List<PhotoItem> photoItems, String imageId) {
        for (PhotoItem photoItem : photoItems) {
            // Compares decimal id strings without regard to case, and the first match in list
            // order wins; for example, imageId "42" matches the item built from _ID 42.
            if (photoItem.getImageId().equalsIgnoreCase(imageId)){
                return photoItem;
            }
        }
        return null;
    }

    private static Uri uriToFullImage(Cursor cursor, Context context){
        Uri uri = null;
        // Expects the given cursor to carry an IMAGE_ID column, as thumbnail rows do; the matching
        // full image is then looked up in external storage only.
        String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));

        String[] largeFileProjection = { MediaStore.Images.ImageColumns.DATA };
        Cursor myCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, MediaStore.Images.ImageColumns._ID + "=?", new String[] {imageId}, null);

        if(myCursor != null && myCursor.moveToFirst()) {
            String largeImage = myCursor.getString(myCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            myCursor.close();

            uri = Uri.parse(largeImage);
        } else {
            if (myCursor != null) {
                myCursor.close();
            }
            uri = Uri.parse("");
        }
        return uri;
    }

    public static Bitmap bitmapFromPath(String path){
        Bitmap bitmap = null;
        File file = new File(path);
        // Returns null when the file is absent, and BitmapFactory.decodeFile also gives null for
        // data it cannot decode.
        if(file.exists()){
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    public static String getBucketId(String bucketName) {
        // Lower-cases the name and returns its String hash in decimal, so "A" becomes "a", hashes
        // to 97 and yields "97"; the result can be negative.
        return String.valueOf(bucketName.toLowerCase().hashCode());
    }
}
