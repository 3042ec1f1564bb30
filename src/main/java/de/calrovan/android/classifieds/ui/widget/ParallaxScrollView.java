package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import de.calrovan.android.classifieds.R;

/**
 * ScrollView that offsets one child's content for a parallax effect and can keep another child's
 * content in place on screen.
 */
public class ParallaxScrollView extends ScrollView {

	private static final float DEFAULT_SCROLL_FACTOR = 0.75f;

	/**
	 * The ID of the view which should get scrolled with the {@link #mScrollFactor}.
	 */
	private final int mParallaxViewId;
	/**
	 * The {@link View} which should get scrolled in the opposite direction.
	 */
	private View mParallaxView;

	/**
	 * The ID of the view which should be scrolled with the ScrollView as if it was in a normal layout.
	 */
	private final int mFixedChildId;

	/**
	 * The {@link View} which should be scrolled normally with the {@link ScrollView}.
	 */
	private View mFixedChild;

	/**
	 * Defines the factor for scrolling the parallax view.
	 * If 1 is set the parallax view scrolls with factor 1 in the opposite direction.
	 * If 0 is set the parallax view scrolls with factor 1 in the same direction like the {@link ScrollView}.
	 * If 0.5 the parallax view scrolls with factor 0.5 in the opposite direction.
	 */
	private float mScrollFactor = DEFAULT_SCROLL_FACTOR;

	private OnScrollListener mOnScrollListener;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public ParallaxScrollView(Context context) {
		this(context, null);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Zero means no view; onFinishInflate looks up only ids greater than 0.
		int parallaxViewId = 0;
		int fixedChildId = 0;

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScrollView, defStyle, 0);
			// styleable indices: 0 = parallax view, 1 = scroll factor, 2 = fixed child
			parallaxViewId = a.getResourceId(0, 0);
			fixedChildId = a.getResourceId(2, 0);
			// Defaults to 0.75 when the attribute is absent.
			mScrollFactor = a.getFloat(1, DEFAULT_SCROLL_FACTOR);
			a.recycle();
		}

		mParallaxViewId = parallaxViewId;
		mFixedChildId = fixedChildId;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are looked up here because they do not exist yet in the constructor.
		if (mParallaxViewId > 0) {
			mParallaxView = findViewById(mParallaxViewId);
		}
		if (mFixedChildId > 0) {
			mFixedChild = findViewById(mFixedChildId);
		}
	}

	/**
	 * Replaces any view found through the layout attribute.
	 */
	public void setParallaxView(View parallaxView) {
		mParallaxView = parallaxView;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (mParallaxView != null) {
			// only scroll as long as the view is visible
			if (t < mParallaxView.getHeight()) {
				// At t = 100 and factor 0.75 the content is shifted down 75 while the view scrolls
				// up 100, so it moves up only 25 on screen; once t reaches the view's height the
				// last offset is kept.
				mParallaxView.scrollTo(0, (int) -(t * mScrollFactor));
			}
		}

		if (mFixedChild != null) {
			// Shifting the content down by exactly the scroll amount keeps it at the same place on
			// screen.
			mFixedChild.scrollTo(0, -t);
		}

		if (mOnScrollListener != null) {
			// Listeners are called after both child offsets are applied.
			mOnScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	public static interface OnScrollListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
