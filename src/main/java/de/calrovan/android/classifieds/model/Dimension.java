package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Immutable width and height of an image in pixels.
 */
public final class Dimension implements Serializable {

	private static final long serialVersionUID = -2704921867309152374L;

	public final int width;
	public final int height;

	public Dimension(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @return a new dimension twice as wide and twice as high, for example 200x100 gives 400x200
	 */
	public Dimension doubled() {
		return new Dimension(width * 2, height * 2);
	}

}
