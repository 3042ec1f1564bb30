package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager whose swiping between pages can be switched off; pages can still be changed in code.
 */
public class SuspendableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public SuspendableViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(final boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
