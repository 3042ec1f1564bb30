package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.model.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TextView for non-shrinkable category text. If full fat category text exceeds available width,
 * categories are starting to be cut off from beginning on space boundaries. If last category alone
 * exceeds bounds, it will shrink normally as any other TextView.
 */
public class CategoryTextView extends TextView {

	private List<String> mChunks;
	private int mLastWidth = -1;

	public CategoryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Builds chunks that join into the breadcrumb, e.g. [A, B, C] becomes "A ", "» B ", "» C",
	 * shown as "A » B » C".
	 */
	public void setCategory(Category category) {
		final List<String> categoryName = category.getFullName();
		final List<String> chunks = new ArrayList<String>(categoryName.size() * 2);
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		for (final Iterator<String> i = categoryName.iterator(); i.hasNext();) {
			builder.setLength(0);
			if (!first) {
				builder.append("» ");
			}
			first = false;
			builder.append(i.next());
			if (i.hasNext()) {
				builder.append(' ');
			}
			chunks.add(builder.toString());
		}

		mChunks = chunks;
		// onMeasure picks the chunks that fit, so a view that was laid out already is measured
		// again.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		if (mChunks != null) {
			final int width = View.MeasureSpec.getSize(widthMeasureSpec);
			if (mLastWidth != width) {
				setText(resolveText(width));
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Keeps as many trailing chunks as fit into the available width
	private final String resolveText(int widthMeasureSpec) {
		final TextPaint paint = getPaint();
		final float[] widths = new float[mChunks.size()];
		int startIndex = mChunks.size() - 1;
		// Adds chunk widths from the last chunk backwards until the next one would overflow. With
		// widths 40, 50, 30 in 100px, C and B fit (80) and A breaks, giving "» B » C". If the last
		// chunk alone is too wide, it is still kept.
		for (double d = 0, i = startIndex; i >= 0; i--) {
			final String chunk = mChunks.get((int) i);
			final float width = paint.measureText(chunk);
			if (width + d > widthMeasureSpec) {
				break;
			}
			widths[ (int) i] = width;
			d += width;
			startIndex = (int) i;
		}

		final StringBuilder result = new StringBuilder();
		for (int i = startIndex; i < mChunks.size(); i++) {
			result.append(mChunks.get(i));
		}


		return result.toString();
	}

}
