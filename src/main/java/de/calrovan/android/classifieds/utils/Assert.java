/*
 * Static checks that report whether values are null or empty, and assertions that throw when a
 * precondition fails. Most assertions throw IllegalArgumentException, using the caller's message
 * or a default when that message is null. assertEquals throws IllegalStateException instead. The
 * vararg helpers loop over the single-value checks, and assertMainLooper passes the application's
 * main-thread test to assertTrue.
 */
package de.calrovan.android.classifieds.utils;

import de.calrovan.android.classifieds.Application;

import java.util.Collection;
import java.util.Map;

/**
 * Collection of various validation/assertion tasks.
 */
public final class Assert {
	
	/**
	 * Null counts as empty, but whitespace-only text such as " " does not; isTrimmedEmpty treats
	 * that as empty.
	 */
	public static final boolean isEmpty(final CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * Returns false at the first non-empty value. A call with no arguments gives true, because the
	 * loop never runs.
	 */
	public static boolean isAllEmpty(final CharSequence... cs) {
		for (CharSequence c : cs) {
			if (isNotEmpty(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Negates isAnyEmpty, so a call with no arguments gives true.
	 */
	public static boolean isAllNotEmpty(final CharSequence... cs) {
		return !isAnyEmpty(cs);
	}

	/**
	 * Stops at the first null or empty value. A call with no arguments gives false.
	 */
	public static boolean isAnyEmpty(final CharSequence... cs) {
		for (CharSequence c : cs) {
			if (isEmpty(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A call with no arguments gives false.
	 */
	public static boolean isAnyNotEmpty(final CharSequence... cs) {
		for (CharSequence c : cs) {
			if (isNotEmpty(c)) {
				return true;
			}
		}
		return false;
	}
	
	public static final boolean isNotEmpty(final CharSequence cs) {
		return !isEmpty(cs);
	}
	
	/**
	 * trim strips characters up to and including the space on both ends, so "  " and "\t" count as
	 * empty.
	 */
	public static boolean isTrimmedEmpty(final String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isTrimmedNotEmpty(final String s) {
		return !isTrimmedEmpty(s);
	}

	public static boolean isEmpty(final Object[] array) {
		return array == null || array.length == 0;
	}
	
	public static boolean isEmpty(final Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(final Collection<?> collection) {
		return !isEmpty(collection);
	}
	
	public static boolean isEmpty(final Map<?,?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(final Map<?,?> map) {
		return !isEmpty(map);
	}

	public static boolean isEqual(final Object a, final Object b) {
		// a == b covers two nulls and the same instance. After that, a null a gives false, and
		// otherwise a.equals(b) decides.
		return a == b || a != null && a.equals(b);
	}

	public static void assertNotNull(final Object object) {
		assertNotNull(object, null);
	}
	
	public static void assertNotNull(final Object object, final String errorMessage) {
		if (object == null) {
			// A null errorMessage falls back to the default text; the other assertions below do
			// the same.
			throw new IllegalArgumentException(errorMessage == null ? "Illegal null argument." : errorMessage);
		}
	}

	/**
	 * Checks the arguments in order and throws at the first null, so later arguments are never
	 * checked.
	 */
	public static void assertAllNotNull(final Object... objects) {
		for (Object object : objects) {
			assertNotNull(object);
		}
	}

	public static void assertNotEmpty(final Collection<?> collection) {
		assertNotEmpty(collection, "Illegal empty collection argument.");
	}
	
	public static void assertNotEmpty(final Collection<?> collection, final String errorMessage) {
		if (isEmpty(collection)) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	public static void assertNotEmpty(final Object[] array) {
		if (isEmpty(array)) {
			throw new IllegalArgumentException("Illegal empty array argument.");
		}
	}

	public static final void assertNotEmpty(final String string) {
		assertNotEmpty(string, null);
	}
	
	public static final void assertNotEmpty(final String string, final String errorMessage) {
		if (string == null || string.length() == 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Illegal empty string argument." : errorMessage);
		}
	}

	public static final void assertTrue(final boolean value) {
		assertTrue(value, null);
	}

	public static final void assertTrue(final boolean value, final String errorMessage) {
		if (value == false) {
			throw new IllegalArgumentException(errorMessage == null ? "Illegal boolean argument: false." : errorMessage);
		}
	}
	
	/**
	 * Two nulls count as equal here. A mismatch throws IllegalStateException, unlike the argument
	 * checks in this class.
	 */
	public static <T> void assertEquals(final T o1, final T o2, final String message) {
		if (notEquals(o1, o2)) {
			throw new IllegalStateException(message);
		}
	}
	
	public static final void assertPositive(final int value) {
		assertPositive(value, null);
	}
	
	public static final void assertPositive(final int value, final String errorMessage) {
		// Zero is rejected: 0 throws and 1 passes.
		if (value <= 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must be a positive integer." : errorMessage);
		}
	}

	public static void assertPositive(final long value, final String errorMessage) {
		if (value <= 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must be a positive long number." : errorMessage);
		}
	}
	
	public static void assertNegative(final long value, final String errorMessage) {
		// Zero is rejected as well as positive values.
		if (value >= 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must be a negative long number." : errorMessage);
		}
	}
	
	public static final void assertNotNegative(final int value) {
		assertNotNegative(value, null);
	}
	
	public static final void assertNotNegative(final int value, final String errorMessage) {
		// Zero is allowed; only values below it throw.
		if (value < 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must not be a negative integer." : errorMessage);
		}
	}

	
	public static void assertNotNegative(final long value) {
		assertNotNegative(value, null);
	}

	public static void assertNotNegative(final long value, final String errorMessage) {
		if (value < 0) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must not be a negative long." : errorMessage);
		}
	}
	
	public static final void assertNotLessThan(final int value, final int minAllowed) {
		assertNotLessThan(value, minAllowed, null);
	}

	/**
	 * The minimum itself passes: value 3 with minAllowed 3 does not throw, but 2 does.
	 */
	public static final void assertNotLessThan(final int value, final int minAllowed, final String errorMessage) {
		if (value < minAllowed) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must not be less than the other argument." : errorMessage);
		}
	}

	public static final void assertLessThan(final int value, final int lessThanValue, final String errorMessage) {
		// The bound is exclusive: value 5 with lessThanValue 5 throws, and 4 passes.
		if (value >= lessThanValue) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must not be less than the other argument." : errorMessage);
		}
	}
	
	public static final void assertBetween(final int value, final int min, final int max, final String errorMessage) {
		// Both bounds are inclusive. With min 1 and max 10, the values 1 and 10 pass, while 0 and
		// 11 throw.
		if (value < min || value > max) {
			throw new IllegalArgumentException(errorMessage == null ? "Argument must be between the other arguments." : errorMessage);
		}
	}

	public static final void assertMainLooper() {
		// Throws IllegalArgumentException when called from any thread other than the main thread.
		assertTrue(Application.isMainUIThread(), "Must be invoked in main thread only.");
	}

	public static <T> boolean equals(final T a, final T b) {
		// A null a equals only a null b; otherwise a.equals(b) decides. This gives the same result
		// as isEqual.
		return a == null ? b == null : a.equals(b);
	}

	public static <T> boolean notEquals(final T a, final T b) {
		return !equals(a, b);
	}

	public static boolean isAllTrue(final boolean... booleans) {
		for (boolean aBoolean : booleans) {
			// Returns false at the first false value. A call with no arguments gives true.
			if (!aBoolean) return false;
		}
		return true;
	}

	public static boolean isAllFalse(final boolean... booleans) {
		for (boolean aBoolean : booleans) {
			// Returns false at the first true value. A call with no arguments gives true.
			if (aBoolean) return false;
		}
		return true;
	}
}
