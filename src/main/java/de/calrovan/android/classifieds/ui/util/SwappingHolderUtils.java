/*
 * Styles a SwappingHolder for both normal and selection mode. It sets a background drawable for
 * each mode and, on Lollipop and later, one shared state-list animator for both; on older versions
 * it clears the animators. It is called once per holder.
 */
package de.calrovan.android.classifieds.ui.util;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.os.Build;

import com.bignerdranch.android.multiselector.SwappingHolder;

import de.calrovan.android.classifieds.R;

/**
 * Helper class for setting the backgrounds and {@link StateListAnimator} of {@link SwappingHolder}s.
 */
public class SwappingHolderUtils {

    public static void setBackgrounds(SwappingHolder swappingHolder) {
        //noinspection deprecation
        swappingHolder.setDefaultModeBackgroundDrawable(swappingHolder.itemView
                .getResources().getDrawable(R.color.app_background));
        //noinspection deprecation
        swappingHolder.setSelectionModeBackgroundDrawable(swappingHolder.itemView
                .getResources().getDrawable(R.drawable.bck_mailbox_threads_item_selection_mode));

        // loadStateListAnimator and StateListAnimator need API 21, so the same inflated animator
        // instance serves both modes only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = AnimatorInflater.loadStateListAnimator(
                    swappingHolder.itemView.getContext(), R.anim.raise);
            swappingHolder.setDefaultModeStateListAnimator(animator);
            swappingHolder.setSelectionModeStateListAnimator(animator);
        } else {
            // Below API 21 both modes get null, so no animator is applied.
            swappingHolder.setDefaultModeStateListAnimator(null);
            swappingHolder.setSelectionModeStateListAnimator(null);
        }
    }

}
