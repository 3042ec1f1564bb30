package de.calrovan.android.classifieds.utils.cache;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import de.calrovan.android.classifieds.MemoryAware;

/**
 * In-memory cache of decoded bitmaps for the image loader, weighed by their pixel bytes and
 * limited to an eighth of the memory the process may use. It is emptied when memory runs low.
 */
public class BitmapLruCache extends WeighingLruCache<String, Bitmap> implements ImageLoader.ImageCache, MemoryAware {

	public BitmapLruCache() {
		super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8), CacheWeighers.BITMAP_WEIGHER);
	}

	@Override
	public Bitmap getBitmap(final String url) {
		return get(url);
	}

	@Override
	public void putBitmap(final String url, final Bitmap bitmap) {
		put(url, bitmap);
	}

	@Override
	public void onTrimMemory(final int level) {
		switch (level) {
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
			case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
				evictAll();
				break;
			default:
				break;
		}
	}
}
