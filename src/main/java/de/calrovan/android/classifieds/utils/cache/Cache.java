package de.calrovan.android.classifieds.utils.cache;

import java.io.Serializable;

/**
 * Generischer Cache
 * 
 * Abgeleitete Cache-Klassen werden i.d.R. mit {@link #get(String)} und
 * {@link #put(String, Serializable)} genutzt. Sollten für einen gewünschten Key keine Daten
 * vorliegen, muss {@link #get(String)} <code>null</code> liefern.
 * 
 * Daten können auf dem Dateisystem im Cache-Verzeichnis oder in einem persistenten Verzeichnis
 * abgelegt werden, optional zusätzlich im RAM:
 * 
 * <ul>
 * <li>Cache-Verzeichnis oder persistentes Verzeichnis: {@link DiskCache}</li>
 * <li>RAM und Cache-Verzeichnis oder persistentes Verzeichnis: {@link MemoryAndDiskCache}</li>
 * </ul>
 */
public abstract class Cache<E extends Serializable> {

	/**
	 * Liefert einen Cache-Eintrag für <strong>key</strong> oder <code>null</code>. Falls ein Wert
	 * zu <strong>key</strong> existiert, aber abgelaufen ist, muss <code>null</code> geliefert
	 * werden.
	 * 
	 * @param key
	 * @return
	 */
	public abstract CacheEntry<E> get(String key);

	/**
	 * Legt einen Eintrag in den Cache.
	 * 
	 * @param key
	 *            Schlüssel, unter dem der Eintrag im Cache liegen soll
	 * @param value
	 *            zu cachender Wert
	 */
	public abstract void put(String key, E value);

	/**
	 * Removes the entry for key, so a later get returns null.
	 */
	public abstract void invalidate(String key);

	/**
	 * Removes every entry of this cache.
	 */
	public abstract void invalidateAll();

	/**
	 * Erzeugt einen neuen Disk-Cache im Cache-Verzeichnis.
	 * 
	 * @param uniqueCacheId
	 * @param timeToLive
	 * @return
	 */
	public static final <E extends Serializable> Cache<E> newDiskCache(String uniqueCacheId,
			long timeToLive) {
		// false selects the app's cache directory, which the system may clear. true, below,
		// selects a private persistent directory.
		return new DiskCache<E>(uniqueCacheId, timeToLive, false);
	}

	/**
	 * Erzeugt einen neuen Disk-Cache im persistenten Verzeichnis.
	 * 
	 * @param uniqueCacheId
	 * @param timeToLive
	 * @return
	 */
	public static final <E extends Serializable> Cache<E> newDiskStore(String uniqueCacheId,
			long timeToLive) {
		return new DiskCache<E>(uniqueCacheId, timeToLive, true);
	}

	/**
	 * Erzeugt einen neuen Memory/Disk-Cache im Cache-Verzeichnis.
	 * 
	 * Wird {@link MemoryAndDiskCache#onTrimMemory(int)} aufgerufen, kann der Cache die Einträge
	 * im RAM verwerfen, hält aber weiterhin Daten auf der Disk.
	 * 
	 * @param uniqueCacheId
	 * @param maxInMemoryCacheWeight
	 * @param cacheWeigher
	 * @param timeToLive
	 * @return
	 */
	public static final <E extends Serializable> Cache<E> newMemoryAndDiskCache(
			String uniqueCacheId, int maxInMemoryCacheWeight, CacheWeigher<String, E> cacheWeigher,
			long timeToLive) {
		return new MemoryAndDiskCache<E>(uniqueCacheId, maxInMemoryCacheWeight, cacheWeigher, timeToLive,
				false);
	}

	/**
	 * Erzeugt einen neuen Memory/Disk-Cache im persistenten Verzeichnis.
	 * 
	 * Wird {@link MemoryAndDiskCache#onTrimMemory(int)} aufgerufen, kann der Cache die Einträge
	 * im RAM verwerfen, hält aber weiterhin Daten auf der Disk.
	 * 
	 * @param uniqueCacheId
	 * @param maxInMemoryCacheWeight
	 * @param cacheWeigher
	 * @param timeToLive
	 * @return
	 */
	public static final <E extends Serializable> Cache<E> newMemoryAndDiskStore(
			String uniqueCacheId, int maxInMemoryCacheWeight, CacheWeigher<String, E> cacheWeigher,
			long timeToLive) {
		return new MemoryAndDiskCache<E>(uniqueCacheId, maxInMemoryCacheWeight, cacheWeigher, timeToLive,
				true);
	}

	/**
	 * Verwaltet die Information, wie lange ein Cache-Eintrag gültig ist.
	 * 
	 * Der Eintrag enthält das Item und die Info, wann es in den Cache gelegt wurde. Über
	 * {@link #isExpired()} und {@link #isOlderThan(long)} erhält man Auskunft über die Gültigkeit
	 * des Eintrags.
	 * 
	 * @param <E>
	 */
	public static class CacheEntry<E extends Serializable> implements Serializable {

		/**
		 * Entries are written with Java serialization. If a stored file no longer deserializes,
		 * DiskCache deletes it and reports a miss.
		 */
		private static final long serialVersionUID = -6802904575171402119L;

		final E item;

		final long creationDate;

		final long expiresTime;

		public CacheEntry(E item, long creationTtl) {
			this.item = item;
			// Wall-clock milliseconds. Example: ttl 60000 at time 1000 gives expiresTime 61000. A
			// ttl near Long.MAX_VALUE overflows to a negative value, and the entry counts as
			// expired at once.
			this.creationDate = System.currentTimeMillis();
			this.expiresTime = creationDate + creationTtl;
		}

		public final E getItem() {
			return this.item;
		}

		public final boolean isExpired() {
			// Strictly less: at exactly expiresTime the entry is still valid.
			return expiresTime < System.currentTimeMillis();
		}

		public final boolean isOlderThan(long duration) {
			// Measured from creation time, independent of the entry's own TTL.
			return creationDate < (System.currentTimeMillis() - duration);
		}

		/**
		 * @return geschätztes Gewicht einer Instanz dieser Klasse ohne Item
		 */
		protected static final int getShallowWeight() {
			// Estimated fixed bytes per entry; MemoryAndDiskCache adds this to the weigher's
			// value.
			return 24;
		}
	}
}
