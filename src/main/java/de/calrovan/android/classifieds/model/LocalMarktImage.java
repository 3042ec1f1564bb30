/*
 * Wraps an image file on the device. Two lazily built LocalFormat objects, the original and the
 * cropped one, create LocalMarktImageInstance objects for requested sizes. Each instance decodes
 * its bitmap through ImageUtils on first use and hands it to listeners on the calling thread. The
 * EXIF orientation is read once per LocalMarktImage and passed into every instance, so decoding
 * and the orientation matrix share it. getScaledImageFile separately makes an upload-sized JPEG
 * and keeps it only when it is clearly smaller than the original.
 */
package de.calrovan.android.classifieds.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class LocalMarktImage implements IMarktImage, Serializable {
	public static class LocalMarktImageInstance extends IMarktImage.AbstractMarktImageInstance implements Serializable {
		private static final long serialVersionUID = 5692405403656613851L;
		private final String imagePath;
		private final int maxWidth;
		private final int maxHeight;
		private final Double aspectRatio;
		/**
		 * These cached values are transient, so a deserialized instance starts with them null; the
		 * bitmap, matrix and dimension are rebuilt on first use.
		 */
		private transient Matrix matrix;
		private transient Bitmap bitmap;
		private transient Dimension dimension;
		private transient Integer orientation; // Set as transient and constructor argument in order to not re-load
												// this for every instance

		private LocalMarktImageInstance(String imagePath, int maxWidth, int maxHeight, Double aspectRatio,
				Integer orientation) {
			// Only the case where both bounds are non-positive is rejected; one zero bound, such
			// as 0x300, is passed on to ImageUtils.
			if (maxWidth <= 0 && maxHeight <= 0) {
				throw new IllegalArgumentException("At least one dimension must be larger than 0.");
			}
			this.imagePath = imagePath;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.aspectRatio = aspectRatio;
			this.orientation = orientation;
		}

		@Override
		public void getImage(OnLoadListener onLoadListener) {
			// Decoding happens on the calling thread and onLoad runs before getImage returns,
			// always with isCached true. If decoding gives null, the listener is never called.
			loadImage();
			if (bitmap != null) {
				onLoadListener.onLoad(this, bitmap, true);
			}
		}

		public Bitmap getBitmap() {
			loadImage();
			return bitmap;
		}

		/**
		 * After a successful decode the bitmap is kept; a null result leaves the field null, so
		 * the next call tries again.
		 */
		private final void loadImage() {
			if (bitmap == null) {
				bitmap = ImageUtils.loadBitmapForDisplay(imagePath, maxWidth, maxHeight, orientation, aspectRatio);
			}
		}

		@Override
		public Dimension getDimension() {
			// Only a measured size is cached. The estimate is rebuilt on each call, so a later
			// successful decode can replace it. Without a ratio, 200x150 stays 200x150; with a
			// ratio of 1.5 and maxWidth 200, the estimate is 200x300.
			Dimension d;
			if (dimension != null) {
				d = dimension;
			} else {
				loadImage();
				if (bitmap == null) {
					d = new Dimension(maxWidth, aspectRatio == null ? maxHeight : (int) (maxWidth * aspectRatio));
				} else {
					d = new Dimension(bitmap.getWidth(), bitmap.getHeight());
					dimension = d;
				}
			}
			return d;
		}

		@Override
		public Matrix getOrientationMatrix() {
			// Without a bitmap this returns null and caches nothing.
			if (matrix == null) {
				loadImage();
				if (bitmap == null) {
					return null;
				} else {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					matrix = ImageUtils.calculateExifOrientationMatrix(orientation, width, height);
				}
			}
			// A copy is returned so callers can change it without altering the cached matrix.
			return new Matrix(matrix);
		}
	}
	/**
	 * An inner class, so it reads the outer imagePath and getOrientation. It keeps a one-entry
	 * cache of the last small instance it made.
	 */
	public class LocalFormat implements IMarktImageFormat {
		private final Double aspectRatio;
		private transient Dimension maxDimension;
		/**
		 * -1 marks that no instance is remembered yet.
		 */
		private transient int lastWidth = -1;
		private transient int lastHeight = -1;
		private transient LocalMarktImageInstance lastImageInstance;

		public LocalFormat(Double aspectRatio) {
			this.aspectRatio = aspectRatio;
		}

		@Override
		public LocalMarktImageInstance getForDimensions(int width, int height) {
			LocalMarktImageInstance imageInstance;
			if (width != lastWidth || height != lastHeight) {
				// Only a request of exactly 0x0 is swapped for the thumbnail size.
				if (width == 0 && height == 0) {
					// No width and height was sent -> use the thumbnail dimension
					Dimension d = getThumbnailDimension();
					width = d.width;
					height = d.height;
				}
				// A new instance starts without a bitmap, so each uncached size decodes the file
				// again.
				imageInstance = new LocalMarktImageInstance(imagePath, width, height, aspectRatio, getOrientation());

				// Remember the latest image instance and its size
				if (width < 500 && height < 500) { // Only cache thumbnail sizes
					lastImageInstance = imageInstance;
					lastWidth = width;
					lastHeight = height;
				}
			} else {
				imageInstance = lastImageInstance;
			}

			return imageInstance;
		}

		/**
		 * The thumbnail size is the THUMBNAIL configuration's maximum, scaled by MarktImageView's
		 * factor for the current display metrics.
		 */
		private Dimension getThumbnailDimension() {
			return PulseFactory.getConfigurationManager().getConfiguration().getKnownImageConfigurations().THUMBNAIL
					.getScaledMaxDimension(MarktImageView.getScaleFactor(Application.getContext().getResources()
							.getDisplayMetrics()));
		}

		@Override
		public Dimension getMaxDimensions() {
			if (maxDimension == null) {
				// A null result leaves the field null, so the size is read again on the next call.
				maxDimension = ImageUtils.loadBitmapSize(imagePath, getOrientation(), aspectRatio);
			}

			if (maxDimension == null) {
				// The image size could not be loaded
				Log.w(TAG, "Could not load max dimension for " + imagePath + ", using thumbnail dimension.");
				return getThumbnailDimension();
			}

			return maxDimension;
		}
	}
	private static final String TAG = "LocalMarktImage";
	private static final long serialVersionUID = -4415805891309381628L;

	private final String imagePath;
	private transient LocalFormat origFormat;
	private transient LocalFormat croppedFormat;
	private transient Integer orientation; // Loaded lazily on first access

	public LocalMarktImage(String imagePath) {
		this.imagePath = imagePath;
	}

	public static LocalMarktImage fromPathOrNull(String imagePath) {
		// A null or empty path gives null instead of an image.
		return TextUtils.isEmpty(imagePath) ? null : new LocalMarktImage(imagePath);
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Reads the EXIF orientation once; both formats pass this cached value to every instance they
	 * create.
	 */
	int getOrientation() {
		if (orientation == null) {
			orientation = ImageUtils.loadExifOrientation(imagePath);
		}
		return orientation;
	}

	@Override
	public IMarktImageFormat getOriginal() {
		if (origFormat == null) {
			origFormat = new LocalFormat(null);
		}
		return origFormat;
	}

	@Override
	public IMarktImageFormat getCropped() {
		if (croppedFormat == null) {
			// A fixed ratio of 1.3333333333333333, where the original passes null. With null, the
			// instance's size estimate uses maxHeight.
			croppedFormat = new LocalFormat(1.3333333333333333);
		}
		return croppedFormat;
	}

	/**
	 * Returns the original file unless a clearly smaller scaled copy was written. Any Exception or
	 * OutOfMemoryError is logged and the original is returned.
	 */
	public final File getScaledImageFile(Dimension dimension) {
		File fileToUpload = new File(imagePath);
		try {
			// The empty temporary file is created first. If that fails, the IllegalStateException
			// is caught below and the original is used.
			File scaledFile = getFileForNewImageFile(true);
			Bitmap bitmap = ImageUtils.loadBitmapForUpload(imagePath, dimension.width, dimension.height);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(scaledFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Error saving resized file: " + e.getMessage(), e);
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						// Swallowed on purpose
					}
				}
			}

			// A zero length means compress wrote nothing, for example after the stream could not
			// be opened, so the empty file is removed.
			if (scaledFile.length() == 0) {
				// Nothing was written to the scaled file
				scaledFile.delete();
			} else {
				// The scaled copy must be more than 10% smaller. For an original of 1,000,000
				// bytes, a scaled file of 850,000 bytes is used, while one of 950,000 bytes is
				// deleted.
				if ((fileToUpload.length() * 0.9) <= scaledFile.length()) {
					// Scaled file would be at least en-par with the original image, delete scaled file and use original
					// for upload
					scaledFile.delete();
				} else {
					fileToUpload = scaledFile;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while trying to create resized image (loading original instead): " + e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OOM while trying to create resized image", e);
		}
		return fileToUpload;
	}

	/**
	 * true picks the create-advert temporary directory and false the image directory; the name is
	 * unique only per millisecond. A failed createNewFile becomes an IllegalStateException.
	 */
	private final File getFileForNewImageFile(boolean isTemplateFile) {
		File imageFile;
		if (isTemplateFile) {
			imageFile = new File(Application.getExternalTmpCreateAdvertDir(), "image_" + System.currentTimeMillis()
					+ ".jpg");
		} else {
			imageFile = new File(Application.getExternalImageDir(), "image_" + System.currentTimeMillis() + ".jpg");
		}
		try {
			imageFile.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Could not create image file on external storage: " + e.getMessage(), e);
		}

		return imageFile;
	}

}
