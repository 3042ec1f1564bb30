/*
 * Adds an in-memory LRU layer, bounded by weight, in front of DiskCache. Writes go to memory
 * first, then to disk. Reads try memory and, on a miss, load from disk and copy the entry into
 * memory. invalidate and invalidateAll clear both layers, and DiskCache.get still applies expiry
 * to entries found in memory. On memory pressure, onTrimMemory drops only the RAM layer, leaving
 * files on disk.
 */
package de.calrovan.android.classifieds.utils.cache;

import android.content.ComponentCallbacks2;
import android.support.v4.util.LruCache;

import de.calrovan.android.classifieds.MemoryAware;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

public class MemoryAndDiskCache<E extends Serializable> extends DiskCache<E> implements
		MemoryAware {

	private final LruCache<String, CacheEntry<E>> inMemoryCache;

	public MemoryAndDiskCache(String uniqueCacheId, int maxInMemoryCacheWeight,
			CacheWeigher<String, E> cacheWeigher, long timeToLive, boolean usePersistentStore) {

		this(uniqueCacheId, maxInMemoryCacheWeight, cacheWeigher, timeToLive, usePersistentStore,
				true);
	}

	/**
	 * Protected Ctor für Subklassen, die ggf. den Service nicht starten wollen.
	 * 
	 * @param uniqueCacheId
	 * @param timeToLive
	 * @param usePersistentStore
	 */
	protected MemoryAndDiskCache(String uniqueCacheId, int maxInMemoryCacheWeight,
			final CacheWeigher<String, E> cacheWeigher, long timeToLive,
			boolean usePersistentStore, boolean startCacheCleanupService) {
		// The parent is told not to start the cleanup service; this constructor starts it itself,
		// only when requested, after the LRU has been created.
		super(uniqueCacheId, timeToLive, usePersistentStore, false);
		Assert.assertNotLessThan(maxInMemoryCacheWeight, 1,
				"Don't use a MemoryAndDiskCache if you don't want in-memory caching");
		this.inMemoryCache = new LruCache<String, CacheEntry<E>>(maxInMemoryCacheWeight) {

			@Override
			protected int sizeOf(String key, CacheEntry<E> entry) {
				// Each entry costs a fixed 24 for the CacheEntry plus the weigher's value. For
				// example, with a constant weigher of 1 and a maximum of 100, four entries fit
				// (4·25 = 100).
				return CacheEntry.getShallowWeight() + cacheWeigher.getWeight(key, entry.item);
			}
		};
		if (startCacheCleanupService)
			startCacheCleanupService();
	}

	@Override
	protected CacheEntry<E> getEntry(String key) {
		// Daten im Speicher
		CacheEntry<E> entry = getFromMemory(key);

		// wenn Daten im Store, aber nicht im Speicher, in den Speicher legen
		if (entry == null) {
			entry = super.getEntry(key);
			if (entry != null) {
				// Promoting the disk entry means later reads of this key skip deserialization
				// until it is evicted.
				putInMemory(key, entry);
			}
		}

		return entry;
	}

	@Override
	protected void putEntry(String key, CacheEntry<E> entry) {
		putInMemory(key, entry);
		super.putEntry(key, entry);
	}

	private final void putInMemory(String key, CacheEntry<E> cacheEntry) {
		this.inMemoryCache.put(key, cacheEntry);
	}

	/**
	 * @see de.calrovan.android.classifieds.utils.cache.Cache#invalidate(java.lang.String)
	 */
	@Override
	public final void invalidate(String key) {
		this.inMemoryCache.remove(key);
		super.invalidate(key);
	}

	@Override
	public final void invalidateAll() {
		this.inMemoryCache.evictAll();
		super.invalidateAll();
	}

	private final CacheEntry<E> getFromMemory(String key) {
		return this.inMemoryCache == null ? null : this.inMemoryCache.get(key);
	}

	@Override
	public void onTrimMemory(int level) {
		if (this.inMemoryCache != null) {
			switch (level) {
				case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
				case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
				case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
				case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
					// At these levels the whole RAM layer is cleared. Other levels leave it
					// untouched.
					this.inMemoryCache.evictAll();
					break;
				default:
					break;
			}
		}
	}
}
