/*
 * A text handle for the expandable panel that swaps its left compound drawable as the panel begins
 * to change state. The panel registers it as a listener when it is the handle or content child,
 * and calls onBeforeCollapse or onBeforeExpand before each transition. The two drawable resource
 * ids come from styled attributes or the setters.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;

/**
 * Handle view for ExpandablePanel. Changes drawable-left to show if panel can be expanded or
 * collapsed.
 */
public class ExpandablePanelHandle extends TextView implements ExpandablePanel.OnExpandListener {
	private int mDrawableCollapse;
	private int mDrawableExpand;

	public ExpandablePanelHandle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public ExpandablePanelHandle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ExpandablePanelHandle(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanelHandle, 0, 0);
			// Index 0 gives the expand icon and index 1 the collapse icon; an absent attribute
			// leaves 0, which later clears the left drawable.
			mDrawableExpand = a.getResourceId(0, 0);
			mDrawableCollapse = a.getResourceId(1, 0);
			a.recycle();
		}
	}

	/**
	 * The new id is only shown at the next expand or collapse event; the current drawable is not
	 * refreshed.
	 */
	public void setDrawableCollapse(int drawableCollapse) {
		mDrawableCollapse = drawableCollapse;
	}

	public void setDrawableExpand(int drawableExpand) {
		mDrawableExpand = drawableExpand;
	}

	@Override
	public void onBeforeCollapse(View handle, View content) {
		// Before collapsing, the handle shows the expand icon, because the collapsed panel can
		// next be expanded; onBeforeExpand does the reverse.
		setDrawableLeft(mDrawableExpand);
	}

	@Override
	public void onBeforeExpand(View handle, View content) {
		setDrawableLeft(mDrawableCollapse);
	}

	private void setDrawableLeft(int resource) {
		// Top, right and bottom drawables are read first so that only the left slot is replaced.
		Drawable[] cd = getCompoundDrawables();
		Drawable dw = resource > 0 ? getResources().getDrawable(resource) : null;
		if (dw != null) {
			// setCompoundDrawables uses each drawable's bounds as given, so they are set to the
			// intrinsic size here; without this the icon would have empty bounds.
			dw.setBounds(0, 0, dw.getIntrinsicWidth(), dw.getIntrinsicHeight());
		}
		setCompoundDrawables(dw, cd[1], cd[2], cd[3]);
	}

	@Override
	public void onAfterExpand(View handle, View content) {
		// Do nothing
	}

	@Override
	public void onAfterCollapse(View handle, View content) {
		// Do nothing
	}

}
