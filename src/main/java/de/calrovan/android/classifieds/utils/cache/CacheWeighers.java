/*
 * Ready-made weighers that estimate the memory use of cache entries in bytes, plus a factory for
 * weighers that return a constant weight.
 */
package de.calrovan.android.classifieds.utils.cache;

import android.graphics.Bitmap;

import de.calrovan.android.classifieds.utils.compat.BitmapCompat;

/**
 * Implementierungen für einige {@link CacheWeigher}.
 * 
 */
public class CacheWeighers {

    public static final CacheWeigher<String, byte[]> BYTE_ARRAY_WEIGHER = 
            new CacheWeigher<String, byte[]>() {

        @Override
        public int getWeight(String key, byte[] data) {
            // For example, key "abc" with a 100-byte array gives (2·3+40) + (100+16) = 162.
            return getStringWeight(key) + getByteArrayWeight(data);
        }
    };

    public static final CacheWeigher<String, Bitmap> BITMAP_WEIGHER =
            new CacheWeigher<String, Bitmap>() {

        @Override
        public int getWeight(String key, Bitmap bitmap) {
            // A null bitmap adds nothing, so only the key is weighed.
            return getStringWeight(key) + (bitmap == null ? 0 : BitmapCompat.getAllocationByteCount(bitmap));
        }
    };

    /**
     * Liefert einen {@link CacheWeigher}, der für alle Einträge dasselbe Gewicht liefert
     * 
     */
    public static final <K, E> CacheWeigher<K, E> getConstantWeigher(final int weight) {
        // With weight 1, an LRU cache's maximum size becomes a plain entry count.
        return new CacheWeigher<K, E>() {

            @Override
            public int getWeight(K key, E entry) {
                return weight;
            }

        };
    }

    /**
     * Null counts as 0. For example, "abcd" gives 2·4+40 = 48.
     */
    private static final int getStringWeight(String input) {
        // 2 Byte pro Zeichen plus geschätzter Objekt-Overhead
        return input == null ? 0 : (2 * input.length()) + 40;
    }

    private static final <T> int getByteArrayWeight(byte[] input) {
        return input == null ? 0 : input.length + 16; // + 16 byte JVM-Overhead
    }
}
