/*
 * An auto-complete text field with a clear icon at its right end. The icon is the existing right
 * compound drawable or a fallback resource. It is shown only while the field is clearable and
 * holds text, and it is re-evaluated on every text change. A touch in the icon's horizontal band
 * is treated as a clear tap. The text-change listener is notified after the icon update, and the
 * clear listener after the text has been emptied.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.internal.widget.MarktTintContextWrapper;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.calrovan.android.classifieds.R;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public interface OnTextChangeListener {

        public void onTextChange(View view, CharSequence text);
    }

    private boolean mClearable = true;
    private Drawable mClearDrawable;
    private ClearableEditText.OnClearTextListener mOnClearTextListener;
    private OnTextChangeListener textChangeListener;

    public ClearableAutoCompleteTextView(Context context) {
        // Each constructor wraps the context before calling super, so getContext in init returns
        // the wrapped context.
        super(MarktTintContextWrapper.wrap(context));
        init(null);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(MarktTintContextWrapper.wrap(context), attrs);
        init(attrs);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(MarktTintContextWrapper.wrap(context), attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        context.getTheme();

        // Index 2 of the left, top, right, bottom array is the drawable set on the right.
        mClearDrawable = getCompoundDrawables()[2];
        if(mClearDrawable == null) {
            mClearDrawable = context.getResources().getDrawable(R.drawable.icon_cross_color_tinted);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so the bounds are set
        // once here from its intrinsic size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setClearable(true);
        updateDrawables();
    }

    public boolean isClearable() {
        return mClearable;
    }

    public void setClearable(boolean clearable) {
        mClearable = clearable;
        updateDrawables();
    }

    private void updateDrawables() {
        boolean hasText = getText().length() != 0;
        boolean showClearDrawable = mClearable && hasText;
        // The left, top and bottom slots are always set to null, so only the clear icon can
        // remain.
        setCompoundDrawables(null, null, showClearDrawable ? mClearDrawable : null, null);
    }

    /**
     * Adds a listener to text changes. The listener is notified after compound drawables have been updated.
     *
     * @param textChangeListener the listener
     */
    public final void setTextChangeListener(final OnTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    public void setOnClearTextListener(ClearableEditText.OnClearTextListener onClearTextListener) {
        this.mOnClearTextListener = onClearTextListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // The clear icon is refreshed on every text change once init has run.
        if (mClearDrawable != null) {
            updateDrawables();
        }
        // Called on every change, after the icon has been updated.
        if (textChangeListener != null) {
            textChangeListener.onTextChange(this, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchConsumed = false;
        // The hit zone is any x beyond width minus right padding minus icon width, at any height.
        // For width 400, padding 16 and icon 48, that is x > 336. The zone is active whenever
        // clearable is set, even while the field is empty and the icon is hidden.
        if (mClearable && event.getX() > (getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Emptying the text runs onTextChanged, which hides the icon before the clear
                // listener is called.
                setText("");

                if (mOnClearTextListener != null) {
                    mOnClearTextListener.onClearText(this);
                }
            }
            // Every event in the zone is consumed, down and move included, so the superclass never
            // receives them. Only the up event clears.
            touchConsumed = true;
        } else {
            touchConsumed = super.onTouchEvent(event);
        }


        return touchConsumed;
    }

    /**
     * Filters the suggestions with the current text.
     */
    public void performFiltering() {
        // Exposes the protected filtering hook, using the current text and key code 0.
        performFiltering(getText().toString(), 0);
    }
}
