/*
 * Tests an int by looking it up as a key in a SparseBooleanArray, optionally mapping it to another
 * key through an IntMapper first.
 */
package de.calrovan.android.classifieds.utils;

import android.util.SparseBooleanArray;

public class SparseBooleanArrayPredicate implements IntPredicate {

    private final SparseBooleanArray sparseBooleanArray;
    private final IntMapper indexStrategy;

    public SparseBooleanArrayPredicate(SparseBooleanArray sparseBooleanArray) {
        this(sparseBooleanArray, null);
    }

    public SparseBooleanArrayPredicate(SparseBooleanArray sparseBooleanArray, IntMapper indexStrategy) {
        this.sparseBooleanArray = sparseBooleanArray;
        this.indexStrategy = indexStrategy;
    }

    @Override
    public boolean check(int i) {
        // Without a mapper the int is the key itself; SparseBooleanArray.get returns false for a
        // key that was never set.
        int index = indexStrategy != null ? indexStrategy.map(i) : i;

        return sparseBooleanArray.get(index);
    }
}
