package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import de.calrovan.android.classifieds.R;

/**
 * A CardView with support to hide compatibility shadows from specific edges.
 */
public class CustomShadowCardView extends CardView {

    /**
     * Each edge is one bit so that edges combine. For example, TOP | BOTTOM = 5.
     */
    private static final int FLAG_COMPAT_SHADOW_TOP = 1;
    private static final int FLAG_COMPAT_SHADOW_RIGHT = 2;
    private static final int FLAG_COMPAT_SHADOW_BOTTOM = 4;
    private static final int FLAG_COMPAT_SHADOW_LEFT = 8;

    private boolean hideCompatShadowTop = false;
    private boolean hideCompatShadowRight = false;
    private boolean hideCompatShadowBottom = false;
    private boolean hideCompatShadowLeft = false;

    private final Rect contentPadding = new Rect();

    public CustomShadowCardView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomShadowCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomShadowCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        contentPadding.set(getContentPaddingLeft(), getContentPaddingTop(), getContentPaddingRight(), getContentPaddingBottom());
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.CustomShadowCardView, 0, 0);
        // -1 means the attribute is absent, and then all four shadows stay shown.
        int compatShadowEdges = a.getInt(R.styleable.CustomShadowCardView_compatShadowEdges, -1);
        if (compatShadowEdges != -1) {
            setCompatShadowEdges(compatShadowEdges);
        }
        a.recycle();
    }

    /**
     * Sets the edges on which compatibility shadows are shown; all other edges are hidden.
     *
     * @param compatShadowEdges Use a bitmask using the FLAG_COMPAT_SHADOW_* constants
     */
    public void setCompatShadowEdges(int compatShadowEdges) {
        // An edge is hidden when its bit is missing. For example, 5 hides right and left, and 0
        // hides all four.
        this.hideCompatShadowTop = (compatShadowEdges & FLAG_COMPAT_SHADOW_TOP) != FLAG_COMPAT_SHADOW_TOP;
        this.hideCompatShadowRight = (compatShadowEdges & FLAG_COMPAT_SHADOW_RIGHT) != FLAG_COMPAT_SHADOW_RIGHT;
        this.hideCompatShadowBottom = (compatShadowEdges & FLAG_COMPAT_SHADOW_BOTTOM) != FLAG_COMPAT_SHADOW_BOTTOM;
        this.hideCompatShadowLeft = (compatShadowEdges & FLAG_COMPAT_SHADOW_LEFT) != FLAG_COMPAT_SHADOW_LEFT;

        updateShadowPadding();
    }

    /**
     * Updates shadow padding by re-applying the current content padding.
     */
    private void updateShadowPadding() {
        // Setting the content padding again makes CardView recompute its padding, and
        // setContentPadding below applies the new flags to it.
        setContentPadding(
                contentPadding.left,
                contentPadding.top,
                contentPadding.right,
                contentPadding.bottom
        );
    }

    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        contentPadding.set(left, top, right, bottom);
        super.setContentPadding(left, top, right, bottom);
        // CardView adds its shadow padding to the content padding internally, so a hidden edge
        // gets its content padding lowered by that shadow padding, and the content reaches that
        // edge.
        super.setContentPadding(
                hideCompatShadowLeft ? 2 * left - getPaddingLeft() : left,
                hideCompatShadowTop ? 2 * top - getPaddingTop() : top,
                hideCompatShadowRight ? 2 * right - getPaddingRight() : right,
                hideCompatShadowBottom ? 2 * bottom - getPaddingBottom() : bottom
        );
    }
}
