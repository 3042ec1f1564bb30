/*
 * Paints one filled rectangle behind the visible children of a RecyclerView. The rectangle spans
 * the union of the children's hit rectangles, so gaps between items share one background.
 * Optionally the area is stretched to the list's top edge and full width.
 */
package de.calrovan.android.classifieds.ui.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class UnionBackgroundItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final Rect mUnion = new Rect();
    private final Rect mTmpRect = new Rect();
    private final Paint mPaint = new Paint();
    private boolean mIncludeTopEdge = false;

    public UnionBackgroundItemDecoration(int color) {
        mPaint.setColor(color);
    }

    public UnionBackgroundItemDecoration(Paint paint) {
        mPaint.set(paint);
    }

    public UnionBackgroundItemDecoration(Context context, @ColorRes int colorRes) {
        this(context.getResources().getColor(colorRes));
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public UnionBackgroundItemDecoration includeTopEdge(boolean includeTopEdge) {
        mIncludeTopEdge = includeTopEdge;
        return this;
    }

    @Override
    public void onDraw(Canvas c, final RecyclerView parent, RecyclerView.State state) {
        // Reset every frame; with no children the union stays empty.
        mUnion.setEmpty();

        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);

            child.getHitRect(mTmpRect);
            mUnion.union(mTmpRect);
        }

        if (mIncludeTopEdge && !mUnion.isEmpty()) {
            // Stretches the union to the top and the full width, e.g. (16,40,300,500) becomes
            // (0,0,width,500).
            mUnion.union(0, 0, parent.getWidth(), 1);
        }

        c.drawRect(mUnion, mPaint);
    }
}
