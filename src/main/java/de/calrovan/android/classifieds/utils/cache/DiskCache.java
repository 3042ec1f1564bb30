/*
 * File-backed cache that serializes each entry as a CacheEntry into one file, named by the key,
 * inside a per-cache directory. The directory is under the app cache dir or under a private
 * persistent dir, depending on usePersistentStore. put wraps the item with a TTL chosen by
 * getCreationTtl. get reads the file through the overridable getEntry, and deletes and hides any
 * entry that has expired. Creating an instance can start CacheCleanupService with this cache's
 * directory and TTL, which deletes files by modification time independently of reads.
 */
package de.calrovan.android.classifieds.utils.cache;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DiskCache<E extends Serializable> extends Cache<E> {

	private static final String PERSISTENT_CACHE_BASEDIR_NAME = "persistentCache";

	private static final String TAG = "Cache";

	private final long timeToLive;

	private final long timeToLiveForNullEntries = DEFAULT_CACHE_TTL_FOR_NULL_ENTRIES;

	private final String cacheId;
	private final boolean usePersistentStore;

	/**
	 * 20 seconds: a cached null is kept only briefly, so a miss is retried soon.
	 */
	private static final long DEFAULT_CACHE_TTL_FOR_NULL_ENTRIES = 1000 * 20;

	/**
	 * Ctor für Subklassen, die ggf. den Service nicht starten wollen.
	 * 
	 * @param uniqueCacheId
	 * @param timeToLive
	 * @param usePersistentStore
	 * @param startCacheCleanupService
	 */
	public DiskCache(String uniqueCacheId, long timeToLive, boolean usePersistentStore,
			boolean startCacheCleanupService) {
		// The ID becomes the directory name, so distinct caches need distinct IDs or they share
		// files.
		Assert.isNotEmpty(uniqueCacheId);
		this.timeToLive = timeToLive;
		this.cacheId = uniqueCacheId;
		this.usePersistentStore = usePersistentStore;
		if (startCacheCleanupService)
			startCacheCleanupService();
	}

	public DiskCache(String uniqueCacheId, long timeToLive, boolean usePersistentStore) {
		this(uniqueCacheId, timeToLive, usePersistentStore, true);
	}

	protected final void startCacheCleanupService() {
		Intent startIntent = new Intent(Application.getContext(), CacheCleanupService.class);
		// The path and TTL are passed so the service can delete files older than this cache's TTL.
		startIntent.putExtra(CacheCleanupService.INTENT_EXTRA_CACHEDIR, getCacheDirFileHandle()
				.getAbsolutePath());
		startIntent.putExtra(CacheCleanupService.INTENT_EXTRA_TTL, timeToLive);
		Application.getContext().startService(startIntent);
	}

	/**
	 * Liefert die Time-To-Live für <strong>entry</strong>: für <code>null</code> eine kurze
	 * feste Dauer, sonst die Time-To-Live des Caches. Subklassen können dies überschreiben.
	 * 
	 * @param entry
	 * @return
	 */
	public long getCreationTtl(E entry) {
		return (entry == null ? timeToLiveForNullEntries : timeToLive);
	}

	@Override
	public final void put(String key, E item) {
		// The creation time is stamped now and the expiry is creation plus the TTL. A null item is
		// stored too, so a later get returns an entry whose getItem() is null, which differs from
		// a miss where get returns null itself.
		CacheEntry<E> entry = new CacheEntry<E>(item, getCreationTtl(item));
		putEntry(key, entry);
	}

	protected void putEntry(String key, CacheEntry<E> entry) {
		putInStore(key, entry);
	}

	public CacheEntry<E> get(String key) {
		CacheEntry<E> entry = getEntry(key);
		// An expired entry is deleted through invalidate, which subclasses override to clear
		// further layers.
		if (entry != null && entry.isExpired()) {
			invalidate(key);
			entry = null;
		}
		return entry;
	}

	protected CacheEntry<E> getEntry(String key) {
		return getFromStore(key);
	}

	private final void putInStore(String key, CacheEntry<E> cacheEntry) {
		// The key is used directly as the file name under the cache directory.
		File cacheFile = getStoreFileHandle(key);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
			oos.writeObject(cacheEntry);
		} catch (Exception e) {
			// Write errors are only logged. A partly written file then fails to read later and is
			// deleted by getFromStore.
			Log.w(TAG, "Error writing to cache \"" + cacheId + "\"", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception swallow) {
				}
			}
		}
	}

	@Override
	public void invalidate(String key) {
		File cacheFile = getStoreFileHandle(key);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
	}

	@Override
	public void invalidateAll() {
		File cacheDir = getCacheDirFileHandle();
		// This removes the cache directory itself; getCacheDirFileHandle recreates it through
		// mkdirs on the next access.
		deleteRecursively(cacheDir);
	}

	private static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			// listFiles returns null for plain files, so recursion stops at files.
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
			fileOrDirectory.delete();
		}

	}

	@SuppressWarnings("unchecked")
	private final CacheEntry<E> getFromStore(String key) {
		File cacheFile = getStoreFileHandle(key);
		if (!cacheFile.exists())
			return null;
		CacheEntry<E> ret = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			ret = (CacheEntry<E>) ois.readObject();
		} catch (Throwable e) {
			Log.w(TAG, "Error reading from cache \"" + cacheId + "\", invalidating cache file", e);
			try {
				cacheFile.delete();
			} catch (Exception swallow) {
			}
		} finally {
			// Closing the object stream also closes the underlying file stream. The file stream is
			// closed alone only when the object stream was never created.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException swallow) {
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException swallow) {
				}
			}
		}

		return ret;
	}

	private final File getStoreFileHandle(String key) {
		File cacheDirFileHandle = getCacheDirFileHandle();
		return new File(cacheDirFileHandle, key);
	}

	public final File getCacheDirFileHandle() {
		File cacheBasedir = (usePersistentStore ? Application.getContext().getDir(
				PERSISTENT_CACHE_BASEDIR_NAME, Context.MODE_PRIVATE) : Application.getContext().getCacheDir());

		File ret = new File(cacheBasedir, cacheId);

		// Called on every access so the directory exists again after invalidateAll or external
		// deletion.
		ret.mkdirs();

		return ret;
	}
}
