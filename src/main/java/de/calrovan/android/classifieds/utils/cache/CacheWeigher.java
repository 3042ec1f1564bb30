/*
 * Computes an integer weight for a key/item pair, which LRU caches measure against their maximum
 * size.
 */
package de.calrovan.android.classifieds.utils.cache;

/**
 * @see CacheWeighers#getConstantWeigher(int)
 */
public interface CacheWeigher<K, E> {

    int getWeight(K key, E item);

}
