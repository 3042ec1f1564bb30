package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.MarktLinkSpannable;

/**
 * Displays the attribute name and its value in bold.
 */
public class GenericAttributeView extends TextView {
	/**
	 * This implementation forwards to the super class.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GenericAttributeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * This implementation forwards to the super class.
	 *
	 * @param context
	 * @param attrs
	 */
	public GenericAttributeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * This implementation forwards to the super class.
	 *
	 * @param context
	 */
	public GenericAttributeView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Runs after the superclass constructor, so this pixel size overrides any textSize given
		// in XML.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.advertDetails_textSize_attributes));
	}

	/**
	 * Same as {@link #setKeyValue(CharSequence, CharSequence, String)} with <code>null</code> as link url.
	 */
	public void setKeyValue(final CharSequence key, final CharSequence value) {
		setKeyValue(key, value, null);
	}

	/**
	 * Builds a <code>[key]: [value]</code> String and sets the [value] bold. If a link url is given, it is decorated and the MovementMethod is
	 * updated to LinkMovemetMethod.
	 */
	public void setKeyValue(final CharSequence key, final CharSequence value, final String link) {
		final SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(key);

		// key must be non-null, since its length is read here.
		final int separator = key.length();
		ssb.append(':');

		ssb.append(' ');

		// The value starts after ": ". For example, with key "Size" (length 4) the colon is at 4
		// and the value starts at 6.
		final int startValue = separator + 2;
		ssb.append(value);

		final int endValue = ssb.length();

		StyleSpan ss = new StyleSpan(Typeface.BOLD);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the value from being bold.
		ssb.setSpan(ss, startValue, endValue, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (Assert.isNotEmpty(link)) {
			MarktLinkSpannable marktLinkSpannable = new MarktLinkSpannable(getContext(), link);
			// The link covers only the value; the key stays plain.
			ssb.setSpan(marktLinkSpannable, startValue, endValue, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Needed so that clickable spans receive taps.
			setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			// Resets link handling when the view is reused without a link.
			setMovementMethod(null);
		}

		super.setText(ssb, BufferType.SPANNABLE);

	}
}
