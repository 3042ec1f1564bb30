package de.calrovan.android.classifieds.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer: pages shrink to at least 85% and fade to at least half opacity while they are
 * swiped away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(final View page, final float position) {
		if (position <= -1 || position >= 1) {
			// off screen
			page.setAlpha(0f);
			return;
		}
		final float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
		final float verticalMargin = page.getHeight() * (1f - scale) / 2f;
		final float horizontalMargin = page.getWidth() * (1f - scale) / 2f;
		// keep the shrunken pages next to each other
		if (position < 0) {
			page.setTranslationX(horizontalMargin - verticalMargin / 2f);
		} else {
			page.setTranslationX(-horizontalMargin + verticalMargin / 2f);
		}
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
	}
}
