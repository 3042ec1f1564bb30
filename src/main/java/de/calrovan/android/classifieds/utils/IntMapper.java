package de.calrovan.android.classifieds.utils;

/**
 * Maps an int to another int.
 * 
 * @see IntPredicates#map(IntPredicate, IntMapper)
 */
public interface IntMapper {

    /**
     * In IntPredicates.map the result goes straight to the predicate.
     */
    public int map(int input);
}
