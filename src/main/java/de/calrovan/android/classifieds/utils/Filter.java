package de.calrovan.android.classifieds.utils;

/**
 * Filters T objects.
 */
public interface Filter<T> {

    /**
     * Called once per object; whether null may be passed is up to the caller.
     */
    public boolean check(T object);
}
