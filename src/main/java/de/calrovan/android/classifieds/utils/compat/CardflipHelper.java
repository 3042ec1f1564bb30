package de.calrovan.android.classifieds.utils.compat;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import de.calrovan.android.classifieds.R;

public class CardflipHelper {
    private static AnimatorImpl IMPL;

    interface AnimatorImpl {

        void animate(View view);

    }

    static {
        // Below API 11 IMPL stays null. Callers check isCardflipSupported(), and animate() then
        // does nothing.
        if (Build.VERSION.SDK_INT >= 11) {
            IMPL = new ObjectAnimatorImpl();
        } else {
            IMPL = null;
        }
    }

    private CardflipHelper() {
    }

    /**
     * Checks whether the "card flip" effect is supported by the os,
     * on devices with api level less than 11 it is not supported.
     *
     * @return true if the cardflip is supported and false otherwise
     * @see CardflipHelper#animate(android.view.View)
     */
    public static boolean isCardflipSupported() {
        return IMPL != null;
    }

    /**
     * Animates the card appearance effect for the given view by showing
     * this view as originating from the bottom appearing in front of the
     * screen.
     * <p/>
     * Should be called before this view added to a parent container.
     * <p/>
     * The method provides no effect when called on sdks lower than 11.
     * Therefore {@link de.calrovan.android.classifieds.utils.compat.CardflipHelper#isCardflipSupported()}
     * method should be queried before calling this.
     *
     * @param view view to animate
     */
    public static void animate(View view) {
        // A null check, so calls on old platforms are silently ignored.
        if (IMPL != null) {
            IMPL.animate(view);
        }
    }

    /**
     * Inflates the card flip {@link android.animation.Animator} resource once
     * and plays a clone of it on each animated view.
     */
    @TargetApi(11)
    private static final class ObjectAnimatorImpl implements AnimatorImpl {
        private Animator animator;

        @Override
        public void animate(View view) {
            // The animator needs a Context, so it is inflated on first use from the view's context
            // and then kept for all later calls.
            if (animator == null) {
                initialize(view.getContext());
            }
            // Each view gets its own clone. Retargeting the shared template would move an
            // animation that may still be running on another view.
            Animator animator = this.animator.clone();
            animator.setTarget(view);
            animator.start();
        }

        private void initialize(Context context) {
            animator = AnimatorInflater.loadAnimator(context, R.animator.anim_cardflip_bottom_in);
        }
    }

    /**
     * Uses the {@link android.view.ViewPropertyAnimator} for animating the
     * view. This animation might be cancelable if the view is removed from a parent
     * container by switching between visibility states.
     * Users of the class should pay attention to this by animate a view
     * before adding it to a parent.
     */
    @TargetApi(12)
    private static class ViewPropertyAnimatorImpl implements AnimatorImpl {
        private int startTranslationY;
        private int startRotationX;
        private Interpolator interpolator;
        private long duration;

        @Override
        public void animate(View view) {
            if (interpolator == null) {
                initialize(view.getContext());
            }
            view.setTranslationY(startTranslationY);
            view.setRotationX(startRotationX);
            view.animate()
                    .rotationX(0f)
                    .translationY(0f)
                    .setInterpolator(interpolator)
                    .setDuration(duration);
        }

        private void initialize(Context context) {
            Resources res = context.getResources();
            interpolator = AnimationUtils.loadInterpolator(context, R.interpolator.anim_cardflip_interpolator);
            duration = res.getInteger(R.integer.cardflip_animation_duration);
            startTranslationY = res.getDimensionPixelOffset(R.dimen.cardflip_animation_startTranslationY);
            startRotationX = res.getInteger(R.integer.cardflip_animation_startRotationX);

        }
    }

    /**
     * Uses the {@link android.view.ViewPropertyAnimator#withLayer()} for animating the
     * view. This animation might be cancelable if the view is removed from a parent
     * container by switching between visibility states.
     * Users of the class should pay attention to this by animate a view
     * before adding it to a parent.
     */
    @TargetApi(16)
    private static final class ViewPropertyAnimator16Impl implements AnimatorImpl {
        private int startTranslationY;
        private int startRotationX;
        private Interpolator interpolator;
        private long duration;

        @Override
        public void animate(View view) {
            if (interpolator == null) {
                initialize(view.getContext());
            }
            ViewPropertyAnimator animator = view.animate();
            animator.cancel();
            view.setTranslationY(startTranslationY);
            view.setRotationX(startRotationX);
            animator.rotationX(0f)
                    .translationY(0f)
                    .setInterpolator(interpolator)
                    .setDuration(duration)
                    .withLayer()
                    .start();
        }

        private void initialize(Context context) {
            Resources res = context.getResources();
            interpolator = AnimationUtils.loadInterpolator(context, R.interpolator.anim_cardflip_interpolator);
            duration = res.getInteger(R.integer.cardflip_animation_duration);
            startTranslationY = res.getDimensionPixelOffset(R.dimen.cardflip_animation_startTranslationY);
            startRotationX = res.getInteger(R.integer.cardflip_animation_startRotationX);

        }
    }
}
