/*
 * Constant predicates that ignore their argument, kept as two shared instances and retyped to any
 * element type by the generic factory methods.
 */
package de.calrovan.android.classifieds.utils;

public final class Predicates {

    public static final Predicate<Object> TRUE = new Predicate<Object>() {
        @Override
        public boolean check(Object t) {
            return true;
        }
    };
    public static final Predicate<Object> FALSE = new Predicate<Object>() {
        @Override
        public boolean check(Object t) {
            return false;
        }
    };

    /**
     * The unchecked cast cannot fail at run time because check takes Object and never reads its
     * argument.
     */
    public static final <T> Predicate<T> alwaysTrue() {
        @SuppressWarnings("unchecked")
        Predicate<T> alwaysTrue = (Predicate<T>) TRUE;
        return alwaysTrue;
    }

    public static final <T> Predicate<T> alwaysFalse() {
        @SuppressWarnings("unchecked")
        Predicate<T> alwaysFalse = (Predicate<T>) FALSE;
        return alwaysFalse;
    }

    /**
     * Returns one of the two shared instances, so no new object is created.
     */
    public static final <T> Predicate<T> always(boolean check) {
        return check ? Predicates.<T>alwaysTrue() : Predicates.<T>alwaysFalse();
    }
}
