package de.calrovan.android.classifieds.ui.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.utils.compat.CardflipHelper;

/**
 * Helper class to fade items in when loaded or just fade in, if already cached.
 * The view itself will be set to not visible, and only gets visible if image
 * has been set by this helper or the timeout has elapsed.
 */
public class AnimationHelper implements MarktImageView.OnLoadListener {

	/**
	 * Timeout until list item gets faded in.
	 */
	private static final long ANIMATE_ON_LOAD_TIMEOUT = 600;

	private final View view;
	private final MarktImageView imageView;

	/** View should be animated when thumbnail drawable is applied. */
	private boolean animateOnLoad;

	private final Runnable fadeInRunner = new Runnable() {
		@Override
		public void run() {
			fadeIn();
		}
	};
	private boolean legacyFadedIn = false;

	public AnimationHelper(View view, MarktImageView imageView) {
		this.view = view;
		this.imageView = imageView;
	}

	/**
	 * Prepare views for animation by initializing and setting view to
	 * invisible.
	 *
	 * @param animate
	 *            <code>true</code>, if view should be hidden and animated in,
	 *            otherwise the view's visibility is left unchanged.
	 */
	public void prepareAnimation(boolean animate) {
		this.animateOnLoad = animate;

		if (animate) {
			// Once hidden, the view reappears on whichever comes first: the image load or the 600
			// ms timeout.
			view.setVisibility(View.GONE);
			startTimeout();
		}
	}

	public void setImage(IMarktImage.IMarktImageFormat image) {
		if (image != null) {
			imageView.setImage(image, this);
		} else {
			imageView.setImage(null);
			// With no image to wait for, the view is shown at once.
			fadeIn();
		}
	}

	@Override
	public void onLoad(MarktImageView imageView, Bitmap bitmap, boolean isImmediate) {
		// Cancels the pending timeout so the runnable doesn't fire later for this view.
		view.removeCallbacks(fadeInRunner);

		fadeIn();
	}

	private void startTimeout() {
		view.postDelayed(fadeInRunner, ANIMATE_ON_LOAD_TIMEOUT);
	}

	/**
	 * Fades in the view and makes it visible.
	 */
	private void fadeIn() {
		// Views that are already visible are not animated again.
		if (view.getVisibility() != View.VISIBLE) {
			if (!animateOnLoad) {
				view.setVisibility(View.VISIBLE);
			} else {
				if (CardflipHelper.isCardflipSupported()) {
					CardflipHelper.animate(view);
				} else {
					animatePreHoneycomb();
				}

				view.setVisibility(View.VISIBLE);
			}
		}
	}

	private void animatePreHoneycomb() {
		// The legacy animation runs at most once per helper; later fade-ins only set visibility.
		if (!legacyFadedIn) {
			legacyFadedIn = true;

			// Scales from 0 to 1 around the view's centre while fading alpha 0 to 1, both over 500
			// ms.
			Animation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
					view.getWidth() / 2, view.getHeight() / 2);
			scaleAnimation.setDuration(500);
			scaleAnimation.setInterpolator(new AccelerateInterpolator());

			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(500);
			fade.setInterpolator(new AccelerateInterpolator());

			AnimationSet set = new AnimationSet(false);
			set.addAnimation(fade);
			set.addAnimation(scaleAnimation);

			view.startAnimation(set);
		}
	}

}
