/*
 * Volley ImageCache backed by the support LruCache, whose maxSize counts bytes because sizeOf
 * weighs each bitmap by its pixel memory; getBitmap and putBitmap call get and put.
 */
package com.prilanor.pujia.tool.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}
	
    /**
     * getByteCount exists only from HONEYCOMB_MR1; before that, 400-byte rows times 100 rows
     * counts 40000.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Return the size of the bitmap in bytes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                       bitmap.getByteCount() :
                       bitmap.getRowBytes() * bitmap.getHeight();
    }

	@Override
	public Bitmap getBitmap(String key) {
		return get(key);
	}

	@Override
	public void putBitmap(String key, Bitmap value) {
		put(key, value);
	}

}
