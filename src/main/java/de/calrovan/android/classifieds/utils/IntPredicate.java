package de.calrovan.android.classifieds.utils;

/**
 * Checks a int if it matches a criterion.
 */
public interface IntPredicate {

    /**
     * Receives the mapped value when wrapped by IntPredicates.map.
     */
    public boolean check(int input);
}
