package de.calrovan.android.classifieds.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Represents an image stored on a remote server and not available locally.
 * This class loads the desired image from the server and provides it for later use on the local device.
 *
 */
public class RemoteMarktImage implements IMarktImage, Serializable {

	private static final long serialVersionUID = 2410472028854976999L;
	/**
	 * Static, so the loader is shared by all images and is never part of the serialized state.
	 */
	private static final ImageLoader imageLoader = PulseFactory.getImageLoader();
	
	private static final Comparator<RemoteMarktImageInstance> SORT_BY_WIDTH_ASC = new Comparator<RemoteMarktImage.RemoteMarktImageInstance>() {
		@Override
		public int compare(final RemoteMarktImageInstance lhs, final RemoteMarktImageInstance rhs) {
			// Orders by width only, so equal widths compare as 0. Because Collections.sort is
			// stable, they keep their registration order.
			final int lhsWidth = lhs.dimension.width, rhsWidth = rhs.dimension.width;
			return lhsWidth < rhsWidth ? -1 : (lhsWidth == rhsWidth ? 0 : 1);
		}
	};
	
	private final LinkedList<RemoteMarktImageInstance> croppedInstances = new LinkedList<RemoteMarktImageInstance>(), originalInstances = new LinkedList<RemoteMarktImageInstance>();
	/**
	 * Transient, so both formats are null after deserialization and are rebuilt from the instance
	 * lists on first access.
	 */
	private transient RemoteFormat croppedFormat, originalFormat;
	
	/** if available: unique identifier of this image */
	private final String uuid;
	
	public RemoteMarktImage() {
		this.uuid = null;
	}
	
	public RemoteMarktImage(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * Registers an image with the given Dimension at the image identified by the given URL.
	 * 
	 * @param  url   URL identifying the remote image
	 * @param  dim   image width and height in pixels
	 * @param  crop  true: image has been cropped prior to upload
	 *               false: image has not been cropped
	 */
	public void add(final String url, final Dimension dim, final boolean crop) {
		if (crop) {
			addCropped(url, dim);
		} else {
			addOriginal(url, dim);
		}
	}
	
	/**
	 * Register an image which has been cropped prior to upload and is identified by the given URL.
	 * 
	 * @param  url      URL identifying specific version of the remote image
	 * @param  dim      dimension in pixels of the referenced instance
	 */
	public void addCropped(final String url, final Dimension dim) {
		croppedInstances.add(new RemoteMarktImageInstance(url, dim));
	}
	
	/**
	 * Register an image which has not been cropped prior to upload and is identified by the given URL.
	 * 
	 * @param  url      URL identifying specific version of the remote image
	 * @param  dim      dimension in pixels of the referenced instance
	 */
	public void addOriginal(final String url, final Dimension dim) {
		originalInstances.add(new RemoteMarktImageInstance(url, dim));
	}
	
	/**
	 * @return unique identifier for this image, or null if none is available
	 */
	public String getUUID() {
		return uuid;
	}
	
	/**
	 * Returns the uncropped version of this image for displaying in various resolutions.
	 * 
	 * @return  the uncropped format
	 */
	@Override
	public IMarktImageFormat getOriginal() {
		if (originalFormat == null) {
			createFormats();
		}
		return originalFormat;
	}

	/**
	 * Returns the cropped version of this image for displaying in various resolutions.
	 * 
	 * @return  the cropped format
	 */
	@Override
	public IMarktImageFormat getCropped() {
		if (croppedFormat == null) {
			createFormats();
		}
		return croppedFormat;
	}
	
	/**
	 * Each format falls back to the other list when its own is empty, so one registered kind
	 * serves both. The lists are sorted in place and shared with the formats.
	 */
	private void createFormats() {
		final LinkedList<RemoteMarktImageInstance> originalInstances, croppedInstances;
		originalInstances = Assert.isNotEmpty(this.originalInstances) ? this.originalInstances : this.croppedInstances;
		croppedInstances = Assert.isNotEmpty(this.croppedInstances) ? this.croppedInstances : this.originalInstances;
		Collections.sort(originalInstances, SORT_BY_WIDTH_ASC);
		Collections.sort(croppedInstances, SORT_BY_WIDTH_ASC);
		originalFormat = new RemoteFormat(originalInstances);
		croppedFormat = new RemoteFormat(croppedInstances);
	}

	/**
	 * specific instance of an image this RemoteMarktImage accessible via an URL
	 */
	public class RemoteMarktImageInstance extends AbstractMarktImageInstance implements Serializable {

		private static final long serialVersionUID = 2185996831519908807L;
		private final String url;
		private final Dimension dimension;
		private transient WeakReference<Bitmap> bitmap;
		private transient ImageLoader.ImageContainer imageContainer;
		private transient LinkedList<OnLoadListener> listeners;
		
		public RemoteMarktImageInstance(final String url, final Dimension dimension) {
			Assert.assertNotNull(url);
			Assert.assertNotNull(dimension);
			this.url = url;
			this.dimension = dimension;
		}
		
		public String getUrl() {
			return url;
		}
		
		@Override
		public Dimension getDimension() {
			return dimension;
		}
		
		@Override
		public Matrix getOrientationMatrix() {
			// Remote instances never carry an orientation matrix.
			return null;
		}
		
		/**
		 * The bitmap is only weakly held, so this can return null again after garbage collection.
		 * The next getImage then downloads anew.
		 */
		public Bitmap getBitmap() {
			return bitmap == null ? null : bitmap.get();
		}
		
		/**
		 * Polling drains the queue, so each listener is called once per load.
		 */
		private void notifyLoadListeners(final Bitmap bitmap, final boolean cache) {
			initListeners();
			OnLoadListener l;
			while ((l = listeners.poll()) != null) {
				l.onLoad(this, bitmap, cache);
			}
		}
		
		/**
		 * Returns true when the listener was queued and a download is needed. If a bitmap is still
		 * held, the listener is called right away with cache set to true.
		 */
		public boolean addOnLoadListener(final OnLoadListener l) {
			final boolean download;
			final Bitmap bitmap = getBitmap(); 
			if (bitmap != null) {
				l.onLoad(this, bitmap, true);
				download = false;
			} else {
				initListeners().addLast(l);
				download = true;
			}
			return download;
		}
		
		/**
		 * Returns {@code true} if the provided listener was registered. A running download
		 * is cancelled once no listener is left.
		 */
		public boolean removeOnLoadListener(final OnLoadListener l) {
			boolean cancel = false;
			if (listeners != null) {
				cancel = listeners.remove(l);
			}
			if (imageContainer != null && Assert.isEmpty(listeners)) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			return cancel;
		}
		
		@Override
		public void getImage(final OnLoadListener l) {
			final boolean download = addOnLoadListener(l);
			if (download) {
				startDownload();
			}
		}

		public void startDownload() {
			// Only one request per instance is in flight; later calls just queue their listeners.
			if (imageContainer == null) {
				final ImageLoader.ImageContainer request = imageLoader.get(url, new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(final VolleyError e) {
						// Clearing the container lets the next getImage retry. Listeners get a
						// null bitmap.
						bitmap = null;
						imageContainer = null;
						notifyLoadListeners(null, false);
					}

					@Override
					public void onResponse(final ImageLoader.ImageContainer container, final boolean cache) {
						final Bitmap bm = container.getBitmap();
						// A null bitmap means the response is not final yet, so listeners stay
						// queued.
						if (bm != null) {
							bitmap = new WeakReference<Bitmap>(bm);
							imageContainer = null;
							notifyLoadListeners(bm, cache);
						}
					}
					
				});
				// A cached bitmap was already delivered inside get, so no request is left in flight.
				imageContainer = request.getBitmap() == null ? request : null;
			}
		}
		
		/**
		 * Created lazily, which also covers deserialization, since the field is transient.
		 */
		public LinkedList<OnLoadListener> initListeners() {
			if (listeners == null) {
				synchronized (this) {
					if (listeners == null) {
						listeners = new LinkedList<IMarktImage.OnLoadListener>();
					}
				}
			}
			return listeners;
		}

	}

	/**
	 * list of different representations of the same image 
	 */
	public static class RemoteFormat implements IMarktImageFormat {

		private final LinkedList<RemoteMarktImageInstance> instances;
		
		RemoteFormat(final LinkedList<RemoteMarktImageInstance> instances) {
			this.instances = instances;
		}
		
		@Override
		public IMarktImageInstance getForDimensions(final int width, final int height) {
			final LinkedList<RemoteMarktImageInstance> instances = this.instances;
			for (final IMarktImageInstance i: instances) {
				final Dimension dim = i.getDimension();
				// Lists are sorted by width ascending, so this picks the first instance at least
				// as large as requested in both directions. With 100x80, 200x150 and 400x300, a
				// request for 150x100 gives 200x150, and 500x500 falls back to 400x300.
				if (width <= dim.width && height <= dim.height)
					return i;
			}
			// Throws NoSuchElementException when no instance was registered.
			return instances.getLast();
		}

		@Override
		public Dimension getMaxDimensions() {
			// The widest instance; its height need not be the largest.
			return instances.getLast().getDimension();
		}
		
	}

}
