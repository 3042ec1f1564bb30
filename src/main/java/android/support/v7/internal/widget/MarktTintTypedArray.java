/*
 * Wraps the support library's TintTypedArray so that widgets read styled attributes, with tinted
 * drawables, through one narrow type. obtainStyledAttributes creates the wrapper and the getters
 * read from it. recycle must come last, and the array is not read again after it.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;

/**
 * Styled attributes whose drawables come tinted, read through the support library's
 * {@link TintTypedArray}.
 */
public class MarktTintTypedArray {

	/**
	 * This is the only state, and every method delegates to it.
	 */
	private final TintTypedArray wrapped;

	private MarktTintTypedArray(final TintTypedArray wrapped) {
		this.wrapped = wrapped;
	}

	public static MarktTintTypedArray obtainStyledAttributes(final Context context, final AttributeSet set,
			final int[] attrs, final int defStyleAttr, final int defStyleRes) {
		return new MarktTintTypedArray(
				TintTypedArray.obtainStyledAttributes(context, set, attrs, defStyleAttr, defStyleRes));
	}

	public Drawable getDrawable(final int index) {
		return wrapped.getDrawable(index);
	}

	public int getDimensionPixelOffset(final int index, final int defValue) {
		return wrapped.getDimensionPixelOffset(index, defValue);
	}

	public void recycle() {
		wrapped.recycle();
	}
}
