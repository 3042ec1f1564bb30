/*
 * Makes long-press stepping speed up by listening to the picker's own value and scroll events. A
 * value change within 400 ms of the previous one extends a run, and each change in a run shortens
 * the long-press update interval. Once the interval reaches its minimum, the value snaps to a
 * power-of-ten multiple. A gap longer than 400 ms, or any change of scroll state, ends the run.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Speed up NumberPicker for Api >= 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FastNumberPickerForApi11 extends NumberPicker implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {

    private final static int INITIAL_NUMBERPICKER_SPEED = 300;
    private final static int MINIMUM_NUMBERPICKER_SPEED = 100;

    private long numberPickerLastChange = System.currentTimeMillis();
    private long numberPickerRecentChangesCount = 0;

    public FastNumberPickerForApi11(Context context) {
        super(context);
        init();
    }

    public FastNumberPickerForApi11(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastNumberPickerForApi11(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnLongPressUpdateInterval(INITIAL_NUMBERPICKER_SPEED);
        setOnValueChangedListener(this);
        setOnScrollListener(this);
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        long currentChange = System.currentTimeMillis();
        // A gap of more than 400 ms starts a new run at the initial 300 ms interval.
        if (currentChange - numberPickerLastChange > 400) {
            numberPickerRecentChangesCount = 0;
            numberPickerLastChange = currentChange;
            setOnLongPressUpdateInterval(INITIAL_NUMBERPICKER_SPEED);
        } else {
            numberPickerRecentChangesCount++;
            numberPickerLastChange = currentChange;
            int newSpeed = calculateSpeed();
            setOnLongPressUpdateInterval(newSpeed);
            setValue(calculateNewVal(oldVal, newVal, newSpeed));
        }
    }

    private final int calculateNewVal(final int oldVal, final int newVal, final int speed) {
        int tens = newVal;
        if (speed <= MINIMUM_NUMBERPICKER_SPEED) {
            // The factor is the power of ten at newVal's leading digit: 57 gives log10 1.75,
            // truncated to 1, so factor 10. For 0 or negative values the max keeps the factor at
            // 1.
            final int factor = Math.max(1, (int) Math.pow(10, (int) Math.log10(newVal)));
            // Increasing from 56 to 57 gives 67, which rounds down to 60. Otherwise newVal itself
            // is rounded down, so 57 becomes 50.
            if (oldVal < newVal) {
                tens = newVal + factor;
            } else if (newVal > oldVal) {
                tens = newVal - factor;
            }
            tens = (tens / factor) * factor;
        }
        return tens;
    }

    private final int calculateSpeed() {
        // The interval is 300 minus 30 per counted change, clamped to 100–300. Count 7 gives 90,
        // clamped to 100, so the seventh quick change reaches the minimum.
        return Math.min(INITIAL_NUMBERPICKER_SPEED, Math.max(MINIMUM_NUMBERPICKER_SPEED, (INITIAL_NUMBERPICKER_SPEED - (int) (numberPickerRecentChangesCount * 30L))));
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        // Only the count is reset here; the last-change time is kept for the 400 ms check.
        numberPickerRecentChangesCount = 0;
    }

}
