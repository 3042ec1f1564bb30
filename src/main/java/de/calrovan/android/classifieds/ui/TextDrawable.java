/*
 * Draws a CharSequence with a TextPaint through a StaticLayout. Each change of text, size or
 * typeface runs measure, which records the one-line width, and the height at that width, as the
 * intrinsic size. It then rebuilds the layout for the current bounds, and onBoundsChange rebuilds
 * it again when the width changes. The text color is resolved from a ColorStateList against the
 * drawable state, and an alpha from setAlpha overrides the color's own alpha.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable showing a text, for example as a compound drawable of a text view. Its intrinsic size
 * is the size of the text on one line; bounds narrower than that wrap the text onto more lines.
 */
public class TextDrawable extends Drawable {

	private final Context context;
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private CharSequence text = "";
	private ColorStateList textColor = ColorStateList.valueOf(0xFF000000);
	private StaticLayout layout;
	private int intrinsicWidth;
	private int intrinsicHeight;
	/** Alpha given to {@link #setAlpha(int)}, or -1 while the text color's own alpha applies. */
	private int alpha = -1;

	public TextDrawable(final Context context) {
		this.context = context;
		paint.density = context.getResources().getDisplayMetrics().density;
		paint.setColor(textColor.getDefaultColor());
	}

	public void setText(final CharSequence text) {
		this.text = text == null ? "" : text;
		measure();
	}

	/**
	 * @param unit a {@link TypedValue} unit such as {@link TypedValue#COMPLEX_UNIT_PX}
	 */
	public void setTextSize(final int unit, final float size) {
		// Converts to pixels with the display metrics; for example, 14 sp at a scaled density of 2
		// gives 28 px.
		paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
		measure();
	}

	public void setTypeface(final Typeface typeface) {
		paint.setTypeface(typeface);
		measure();
	}

	public void setTextColor(final ColorStateList color) {
		textColor = color == null ? ColorStateList.valueOf(0xFF000000) : color;
		updateTextColor(getState());
	}

	private void measure() {
		// Rounds the single-line width up, so 10.2 px becomes 11 and the text still fits on one
		// line at that width.
		intrinsicWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
		layout = createLayout(intrinsicWidth);
		intrinsicHeight = layout.getHeight();
		// Until bounds are set, the layout at the intrinsic width is kept so that draw has
		// something to show; after that, the layout follows the width of the bounds.
		if (!getBounds().isEmpty()) {
			layout = createLayout(getBounds().width());
		}
		invalidateSelf();
	}

	@SuppressWarnings("deprecation")
	private StaticLayout createLayout(final int width) {
		// Negative widths are clamped to 0 because StaticLayout rejects them.
		return new StaticLayout(text, paint, Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	}

	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		// Rebuilds only when the width has changed; a change in height alone keeps the layout,
		// since the text is drawn from the top-left corner.
		if (layout == null || layout.getWidth() != bounds.width()) {
			layout = createLayout(bounds.width());
		}
	}

	private boolean updateTextColor(final int[] state) {
		final int stateColor = textColor.getColorForState(state, textColor.getDefaultColor());
		// When an alpha is set, it replaces the color's top byte: for alpha 0x80 and state color
		// 0xFF336699 the result is 0x80336699.
		final int color = alpha < 0 ? stateColor : (stateColor & 0x00FFFFFF) | (alpha << 24);
		// Returns true only when the color actually changed, which tells the framework whether a
		// redraw is needed.
		if (color != paint.getColor()) {
			paint.setColor(color);
			invalidateSelf();
			return true;
		}
		return false;
	}

	@Override
	public boolean isStateful() {
		return textColor.isStateful();
	}

	@Override
	protected boolean onStateChange(final int[] state) {
		return updateTextColor(state);
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public void draw(final Canvas canvas) {
		if (layout == null) {
			return;
		}
		final Rect bounds = getBounds();
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		layout.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(final int alpha) {
		this.alpha = alpha & 0xFF;
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
