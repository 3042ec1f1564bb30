/*
 * An EditText that shows a clear icon at its right edge while it holds text, and can show a label
 * prefix as a compound drawable while it has text and no focus. Changes to text, focus, size, the
 * clearable flag and the prefix all end in updateDrawables, which rebuilds the left, top and right
 * drawables from current state. Touches in the icon zone are consumed and, on release, empty the
 * text and call the clear listener. Only the clearable flag is added to saved state.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.internal.widget.MarktTintContextWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.TextDrawable;
import de.calrovan.android.classifieds.utils.Assert;

public class ClearableEditText extends AppCompatEditText {

	private Drawable mClearDrawable;
	private OnClearTextListener mOnClearTextListener;
	private int mPrefixDrawableIntrinsicWidth;
	private int mPrefixDrawableIntrinsicHeight;
	private int mPrefixDrawableLastWidth;
	private TextDrawable mPrefixDrawable;

	private boolean mClearable = true;

	/**
	 * Set a listener to be called if the text is cleared.
	 */
	public void setOnClearTextListener(OnClearTextListener onClearTextListener) {
		this.mOnClearTextListener = onClearTextListener;
	}

	/**
	 * @see EditText#EditText(android.content.Context)
	 */
	public ClearableEditText(Context context) {
		super(MarktTintContextWrapper.wrap(context));
		init(null);
	}

	/**
	 * @see EditText#EditText(android.content.Context, android.util.AttributeSet)
	 */
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(MarktTintContextWrapper.wrap(context), attrs);
		init(attrs);
	}

	/**
	 * @see EditText#EditText(android.content.Context, android.util.AttributeSet, int)
	 */
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(MarktTintContextWrapper.wrap(context), attrs, defStyle);
		init(attrs);
	}

	/**
	 * Handles initialization of the custom clear drawable.
	 *
	 * @param attrs The attribute set in the XML layout
	 */
	private void init(AttributeSet attrs) {
		final Context context = getContext();
		final Resources.Theme theme = context.getTheme();
		final Drawable[] compoundDrawables = getCompoundDrawables();

		// A right compound drawable set in XML is reused as the clear icon; otherwise the tinted
		// cross resource is loaded. Bounds are set here because setCompoundDrawables draws with
		// whatever bounds a drawable already has.
		mClearDrawable = compoundDrawables[2]; // Right
		if (mClearDrawable == null) {
			mClearDrawable = context.getResources().getDrawable(R.drawable.icon_cross_color_tinted);
		}
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());

		boolean clearable = true;
		CharSequence prefix = null;
		boolean showHintAsPrefix = false;
		if (attrs != null) {
			TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);
			// indices 0..2: clearable, prefix, showHintAsPrefix
			clearable = a.getBoolean(0, clearable);
			prefix = a.getText(1);
			showHintAsPrefix = a.getBoolean(2, false);
			// A prefix and showHintAsPrefix cannot both be given; inflating such a layout throws.
			if (prefix != null && showHintAsPrefix) {
				throw new IllegalArgumentException("Cannot specify both prefix and showHintAsPrefix");
			}
			a.recycle();
		}
		setClearable(clearable);
		if (prefix != null) {
			setPrefix(prefix);
		} else if (showHintAsPrefix) {
			setShowHintAsPrefix();
		}

		updateDrawables();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateDrawables();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean result;

		// touches on the right edge, where the clear drawable sits, clear the text
		boolean touchClearDrawable = mClearable && event.getX() > getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth();
		// For example, with a width of 400, right padding 16 and a 48 px icon, any x above 336
		// lands here. The whole zone is consumed, but only ACTION_UP clears, so a press released
		// outside the zone clears nothing.
		if (touchClearDrawable) {
			result = true;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// setText passes through onTextChanged, which hides the icon before the listener
				// runs.
				setText("");
				if (mOnClearTextListener != null) {
					mOnClearTextListener.onClearText(this);
				}
			}
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Only the prefix depends on focus and size; the clear icon does not, so without a prefix
		// nothing needs redoing.
		if (mPrefixDrawable != null) {
			updateDrawables();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mPrefixDrawable != null) {
			updateDrawables();
		}
	}

	private void updateDrawables() {
		final Drawable right;
		Drawable top;

		final boolean hasText = getText().length() != 0;

		final boolean showClearDrawable = mClearable && hasText;
		right = showClearDrawable ? mClearDrawable : null;

		top = null;
		// The prefix shows only over entered text while the field is unfocused; while editing or
		// when empty it is hidden.
		final boolean showPrefixDrawable = hasText && mPrefixDrawable != null && !isFocused();
		Drawable left = null;
		if (showPrefixDrawable) {
			// Multi-line text puts the prefix above as a top drawable, spanning the width minus
			// twice the left padding. Single-line text puts it on the left at its own width,
			// shifted to line up baselines: top padding 8, prefix height 40 and baseline 44 give a
			// top of 4. Before layout the baseline is negative and the shift is 0.
			final boolean prefixAsTop = getLineCount() > 1;
			final int width;
			final int startAbove;
			if (prefixAsTop) {
				width = getWidth() - getPaddingLeft() * 2;
				startAbove = 0;
				top = mPrefixDrawable;
			} else {
				width = mPrefixDrawableIntrinsicWidth;
				startAbove = getBaseline() < 0 ? 0 : getPaddingTop() + mPrefixDrawableIntrinsicHeight - getBaseline();
				left = mPrefixDrawable;
			}

			// prevent unnecessarily setting the bounds
			if (width != mPrefixDrawableLastWidth || mPrefixDrawable.getBounds().top != startAbove) {
				// The last width starts at -1 after setPrefix, so the first pass with a new prefix
				// always sets bounds.
				mPrefixDrawableLastWidth = width;
				mPrefixDrawable.setBounds(0, startAbove, width, mPrefixDrawableIntrinsicHeight);
			}
		}

		// The bottom slot is always null, so a bottom drawable from XML is replaced here.
		setCompoundDrawables(left, top, right, null);
	}

	/**
	 * Set this field to <code>false</code> to prevent a clear drawable from appearing even if there is text entered.
	 */
	public void setClearable(boolean clearable) {
		this.mClearable = clearable;
		updateDrawables();
	}

	/**
	 * @return <code>true</code> if a clear drawable will be shown if there is text entered.
	 */
	public boolean isClearable() {
		return mClearable;
	}

	/**
	 * Copies the hint at call time; later hint changes do not update the prefix.
	 */
	public void setShowHintAsPrefix() {
		setPrefix(getHint());
	}

	public void setPrefix(CharSequence prefix) {
		// A null or empty prefix removes it. Text size, typeface and hint colors are copied from
		// the field now, so later changes to them show only after setPrefix runs again.
		if (Assert.isEmpty(prefix)) {
			mPrefixDrawable = null;
		} else {
			mPrefixDrawable = new TextDrawable(getContext());
			mPrefixDrawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
			mPrefixDrawable.setTypeface(getTypeface());
			mPrefixDrawable.setTextColor(getHintTextColors());

			// For example, a prefix "Price" is drawn as "Price: ".
			mPrefixDrawable.setText(prefix + ": ");
			mPrefixDrawableIntrinsicWidth = mPrefixDrawable.getIntrinsicWidth();
			mPrefixDrawableIntrinsicHeight = mPrefixDrawable.getIntrinsicHeight();
			mPrefixDrawableLastWidth = -1;
		}

		updateDrawables();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);
		ss.isClearable = this.mClearable;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Expects the SavedState built by onSaveInstanceState; the prefix is not part of it.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		setClearable(savedState.isClearable);
	}

	public interface OnClearTextListener {

		/**
		 * Called when the text has been cleared.
		 */
		void onClearText(View v);
	}

	static class SavedState extends BaseSavedState {
		boolean isClearable;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// The flag is read as an int, nonzero meaning true, in the same order writeToParcel
			// wrote it after the parent's state.
			this.isClearable = (in.readInt() != 0);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.isClearable ? 1 : 0);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public ClearableEditText.SavedState createFromParcel(Parcel in) {
				return new ClearableEditText.SavedState(in);
			}

			public ClearableEditText.SavedState[] newArray(int size) {
				return new ClearableEditText.SavedState[size];
			}
		};
	}
}
