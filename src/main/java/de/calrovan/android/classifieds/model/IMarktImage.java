/*
 * Defines the image model: an image offers an original and a cropped format, each format hands out
 * sized instances, and an instance delivers its bitmap through an OnLoadListener callback.
 * AbstractMarktImageInstance builds saving on top of getImage. It reports LOADING, then in the
 * callback writes the bitmap as a JPEG into the given directory, passes the new path to
 * Application.scanMediaFile, and reports SUCCESS, or ERROR when the directory is absent or writing
 * throws.
 */
package de.calrovan.android.classifieds.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface IMarktImage extends Serializable {
	public static interface IMarktImageFormat {
		public Dimension getMaxDimensions();
		public IMarktImageInstance getForDimensions(int width, int height);
	}

	public static interface OnLoadListener {
		public void onLoad(IMarktImageInstance instance, Bitmap bitmap, boolean isCached);
	}

	public static interface IMarktImageInstance extends Serializable {
		public Dimension getDimension();
		public void getImage(IMarktImage.OnLoadListener onLoadListener);
		public Matrix getOrientationMatrix();
		public void saveLocally(File directory, OnLoadingStateChangeListener onLoadingListener);
	}
	public static abstract class AbstractMarktImageInstance implements IMarktImageInstance {

		private static final String LOG_TAG = "AbstractMarktImageInstance";
		private static final long serialVersionUID = -25935499535253825L;

		@Override
		public void saveLocally(final File directory, final OnLoadingStateChangeListener onLoadingListener) {
			// LOADING is reported before getImage, because the callback may come later. If
			// getImage never calls onLoad, no final state is reported; LocalMarktImageInstance
			// skips the call when no bitmap loads.
			onLoadingListener.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.LOADING);
			getImage(new IMarktImage.OnLoadListener() {

				@Override
				public void onLoad(IMarktImageInstance instance, Bitmap bitmap, boolean isCached) {
					// A missing directory is not created; it goes straight to ERROR without
					// touching the disk.
					if (directory.exists()) {
						try {
							// The name is unique only per millisecond of the current time.
							File imageFile = new File(directory, "image_" + System.currentTimeMillis() + ".jpg");
							imageFile.createNewFile();
							FileOutputStream fileOutputStream = null;
							try {
								fileOutputStream = new FileOutputStream(imageFile);
								// Quality 100 is the top of the JPEG quality scale.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
							} finally {
								if (fileOutputStream != null) {
									try {
										// A failure on close is ignored, so a file that was
										// already written still counts as saved.
										fileOutputStream.close();
									} catch (IOException e) {
										// Swallowed on purpose
									}
								}
							}
							Application.scanMediaFile(imageFile.getPath());
							onLoadingListener.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.SUCCESS);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Could not save image file: " + e.getMessage() + '.');
							onLoadingListener.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.ERROR);
						}
					} else {
						onLoadingListener.onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState.ERROR);
					}
				}
			});
		}
	}
	public abstract IMarktImageFormat getOriginal();
	public abstract IMarktImageFormat getCropped();
}
