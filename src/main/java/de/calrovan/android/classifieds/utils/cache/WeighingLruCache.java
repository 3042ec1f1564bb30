/*
 * LruCache whose size is measured by a supplied CacheWeigher instead of entry count, so maxSize is
 * a total weight.
 */
package de.calrovan.android.classifieds.utils.cache;

import android.support.v4.util.LruCache;

public class WeighingLruCache<K, E> extends LruCache<K, E> {

    private final CacheWeigher<K, E> cacheWeigher;

    public WeighingLruCache(int maxSize, CacheWeigher<K, E> cacheWeigher) {
        super(maxSize);
        this.cacheWeigher = cacheWeigher;
    }

    @Override
    protected int sizeOf(K key, E value) {
        return this.cacheWeigher.getWeight(key, value);
    }

}
