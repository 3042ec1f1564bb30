package de.calrovan.android.classifieds.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Static helpers for collections and arrays.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return an empty sorted set that cannot be modified
	 */
	public static <T> SortedSet<T> emptySortedSet() {
		return Collections.unmodifiableSortedSet(new TreeSet<T>());
	}

	/**
	 * @return a new list with the elements of the given list that the predicate accepts, in their
	 *         order
	 */
	public static <T> List<T> filterIntoNewList(final List<T> list, final Predicate<? super T> predicate) {
		final List<T> result = new ArrayList<T>(list.size());
		for (final T element : list) {
			if (predicate.check(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * @return the index of the first array element equal to the given element, or -1 if there is
	 *         none
	 */
	public static <T> int indexOf(final T[] array, final T element) {
		for (int i = 0; i < array.length; i++) {
			if (Assert.isEqual(array[i], element)) {
				return i;
			}
		}
		return -1;
	}
}
