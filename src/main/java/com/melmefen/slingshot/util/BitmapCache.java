package com.melmefen.slingshot.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps (album art and the like), bounded to an eighth of the memory
 * the app may use. One instance lives in AppGlobal.bitmapCache.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // in kilobytes, at least 1 so empty bitmaps still count
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The cached bitmap for this key, or null. */
    public Bitmap getBitmap(String key) {
        if (key == null) return null;
        return cache.get(key);
    }

    /** Caches a bitmap under this key; null keys or bitmaps are ignored. */
    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        cache.put(key, bitmap);
    }
}
