/*
 * Reads typed values from the current row of an Android Cursor by column name and closes cursors
 * while tolerating null; every getter looks up the column index again on each call.
 */
package com.ixnenex.droidutils.db;

import android.database.Cursor;

public class CursorUtil {

    /**
     * Only this getter checks for a missing column: getColumnIndex gives -1 for an unknown name,
     * and then null is returned instead of reading.
     */
    public static String GetString(Cursor cursor, String columnName){
    	if(cursor.getColumnIndex(columnName) > -1)
    		return cursor.getString(cursor.getColumnIndex(columnName));
    	else
    		return null;
    }

    public static long GetLong(Cursor cursor, String columnName){
    	return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static int GetInt(Cursor cursor, String columnName){
    	return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static boolean GetBoolean(Cursor cursor, String columnName){
    	// True only for a stored 1, so 0, 2 or -1 all read as false.
    	return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public static byte[] GetBlob(Cursor cursor, String columnName){
    	return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    public static byte[] GetBytes(Cursor cursor, String columnName){
    	return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    public static void CloseQuitely(Cursor cursor) {
        if(cursor != null)
            cursor.close();
    }
}
