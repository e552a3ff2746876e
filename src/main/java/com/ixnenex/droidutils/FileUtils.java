/*
 * Whole-file reads and writes all resolve names through getFile, convert strings to and from
 * UTF-8, and log failures. The raw-resource reader is the exception: it lets IOException reach the
 * caller.
 */
package com.ixnenex.droidutils;

import android.content.Context;

import com.google.common.io.ByteStreams;
import com.ixnenex.droidutils.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes whole files. A bare name refers to a file in the app's private files dir; a
 * name starting with "/" is taken as an absolute path. Write failures are logged, read failures
 * give null.
 */
public final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private FileUtils() {
    }

    /**
     * A name such as "/sdcard/x.txt" is used as given, while "notes.txt" becomes
     * filesDir/notes.txt; a null name throws NullPointerException.
     */
    private static File getFile(Context context, String name) {
        return name.startsWith(File.separator) ? new File(name) : new File(context.getFilesDir(), name);
    }

    /**
     * Encoding as UTF-8 matches ReadAll, which decodes UTF-8, so the text round-trips unchanged;
     * null content throws here, before the logging catch.
     */
    public static void Write(Context context, String name, String content) {
        WriteBytes(context, name, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void Write(Context context, String path, byte[] content) {
        WriteBytes(context, path, content);
    }

    public static void WriteBytes(Context context, String name, byte[] content) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so each write replaces the whole
            // content; a missing parent directory throws and only a log entry results.
            out = new FileOutputStream(getFile(context, name));
            out.write(content);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Runs on success and failure alike, so the file handle is released.
            StreamUtil.CloseQuietly(out);
        }
    }

    public static String ReadAll(Context context, String name) {
        byte[] bytes = ReadAllBytes(context, name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] ReadAllBytes(Context context, String name) {
        InputStream in = null;
        try {
            in = new FileInputStream(getFile(context, name));
            // Reads to end of stream into one array; a missing file lands in the catch and yields
            // null.
            return ByteStreams.toByteArray(in);
        } catch (Exception e) {
            logger.e(e);
            return null;
        } finally {
            StreamUtil.CloseQuietly(in);
        }
    }

    /**
     * Unlike ReadAllBytes, nothing is logged here; errors go to the caller.
     */
    public static byte[] ReadBytes(Context context, int rawResourceId) throws IOException {
        InputStream in = context.getResources().openRawResource(rawResourceId);
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            StreamUtil.CloseQuietly(in);
        }
    }

    /**
     * Resolves against the application's files dir and returns false when nothing was deleted.
     */
    public static boolean DeleteFile(String name) {
        return getFile(AppDelegateBase.getInstance(), name).delete();
    }
}
