/*
 * Seek bar that keeps scrolling parents from taking over its drag and can animate its progress to
 * a target value after a delay.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.calrovan.android.support.v7.internal.widget.TintSeekBar;

public class ParentTouchDisablingSeekBar extends TintSeekBar {
	private ValueAnimator progressAnimator;

	public ParentTouchDisablingSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ParentTouchDisablingSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ParentTouchDisablingSeekBar(Context context) {
		super(context);
		init();
	}



	private void init() {
		this.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press the parent is told not to intercept touches until release; the event
				// then goes to the bar's own handling and is always consumed.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				v.onTouchEvent(event);
				return true;
			}

		});

		// One animator is reused; animateProgress resets its values on each call, and every frame
		// sets the progress.
		progressAnimator = ValueAnimator.ofInt(0, 0);
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setProgress((Integer) animation.getAnimatedValue());
			}
		});
	}

	public void cancelProgressAnimation() {
		progressAnimator.cancel();
	}

	public void animateProgress(int toProgress, long startDelay) {
		// Cancels any running animation first, then animates from the current progress, so
		// repeated calls start from wherever the bar is.
		cancelProgressAnimation();
		progressAnimator.setStartDelay(startDelay);
		progressAnimator.setIntValues(this.getProgress(), toProgress);
		progressAnimator.start();
	}
}
