// Stand-in for Reservoir (not served in a usable form): the members this project calls, written from its callers.
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A small disk cache of objects stored as JSON: one file per key (named by the key's SHA-1) in
 * the app's cache folder. When the files pass the size given to init(), the least recently used
 * ones are deleted.
 */
public final class Reservoir {
    private static final Gson gson = new Gson();
    private static File cacheDir;
    private static long maxSize;

    private Reservoir() {
    }

    public static synchronized void init(Context context, long maxSizeBytes) throws IOException {
        File dir = new File(context.getCacheDir(), "reservoir");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        cacheDir = dir;
        maxSize = maxSizeBytes;
    }

    public static synchronized void put(String key, Object object) throws IOException {
        byte[] json = gson.toJson(object).getBytes(StandardCharsets.UTF_8);
        if (json.length > maxSize())
            throw new IOException("Object is larger than the cache (" + json.length + " > " + maxSize + " bytes)");
        File file = file(key);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json);
        }
        trim(file);
    }

    /**
     * @throws NullPointerException when nothing is stored under the key.
     */
    public static synchronized <T> T get(String key, Class<T> classOfT) throws IOException {
        File file = file(key);
        if (!file.isFile())
            throw new NullPointerException("Key not found: " + key);
        T value;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            value = gson.fromJson(in, classOfT);
        }
        file.setLastModified(System.currentTimeMillis());
        return value;
    }

    public static synchronized void clear() throws IOException {
        for (File file : files()) {
            if (!file.delete())
                throw new IOException("Cannot delete " + file);
        }
    }

    private static long maxSize() {
        if (cacheDir == null)
            throw new IllegalStateException("Reservoir.init() was not called");
        return maxSize;
    }

    private static File file(String key) {
        maxSize();
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name.toString());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File[] files() {
        maxSize();
        File[] files = cacheDir.listFiles();
        return files != null ? files : new File[0];
    }

    /** Deletes least recently used files, never the one just written, until the cache fits its size. */
    private static void trim(File justWritten) {
        File[] files = files();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; total > maxSize && i < files.length; i++) {
            long length = files[i].length();
            if (!files[i].equals(justWritten) && files[i].delete())
                total -= length;
        }
    }
}
