package de.calrovan.android.classifieds.utils.cache.volley;

import java.io.File;

/**
 * The request queue's cache of responses on disk, in the given folder and up to the given size;
 * the least recently used entries are removed first.
 */
public class DiskBasedCache extends com.android.volley.toolbox.DiskBasedCache {

	public DiskBasedCache(final File rootDirectory, final int maxCacheSizeInBytes) {
		super(rootDirectory, maxCacheSizeInBytes);
	}
}
