/*
 * Offers a choice among SearchResultDetailLevel values through a SeekBar with a range of 0 to 100,
 * with each level at an even step along it, plus three icons that jump to fixed levels. Both ways
 * of choosing go through setDetailLevelInternal. That method records the level, animates the
 * slider thumb to the level's position, and tells the listener, but only when the level actually
 * changes. When a drag ends, the thumb snaps to the nearest level.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.persistence.SearchResultDetailLevel;

public class DetailLevelSelector extends LinearLayout {

    public interface OnDetailLevelChangeListener {

        public void onDetailLevelChanged(SearchResultDetailLevel newDetailLevel);
    }

    private static final int SLIDER_DISCRETE_VALUES_COUNT = SearchResultDetailLevel.values().length;
    private static final int SLIDER_MAX_PROGRESS = 100;
    /**
     * This is the distance between neighbouring levels on the slider. It uses integer division, so
     * with four levels it is 100 / 3 = 33.
     */
    private static final int SLIDER_DISCRETE_GAP = SLIDER_MAX_PROGRESS / (SLIDER_DISCRETE_VALUES_COUNT - 1);

    private OnDetailLevelChangeListener onDetailLevelChangeListener;

    private ParentTouchDisablingSeekBar slider;

    private SearchResultDetailLevel currentDetailLevel;

    /**
     * Rounds a slider position to the nearest level. The method subtracts one gap at a time until
     * the remainder falls below minus half a gap. For example, with a gap of 50, a progress of 30
     * goes to -20 and then to -70, which gives ordinal 1. A progress of 20 stops at -30, which
     * gives ordinal 0. The progress is clamped to the range 0 to 100 first. The ordinal found is
     * handed to fromOrdinalOrDefault.
     */
    private static SearchResultDetailLevel getDetailLevelFromSliderProgress(int progress) {
        int curProgress = Math.min(Math.max(progress, 0), SLIDER_MAX_PROGRESS);
        int detailLevelOrdinal = -1;
        do {
            curProgress -= SLIDER_DISCRETE_GAP;
            detailLevelOrdinal++;
        } while (curProgress >= -SLIDER_DISCRETE_GAP / 2);
        SearchResultDetailLevel result = SearchResultDetailLevel.fromOrdinalOrDefault(detailLevelOrdinal);
        return result;
    }

    /**
     * Gives the slider position of a level, which is its ordinal times the gap. For example,
     * ordinal 2 with a gap of 50 gives 100.
     */
    private static int getSliderProgressFromDetailLevel(SearchResultDetailLevel detailLevel) {
        int progress = 0;
        int detailLevelOrdinal = detailLevel.ordinal();
        while (detailLevelOrdinal > 0) {
            detailLevelOrdinal--;
            progress += SLIDER_DISCRETE_GAP;
        }

        return progress;
    }

    public DetailLevelSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DetailLevelSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailLevelSelector(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        View me = LayoutInflater.from(getContext()).inflate(R.layout.detail_level_selector, this, true);

        slider = (ParentTouchDisablingSeekBar) me.findViewById(R.id.detailLevelSelector_slider);
        slider.setMax(SLIDER_MAX_PROGRESS);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final SearchResultDetailLevel detailLevel = getDetailLevelFromSliderProgress(seekBar.getProgress());
                // The 250 ms delay makes the thumb snap to the chosen level shortly after the
                // finger lifts.
                final boolean detailLevelChanged = setDetailLevelInternal(detailLevel, 250);
                if (!detailLevelChanged) {
                    // If detail level has not changed then animate the thumb of
                    // the slider back to its resting position
                    slider.animateProgress(getSliderProgressFromDetailLevel(currentDetailLevel), 250);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops any running snap animation so it does not move the thumb away from the
                // user's finger.
                slider.cancelProgressAnimation();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // This runs during construction, before any listener can be registered, so the default
        // level is never reported to a listener.
        setDetailLevel(SearchResultDetailLevel.DEFAULT);

        // Add onclick listeners on the icons to set the slider progress
        View.OnClickListener onIconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.detailLevelSelector_iconSmall:
                    setDetailLevel(SearchResultDetailLevel.ONLY_IMAGE);
                    break;
                case R.id.detailLevelSelector_iconMedium:
                    setDetailLevel(SearchResultDetailLevel.MEDIUM);
                    break;
                case R.id.detailLevelSelector_iconLarge:
                    setDetailLevel(SearchResultDetailLevel.HIGH);
                    break;
                }
            }
        };
        me.findViewById(R.id.detailLevelSelector_iconSmall).setOnClickListener(onIconClickListener);
        me.findViewById(R.id.detailLevelSelector_iconMedium).setOnClickListener(onIconClickListener);
        me.findViewById(R.id.detailLevelSelector_iconLarge).setOnClickListener(onIconClickListener);
    }

    /**
     * Sets the level without an animation delay. It returns false and does nothing when the level
     * is already the current one.
     */
    public boolean setDetailLevel(SearchResultDetailLevel newDetailLevel) {
        return setDetailLevelInternal(newDetailLevel, 0);
    }

    private boolean setDetailLevelInternal(SearchResultDetailLevel newDetailLevel, long animationStartDelay) {
        // Skipping an unchanged level avoids a repeated callback. This matters to
        // onStopTrackingTouch, which uses the false result to move the thumb back to where it was.
        if (newDetailLevel == currentDetailLevel) {
            // Don't change if current detail level is the same
            return false;
        }
        currentDetailLevel = newDetailLevel;

        final int newSliderProgress = getSliderProgressFromDetailLevel(newDetailLevel);
        slider.animateProgress(newSliderProgress, animationStartDelay);

        if (onDetailLevelChangeListener != null) {
            onDetailLevelChangeListener.onDetailLevelChanged(newDetailLevel);
        }
        return true;
    }

    public void setOnDetailLevelChangeListener(OnDetailLevelChangeListener onDetailLevelChangeListener) {
        this.onDetailLevelChangeListener = onDetailLevelChangeListener;
    }
}
