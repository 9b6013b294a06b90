package com.dradazo.gbrowser.misc;

import android.content.Context;

import java.io.File;

/**
 * The app's one disk cache for bitmaps, a folder in the app's cache directory.
 */
public class BitmapDiskLruCache {

    private static final String CACHE_FOLDER = "bitmaps";
    private static BitmapDiskLruCache instance;

    private BitmapDiskLruCache(File directory) {
        directory.mkdirs();
    }

    public static synchronized BitmapDiskLruCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapDiskLruCache(new File(context.getCacheDir(), CACHE_FOLDER));
        }
        return instance;
    }
}
