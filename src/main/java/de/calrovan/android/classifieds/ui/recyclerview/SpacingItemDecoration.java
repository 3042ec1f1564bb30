package de.calrovan.android.classifieds.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given spacing between neighbouring items of a list or grid: half of it on every side
 * of each item.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	public SpacingItemDecoration(final int spacingPx) {
		this.halfSpacing = spacingPx / 2;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
