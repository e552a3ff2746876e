package com.ixnenex.droidutils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Image loading through Universal Image Loader (initialised by AppDelegateBase.onCreate), plus a
 * blocking raw download.
 */
public final class ImageHelper {

    private static final OkHttpClient httpClient = new OkHttpClient();

    private ImageHelper() {
    }

    /**
     * Loads the image asynchronously into the view. A null or blank url leaves the view empty.
     */
    public static void displayImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(StringUtils.isBlank(url) ? null : url, imageView);
    }

    /**
     * Downloads the image bytes as served, blocking; must not run on the UI thread.
     */
    public static byte[] downloadImageSync(String url) throws IOException {
        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful())
                throw new IOException("Image download failed with HTTP " + response.code() + ": " + url);
            return response.body().bytes();
        } finally {
            response.close();
        }
    }
}
