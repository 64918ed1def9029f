package com.melmefen.slingshot.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmefen.slingshot.AppGlobal;

/**
 * Decodes image files scaled down to the size they are shown at, caching the result in
 * AppGlobal.bitmapCache (list rows decode the same file on every bind).
 */
public class BitmapHandler {

    private BitmapHandler() {
    }

    /**
     * The image at path decoded with the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight, or null when the file is missing or not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;

        String key = path + "#" + reqWidth + "x" + reqHeight;
        BitmapCache cache = AppGlobal.bitmapCache;
        Bitmap cached = cache != null ? cache.getBitmap(key) : null;
        if (cached != null) return cached;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null && cache != null) cache.putBitmap(key, bitmap);
            return bitmap;
        } catch (Exception | OutOfMemoryError ex) {
            return null;
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
