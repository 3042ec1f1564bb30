package de.calrovan.android.classifieds.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer: the page moving to the left slides away as usual, while the page coming from
 * the right rises from below, fading in and growing from 75% to full size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(final View page, final float position) {
		if (position <= -1 || position >= 1) {
			// off screen
			page.setAlpha(0f);
		} else if (position <= 0) {
			// the current page, or the one moving out to the left
			page.setAlpha(1f);
			page.setTranslationX(0f);
			page.setScaleX(1f);
			page.setScaleY(1f);
		} else {
			// the page coming in from the right: counter the default slide so it stays in place
			page.setAlpha(1f - position);
			page.setTranslationX(page.getWidth() * -position);
			final float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
