/*
 * Loads a contact photo as a Bitmap from a URI string by trying three lookups in turn, moving to
 * the next only when the previous one returns null; it can also return the photo as bytes. Each
 * lookup uses the application context's ContentResolver, catches its own exceptions and returns
 * null on failure. The combined result is therefore null only when all three fail.
 */
package com.ixnenex.droidutils.contacts;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.io.InputStream;

public class ContactPhotoUtils {

	private static final Logger logger = AppDelegateBase.getInstance().getLogger(ContactPhotoUtils.class.getSimpleName());	
	
	public static Bitmap getContactPhoto(String photoUri) {
		// try the 1st approach
		Bitmap image = getContactPhoto1stWay(photoUri);
		
		// if failed, then try the 2nd approach
		if (image == null) {
			image = getContactPhoto2ndWay(photoUri);
		}
		
		// if failed too, then try the 3rd approach
		if (image == null)  {
			image = getContactPhoto3rdWay(photoUri);
		}
		
		return image;
	}
	
	/**
	 * Null when no lookup produced a bitmap; otherwise the bytes from BitmapUtils.getBitmapBytes.
	 */
	public static byte[] getContactPhotoBytes(String photoUri){
		Bitmap photo = getContactPhoto(photoUri);
		if(photo == null){
			return null;
		}
		return BitmapUtils.getBitmapBytes(photo);
	}
	
	
	/**
	 * Reads the Photo.PHOTO blob column of the first row. A null cursor or undecodable data is
	 * caught and logged, giving null.
	 */
	private static Bitmap getContactPhoto1stWay(String photoUri) {
        Bitmap bmp = null;

        Cursor cursor = null;
        try {

            cursor = AppDelegateBase.getInstance()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(Uri.parse(photoUri), new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (cursor.moveToFirst()) {
                byte[] imageBytes = cursor.getBlob(0);
                bmp = BitmapUtils.getBitmapFromBytes(imageBytes);
            }

        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        return bmp;

    }
	
	private static Bitmap getContactPhoto2ndWay(String photoUri) {
		Bitmap image = null;
		InputStream is = null;
		try {
			
			is = ContactsContract.Contacts.openContactPhotoInputStream(AppDelegateBase.getInstance().getApplicationContext().getContentResolver(), 
		            Uri.parse(photoUri));			  
		    // decodeStream returns null for a null or undecodable stream, which sends
		    // getContactPhoto on to the third lookup.
		    image = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			//do nothing
		} finally {
			StreamUtil.CloseQuietly(is);
		}
		return image;
	}
	
	private static Bitmap getContactPhoto3rdWay(String photoUri) {
		Bitmap bitmap = null;
		try {
			
			// Treats the URI as an image the resolver can open directly; failures are logged and
			// give null.
			bitmap = MediaStore.Images.Media.getBitmap(AppDelegateBase.getInstance()
					   								   .getApplicationContext().getContentResolver(), Uri.parse(photoUri));	
		} catch (Exception e) {
			logger.e(e);
		} 
		
		return bitmap;
		
	}
	
	

}
