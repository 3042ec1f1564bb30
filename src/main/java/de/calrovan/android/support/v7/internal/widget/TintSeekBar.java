/*
 * A SeekBar built on a context wrapped by MarktTintContextWrapper. When
 * MarktTintManager.SHOULD_BE_USED is true, it re-reads the indeterminate drawable, progress
 * drawable, thumb and thumb offset through MarktTintTypedArray and applies them to itself.
 */
package de.calrovan.android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.internal.widget.MarktTintContextWrapper;
import android.support.v7.internal.widget.MarktTintManager;
import android.support.v7.internal.widget.MarktTintTypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class TintSeekBar extends SeekBar {

    /**
     * The order here fixes the indices 0 to 3 read in the constructor, so reordering this array
     * mismatches drawables and setters.
     */
    private static final int[] TINT_ATTRS = {android.R.attr.indeterminateDrawable,
            android.R.attr.progressDrawable, android.R.attr.thumb, android.R.attr.thumbOffset};

    public TintSeekBar(Context context) {
        this(context, null);
    }

    public TintSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TintSeekBar(Context context, AttributeSet attrs, int defStyle) {
        // The superclass gets the wrapped context, while the attributes below are read from the
        // context as passed in.
        super(MarktTintContextWrapper.wrap(context), attrs, defStyle);

        if (MarktTintManager.SHOULD_BE_USED) {
            // Now read the TINT_ATTRs from the Context
            MarktTintTypedArray a =
                    MarktTintTypedArray.obtainStyledAttributes(context, attrs, TINT_ATTRS, defStyle, 0);

            // Use the values read to manually set them on ourselves
            setIndeterminateDrawable(a.getDrawable(0));
            setProgressDrawable(a.getDrawable(1));
            setThumb(a.getDrawable(2));
            // Falls back to the thumb offset the superclass already set when the attribute is
            // absent.
            setThumbOffset(a.getDimensionPixelOffset(3, getThumbOffset()));

            // Recycled only after all four values have been read.
            a.recycle();
        }
    }
}
