/*
 * Holds one Volley ImageLoader for the whole app, built on first use from RequestManager's queue,
 * and hands out listeners that draw each response into an ImageView. Callers keep the returned
 * container so they can cancel the request when the view is reused.
 */
package com.prilanor.pujia.tool.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.tool.web.RequestManager;

/**
 * Loads images through the request queue into a BitmapLruCache of an eighth of the memory. The
 * listener's type gives the shape: 2 a circle (avatars), 1 and 3 rounded corners (game icons),
 * anything else the image as it is.
 */
public class ImageCacheManager {
	private static ImageLoader mImageLoader;

	private static synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// An eighth of the heap limit: with a 256 MB limit, cacheSize is 33554432.
			int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
			mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), new BitmapLruCache(cacheSize));
		}
		return mImageLoader;
	}

	public static ImageLoader.ImageContainer loadImage(String url, ImageLoader.ImageListener listener) {
		return getImageLoader().get(url, listener);
	}

	public static ImageLoader.ImageListener getImageListener(final ImageView view,
			final Drawable defaultImageDrawable, final Drawable errorImageDrawable, final int type) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				// Volley first calls this with a null bitmap when the image is not yet cached, so
				// the default drawable shows while loading.
				if (bitmap == null) {
					view.setImageDrawable(defaultImageDrawable);
				} else if (type == 1 || type == 2 || type == 3) {
					RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
					if (type == 2) {
						drawable.setCircular(true);
					} else {
						// The radius is an eighth of the shorter side: a 96 by 64 bitmap gets 8 px
						// corners.
						drawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f);
					}
					view.setImageDrawable(drawable);
				} else {
					view.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageDrawable(errorImageDrawable);
			}
		};
	}
}
