package de.calrovan.android.classifieds.ui.recyclerview;

import android.content.Context;

/**
 * Draws the theme's list divider between the items of a linear list, as the support library's
 * divider decoration does.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

	/**
	 * @param orientation {@link android.support.v7.widget.LinearLayoutManager#VERTICAL} or
	 *                    {@link android.support.v7.widget.LinearLayoutManager#HORIZONTAL}
	 */
	public DividerItemDecoration(final Context context, final int orientation) {
		super(context, orientation);
	}
}
