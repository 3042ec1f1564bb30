package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image view that can be zoomed and panned by touch. The zoom helper keeps the view's own scale
 * type at MATRIX; the scale type of the displayed photo is set with
 * {@link #setPhotoViewScaleType(ScaleType)}.
 */
public class MarktImagePhotoView extends MarktImageView {

	private PhotoViewAttacher attacher;
	private ScaleType photoViewScaleType = ScaleType.FIT_CENTER;

	public MarktImagePhotoView(final Context context) {
		super(context);
		attach();
	}

	private void attach() {
		attacher = new PhotoViewAttacher(this);
		attacher.setScaleType(photoViewScaleType);
	}

	public void setPhotoViewScaleType(final ImageView.ScaleType scaleType) {
		photoViewScaleType = scaleType;
		if (attacher != null) {
			attacher.setScaleType(scaleType);
		}
	}

	/**
	 * Zooms to the given scale, 1 being the photo fitted as its scale type says.
	 */
	public void setScale(final float scale) {
		if (attacher != null) {
			attacher.setScale(scale);
		}
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);
		// The attacher does not exist yet while the super constructor runs.
		if (attacher != null) {
			attacher.update();
		}
	}

	/**
	 * The zoom helper owns the matrix. Another one (MarktImageView resets it to a loaded image's
	 * orientation matrix) gives way to the helper's, or the two would keep asking for new image
	 * sizes in turn.
	 */
	@Override
	public void setImageMatrix(final Matrix matrix) {
		super.setImageMatrix(attacher == null || matrix == attacher.getDrawMatrix() ? matrix : attacher.getDrawMatrix());
	}

	@Override
	public void setImageResource(final int resId) {
		super.setImageResource(resId);
		if (attacher != null) {
			attacher.update();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (attacher == null) {
			attach();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (attacher != null) {
			attacher.cleanup();
			attacher = null;
		}
		super.onDetachedFromWindow();
	}
}
