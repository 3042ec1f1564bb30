/*
 * Single-method test on a value that returns true when the value passes.
 */
package de.calrovan.android.classifieds.utils;

public interface Predicate<T> {

    boolean check(T t);
}
