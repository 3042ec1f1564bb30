package de.calrovan.android.classifieds.ui.util;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

/**
 * Evaluates the color matrix for fading in a loaded image: the image becomes opaque during the
 * first half of the animation and reaches full saturation at its end. Start and end values are
 * ignored; the returned matrix is always the one of {@link #getColorMatrix()}, which starts fully
 * transparent and grey.
 */
public class AlphaSatColorMatrixEvaluator implements TypeEvaluator<ColorMatrix> {

	private final ColorMatrix colorMatrix = new ColorMatrix();

	public AlphaSatColorMatrixEvaluator() {
		evaluate(0f, null, null);
	}

	public ColorMatrix getColorMatrix() {
		return colorMatrix;
	}

	@Override
	public ColorMatrix evaluate(final float fraction, final ColorMatrix startValue, final ColorMatrix endValue) {
		colorMatrix.setSaturation(fraction);
		final float[] values = colorMatrix.getArray();
		// row 4, column 4 scales the alpha channel
		values[18] = Math.min(1f, fraction * 2f);
		return colorMatrix;
	}
}
