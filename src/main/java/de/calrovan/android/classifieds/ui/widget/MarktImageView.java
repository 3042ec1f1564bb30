package de.calrovan.android.classifieds.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Dimension;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.IMarktImage.IMarktImageFormat;
import de.calrovan.android.classifieds.model.IMarktImage.IMarktImageInstance;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.ui.util.AlphaSatColorMatrixEvaluator;

/**
 * Custom view to display an {@link IMarktImage}.
 * The image is requested in the size of the view, scaled by a factor
 * depending on the device's pixel density.
 * 
 * It extends {@link ModernImageView}.
 */
public class MarktImageView extends ModernImageView implements IMarktImage.OnLoadListener {

	/**
	 * Values of the animate-on-load attribute (index 3). ONCE_PER_VIEW animates the first load
	 * only. ONCE_PER_IMAGE animates once per new format passed to setImage.
	 */
	public static final int ANIMATE_ON_LOAD_NEVER = 0;
	public static final int ANIMATE_ON_LOAD_ONCE_PER_VIEW = 1;
	public static final int ANIMATE_ON_LOAD_ONCE_PER_IMAGE = 2;
	public static final int ANIMATE_ON_LOAD_ALWAYS = 3;
	
	/**
	 * Above this density the request size shrinks logarithmically. Example: density 2 gives 0.9 /
	 * (ln 3 / ln 2.41) ≈ 0.72, and density 3 gives ≈ 0.57. At 1.41 or below the scale stays 0.9,
	 * and the two cases meet at 1.41.
	 */
	private static final double MIN_DENSITY = 1.41;
	private static final double LOGBASE = Math.log(MIN_DENSITY+1.0);

	private int mRequestWidth;
	private int mRequestHeight;
	private float mScale;

	private int mDefaultImageId;
	private int mLoadingImageId;
	private int mErrorImageId;
	private int mAnimateImageOnLoad;
	private int mAnimateImageOnLoadDuration;
	
	private IMarktImageFormat mImageFormat;
	private IMarktImageInstance mImageInstance;
	
	private OnLoadListener mListener;
	
	private boolean mLoadFailed;
	private boolean mIsInLayout;
	private boolean mAnimated;
	
	private Drawable mSpacerDrawable;
	private Drawable mPlaceholderDrawable;
	
	public MarktImageView(Context context) {
		this(context, null);
	}

	public MarktImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.marktImageViewStyle);		 
	}
	
	public MarktImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarktImageView, defStyle, 0);
		// These are positional indices into R.styleable.MarktImageView. Reordering that styleable
		// changes which attribute each line reads. The load animation defaults to 250 ms.
		mDefaultImageId = a.getResourceId(0, 0);
		mLoadingImageId = a.getResourceId(1, 0);
		mErrorImageId = a.getResourceId(2, 0);
		mAnimateImageOnLoad = a.getInt(3, 0);
		mAnimateImageOnLoadDuration = a.getInt(4, 250);
		a.recycle();
	}

	private void init(Context context) {
		// Computed once per view, so display metrics that change later are not picked up.
		mScale = getScaleFactor();
	}
	
    public static final float getScaleFactor(DisplayMetrics metrics) {
        float scale = 0.9f;
        // The larger of logical density and physical dpi / 160 is used.
        final float density = Math.max(metrics.density, metrics.xdpi / 160.0f);
        if (density > MIN_DENSITY) {
            scale /= Math.log1p(density) / LOGBASE;
        }
        return scale;
    }
    
    public final float getScaleFactor() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
		return getScaleFactor(metrics);
    }
	
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}
	
	public void setLoadingImageResId(int loadingImage) {
		mLoadingImageId = loadingImage;
	}
	
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}
	
	public void setAnimateImageOnLoad(int animateImageOnLoad) {
		mAnimateImageOnLoad = animateImageOnLoad;
	}
	
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
		checkImageBoundsChanged();
	}
	
	@Override
	public void setImageMatrix(Matrix m) {
		super.setImageMatrix(m);
		checkImageBoundsChanged();
	}
	
	/**
	 * Sets the {@link IMarktImage} in cropped format.
	 */
	public void setImageCroppedFormat(IMarktImage image) {  
		setImage(image == null ? null : image.getCropped());
	}
	
	/**
	 * Sets the {@link IMarktImage} in original (uncropped) format.
	 */
	public void setImageOriginalFormat(IMarktImage image) {
		setImage(image == null ? null : image.getOriginal());
	}
	
	public void setImage(IMarktImageFormat marktImageFormat) {
		setImage(marktImageFormat, null);
	}
	
	/**
	 * Shows a new image.
	 * Setting the same format again does nothing while its instance is loaded and hasn't failed.
	 * While a layout is pending, loading the image instance is postponed to {@link #onLayout},
	 * so it gets requested in the actual view size.
	 */
	public void setImage(IMarktImageFormat marktImageFormat, OnLoadListener listener) {
		mListener = listener;
		// Formats are compared by reference. Passing the same object keeps a loaded instance.
		// Passing an equal but different object reloads it.
		if (mImageFormat != null && mImageFormat == marktImageFormat) {
			if (mImageInstance != null && !mLoadFailed) {
				return;
			}
		} else {
			
			// Release former instance of image, so it no longer reports to this view.
			discardImageInstance();
			
			mSpacerDrawable = createSpacerDrawable(marktImageFormat);
			mPlaceholderDrawable = null;
			
			// A zero request size forces recalculation for the new format's aspect ratio.
			mRequestHeight = 0;
			mRequestWidth = 0;
		}
		
		mLoadFailed = false;
		if (mAnimateImageOnLoad == ANIMATE_ON_LOAD_ONCE_PER_IMAGE) {
			mAnimated = false;
		}
		
		mImageFormat = marktImageFormat;
		setDefaultOrLoadingImage();
		
		// When a layout is pending, onLayout loads the image later using the final size.
		if (!isLayoutRequested()) {
			loadImageIfNecessary();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// onLoad reads this flag to defer bitmaps that arrive synchronously during layout. It must
		// be cleared afterwards.
		mIsInLayout = true;
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			checkImageBoundsChanged();
		}
		loadImageIfNecessary();
		
		mIsInLayout = false;
	}
	
	/**
	 * Loads the image instance, if the internal state demands it.
	 */
	private void loadImageIfNecessary() {
		// A failed load blocks retries until setImage with a new format or reloadIfFailed clears
		// mLoadFailed.
		if (mImageInstance == null && mImageFormat != null && !mLoadFailed) {
			calculateImageBoundsIfNecessary();
			
			// Assigned before getImage because getImage may call onLoad synchronously, and onLoad
			// checks identity against this field.
			mImageInstance = mImageFormat.getForDimensions(mRequestWidth, mRequestHeight);
			mImageInstance.getImage(this);
		}
	}
	
	private void checkImageBoundsChanged() {
		if (mImageFormat != null) {
			int oldWidth = mRequestWidth;
			int oldHeight = mRequestHeight;
			calculateImageBounds();
			
			// Load only a new image instance, if old instance has been loaded.
			// No new image for placeholder drawables.
			if (mImageInstance != null && (oldWidth != mRequestWidth || oldHeight != mRequestHeight)) {
				IMarktImageInstance newImageInstance = mImageFormat.getForDimensions(mRequestWidth, mRequestHeight);
				if (mImageInstance != newImageInstance) {
					discardImageInstance();
					mImageInstance = newImageInstance;
					mImageInstance.getImage(this);
				}
			}
		}
	}
	
	private void calculateImageBoundsIfNecessary() {
		// Zero or negative sizes mean no valid bounds yet, for example before the first layout.
		if (mRequestWidth <= 0 || mRequestHeight <= 0) {
			calculateImageBounds();
		}
	}
	
	private void calculateImageBounds() {
		int requestWidth;
		int requestHeight;
		
		int w = getWidth();
		int h = getHeight();
		int vwidth = w - getPaddingLeft() - getPaddingRight();
        int vheight = h - getPaddingTop() - getPaddingBottom();
        
        requestWidth = vwidth;
        requestHeight = vheight;
        
        switch (getScaleType()) {
		case MATRIX: {
	        Matrix m = getImageMatrix();
	        if (!m.isIdentity()) {
	            Matrix inverse = new Matrix();
	            // Maps the view rect back through the image matrix, so the request is in image
	            // pixels. This is skipped when the matrix cannot be inverted or would rotate or
	            // skew the rect.
	            if (m.invert(inverse) && inverse.rectStaysRect()) {
	                RectF rect = new RectF(0, 0, vwidth, vheight);
		            inverse.mapRect(rect);
	                requestHeight = (int) rect.height();
	                requestWidth = (int) rect.width();
	            }
	        }
		} break;
		case CENTER:
		case CENTER_CROP: {
			if (mImageFormat != null) {
				Dimension maxDimensions = mImageFormat.getMaxDimensions();
				double originalAspectRatio = (double) maxDimensions.width / (double) maxDimensions.height;
				double viewAspectRatio = (double) vwidth / (double) vheight;
				// The request is grown to the format's aspect ratio so cropping has enough pixels.
				// Example: format 800x600 in a 400x200 view gives requestHeight 400 / 1.333 = 300.
				if (viewAspectRatio > originalAspectRatio) {
					// remove spacing of right side
					
					requestHeight = (int)(((double) vwidth) / originalAspectRatio);
				} else if (viewAspectRatio < originalAspectRatio) {
					// remove spacing at top/bottom
					
					requestWidth = (int)(((double) vheight) * originalAspectRatio);
				}
			}
		} break;
        default: break;
		}
        
        // Apply the device dependent scale factor
        mRequestHeight = (int)(requestHeight * mScale + 0.5f);
        mRequestWidth = (int)(requestWidth * mScale + 0.5f);
	}
	
	@Override
	public void onLoad(final IMarktImageInstance marktImageInstance, final Bitmap bitmap, final boolean isImmediate) {
		// Results for an instance that has been replaced or discarded are dropped.
		if (marktImageInstance != mImageInstance) {
			// Mismatch => loaded image is obsolete
			return;
		}
		
		if (isImmediate && mIsInLayout) {
			// Received Bitmap immediately while still within the layout phase:
			// deliver it after the layout has finished.
			post(new Runnable() {
				@Override
				public void run() {
					onLoad(marktImageInstance, bitmap, false);
				}
			});
		} else {
			if (bitmap != null) {
				setRealImage(bitmap);
				mLoadFailed = false;
				// Once-modes fall through to animate only while mAnimated is false.
				switch (mAnimateImageOnLoad) {
				case ANIMATE_ON_LOAD_ONCE_PER_VIEW:
				case ANIMATE_ON_LOAD_ONCE_PER_IMAGE:
					if (mAnimated) {
						break;
					}
					// fall through
				case ANIMATE_ON_LOAD_ALWAYS:{
					// Set even below API 21, where no animation runs, so once-modes never animate
					// later on those devices.
					mAnimated = true;
					
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						animateImageLoadedLollipop();
					}
				} break;
				case ANIMATE_ON_LOAD_NEVER: break;
				}
			} else {
				// Discarding means that onLayout does not retry a failed load. The listener still
				// receives the null bitmap.
				mLoadFailed = true;
				discardImageInstance();
				setErrorImage();
			}
	
			if (mListener != null) {
				mListener.onLoad(this, bitmap, isImmediate);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void animateImageLoadedLollipop() {
		final Drawable drawable = getDrawable();
		final AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(evaluator.getColorMatrix());
		// The filter is re-applied on every update so the drawable picks up the mutated matrix. It
		// is removed at the end.
		drawable.setColorFilter(filter);
		ObjectAnimator animator = ObjectAnimator.ofObject(filter,
				"colorMatrix",
				evaluator,
				evaluator.getColorMatrix());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				drawable.setColorFilter(filter);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				drawable.setColorFilter(null);
			}
		});
		// Starting another animator on the same filter and property cancels this one.
		animator.setAutoCancel(true);
		animator.setDuration(mAnimateImageOnLoadDuration);
		animator.start();
	}
	
	/**
	 * Decide between either {@link #setDefaultImage()} or {@link #setLoadingImage()}
	 * depending on whether an image format is set
	 */
	private void setDefaultOrLoadingImage() {
		if (mImageFormat == null) {
			setDefaultImage();
		} else {
			setLoadingImage();
		}
	}
	
	/**
	 * Shows the general dummy
	 */
	private void setDefaultImage() {
		setDummyImage(mDefaultImageId);
	}
	
	/**
	 * Shows the loading dummy
	 */
	private void setLoadingImage() {
		setDummyImage(mLoadingImageId);
	}
	
	/**
	 * Shows the error dummy
	 */
	private void setErrorImage() {
		setDummyImage(mErrorImageId);
	}
	
	private void setDummyImage(int resourceId) {
		// Clears any orientation matrix left over from a previous real image.
		setImageMatrix(null);
		// Without a format, the resource is shown directly. With a format, the spacer keeps the
		// format's size for layout, and onDraw draws the placeholder centred. A resource id of 0
		// leaves only the empty spacer.
		if (mImageFormat == null) {
			setImageResource(resourceId);
		} else {
			setImageDrawable(mSpacerDrawable);
			mPlaceholderDrawable = resourceId == 0 ? null : getResources().getDrawable(resourceId);
			calculatePlaceholderBounds();
			invalidate();
		}
	}
	
	private void setRealImage(Bitmap bitmap) {
		mPlaceholderDrawable = null;
		setImageBitmap(bitmap);
		// The setImageMatrix override can request a new instance if the request size changes with
		// orientation.
		setImageMatrix(mImageInstance.getOrientationMatrix());
	}
	
	/**
	 * Creates an empty {@link LayerDrawable} with the maximum dimensions of the format
	 * as intrinsic size, so the layout accounts for the image before it has been loaded.
	 */
	private Drawable createSpacerDrawable(IMarktImageFormat marktImageFormat) {
		if (marktImageFormat == null) {
			return null;
		}
		Dimension dimension = marktImageFormat.getMaxDimensions();
		return new FixedSizeDrawable(dimension.width, dimension.height);
	}

	/**
	 * Retries a failed image load when the view becomes visible.
	 */
	@Override
	protected void onDisplayHint(int visibility) {
		super.onDisplayHint(visibility);
		if(visibility == View.VISIBLE) {
			reloadIfFailed();
		}
	}
	
	/**
	 * Check, if there was a previous failure to load the image. If that's the case, try it again. If the previous
	 * image was there successfully loaded, do nothing.
	 */
	public void reloadIfFailed(){
		// Has no effect when an instance is already held.
		mLoadFailed = false;
		loadImageIfNecessary();
	}

	/**
	 * See also {@link #releaseImage()}
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Released before super so a remote instance stops reporting to a detached view. The
		// format is kept, so the next layout reloads.
		releaseImage();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Discards the image instance of the view.
	 * Restores the default or loading dummy.
	 */
	public void releaseImage() {
		discardImageInstance();
		setDefaultOrLoadingImage();
	}
	
	private void discardImageInstance() {
		// Only remote instances hold a listener. Late results from other instances are dropped by
		// the identity check in onLoad.
		if (mImageInstance instanceof RemoteMarktImage.RemoteMarktImageInstance) {
			RemoteMarktImage.RemoteMarktImageInstance remoteMarktImageInstance = (RemoteMarktImage.RemoteMarktImageInstance)mImageInstance;
			remoteMarktImageInstance.removeOnLoadListener(this);
		}
		mImageInstance = null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculatePlaceholderBounds();
	}
	
	/**
	 * Centers the placeholder drawable within the padded view area,
	 * scaling it down if it doesn't fit.
	 */
	private void calculatePlaceholderBounds() {
		if (mPlaceholderDrawable != null) {
			
	        int pleft = getPaddingLeft();
	        int ptop = getPaddingTop();
	        int pright = getPaddingRight();
	        int pbottom = getPaddingBottom();
	        
	        int vwidth = getWidth() - pleft - pright;
	        int vheight = getHeight() - ptop - pbottom;
	        
	        int dwidth = mPlaceholderDrawable.getIntrinsicWidth();
	        int dheight = mPlaceholderDrawable.getIntrinsicHeight();
	
	        // Example: a 200x50 placeholder in a 100x100 view does not fit, so scale = min(0.5, 2)
	        // = 0.5. Then dy = (int)(75 * 0.5 + 0.5) = 38, giving bounds (0, 38, 100, 62).
	        boolean fits = dwidth <= vwidth && dheight <= vheight;
	
	        // A drawable with zero intrinsic size fills the padded area.
	        if (dwidth == 0 || dheight == 0) {
	        	mPlaceholderDrawable.setBounds(pleft, ptop, getWidth() - pright, getHeight() - pbottom);
	        } else {
	            float scale;
	            float dx = 0, dy = 0;

	            if (fits) {
	                scale = 1.0f;
	            } else {
	                scale = Math.min((float) vwidth / (float) dwidth,
	                        (float) vheight / (float) dheight);
	
	            }

	            dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
	            dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
	
	            pleft += dx;
	            ptop += dy;
	            pright += dx;
	            pbottom += dy;
	            
	            mPlaceholderDrawable.setBounds(pleft, ptop, getWidth() - pright, getHeight() - pbottom);
	        }
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// While a placeholder exists it replaces normal drawing, and the empty spacer is never
		// drawn.
		if (mPlaceholderDrawable != null) {
			mPlaceholderDrawable.draw(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Notified after the image has been loaded or failed to load.
	 */
	public static interface OnLoadListener {
		void onLoad(final MarktImageView imageView, final Bitmap bitmap, final boolean isImmediate);
	}
	
	/**
	 * Draws nothing. It only reports a fixed intrinsic size.
	 */
	private static final class FixedSizeDrawable extends LayerDrawable {
		
		public FixedSizeDrawable(int width, int height) {
			super(new Drawable[0]);
			this.width = width;
			this.height = height;
		}
		
		private final int width;
		private final int height;

		@Override
		public int getIntrinsicHeight() {
			return height;
		}

		@Override
		public int getIntrinsicWidth() {
			return width;
		}
	}
}
