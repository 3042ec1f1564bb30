package de.calrovan.android.classifieds.utils;

/**
 * Utilities to use with int {@link IntPredicate predicates}.
 */
public class IntPredicates {

    /**
     * Create a new IntPredicate, which applies a {@link IntMapper mapper} first and then
     * passes it to the {@link IntPredicate specified predicate}.
     * 
     * @param predicate The predicate to use for checking
     * @param mapper The mapper, which maps an input int to another int and passes
     *   it to the specified predicate
     * @return The created IntPredicate
     */
    public static IntPredicate map(final IntPredicate predicate, final IntMapper mapper) {
        return new IntPredicate() {

            @Override
            public boolean check(int input) {
                // The mapper runs once per check, and the predicate sees only its result, never
                // the original input.
                return predicate.check(mapper.map(input));
            }
        };
    }
}
