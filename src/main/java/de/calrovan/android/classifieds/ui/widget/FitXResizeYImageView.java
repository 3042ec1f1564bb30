package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that resizes the height to fit the given width.<br/>
 * Its behaviour depends upon the used ScaleType so its advisable to use {@link android.widget.ImageView.ScaleType#FIT_XY}
 */
public class FitXResizeYImageView extends ImageView {
    public FitXResizeYImageView(Context context) {
        super(context);
    }

    public FitXResizeYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitXResizeYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // The spec size is used whatever the mode, so under UNSPECIFIED the width may be 0.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight;

        if (drawable == null) {
            // don't care about the height
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // resize the height if to set the ratio width/height the same as in the actual drawable
            measuredHeight = (measuredWidth * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
