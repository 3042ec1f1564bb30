/*
 * Lets the user pick, replace or remove one profile image. The child ImagePickerFragment reports a
 * file path. The file is scaled to twice the maximum upload size, or the original is used if
 * scaling fails, and it is checked for existence and byte size. initializeImage is the single
 * place that sets the image, its metadata, the preview and which of picker or preview is visible.
 * It therefore requires onCreateView to have run, because the preview container is created there.
 * The image, metadata, change flag and size limit are saved into a Serializable holder and
 * replayed through initializeImage when the view is recreated.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.Dimension;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.ProfileMetadataItem;
import de.calrovan.android.classifieds.ui.widget.AbstractEditUserProfileField;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class SelectProfileImageFragment extends Fragment implements
		ImagePickerFragment.OnImagePickedListener {

	private static final String TAG = "SelectImageFragment";

	/**
	 * Key for instance state persistence.
	 */
	private static final String SAVED_INSTANCE_STATE = "SelectProfileImageFragment_SavedInstanceState";

	/**
	 * Read once at construction, so later configuration changes do not affect the size limit of
	 * this instance.
	 */
	private final Configuration configuration;
	private final long maxFileBytes;

	private View imagePickerContainer;
	private ImagePickerFragment imagePickerFragment;
	private ImageContainer imageContainer;

	private IMarktImage image;
	private ProfileMetadataItem imageMetadata;
	private boolean imageChanged;
	/**
	 * Must be set before a pick; if it is still null, doubled() throws inside the try in
	 * addResizedImage and the unscaled file is used.
	 */
	private Dimension maxImageUploadSize;

	/**
	 * Must be set before a touch reaches a view that has warning messages, since the touch
	 * listener calls it without a null check.
	 */
	private AbstractEditUserProfileField.OnShowWarningMessagesListener listener;

	public SelectProfileImageFragment() {
		configuration = PulseFactory.getConfigurationManager().getConfiguration();
		maxFileBytes = configuration.getMaxProfileImageFileSizeInBytes();

		// not editable until initialized otherwise
		imageMetadata = new ProfileMetadataItem(false, false, null);
	}

	public final void setMaxImageUploadSize(Dimension maxImageUploadSize) {
		this.maxImageUploadSize = maxImageUploadSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FrameLayout result = (FrameLayout) inflater.inflate(
				R.layout.select_profile_image_fragment, container, false);

		imagePickerContainer = result
				.findViewById(R.id.selectProfileImage_imagePickerContainer);
		// Hidden until toggleVisibility decides, which only happens through initializeImage.
		imagePickerContainer.setVisibility(View.GONE);

		// An existing child is looked up first so that, after recreation, the child restored by
		// the manager is reused instead of a second picker being added to the same container.
		imagePickerFragment = (ImagePickerFragment) getChildFragmentManager()
				.findFragmentById(R.id.selectProfileImage_imagePickerContainer);
		if (imagePickerFragment == null) {
			imagePickerFragment = createImagePickerFragment();
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.selectProfileImage_imagePickerContainer,
							imagePickerFragment).commit();
		}
		// Set on every view creation, whether the child was just created or reused.
		imagePickerFragment.setOnImagePickedListener(this);

		imageContainer = new ImageContainer(getActivity());

		// restore saved instance
		if (savedInstanceState != null) {
			// Restoring must come after imageContainer exists, because load goes through
			// initializeImage, which writes to the container and to the picker visibility.
			InstanceState instanceState = (InstanceState) savedInstanceState
					.get(SAVED_INSTANCE_STATE);

			if (instanceState != null) {
				instanceState.load(this);
			}
		}

		// Added after the inflated children, so the FrameLayout draws it above them.
		result.addView(imageContainer);

		return result;
	}

	private final ImagePickerFragment createImagePickerFragment() {
		Bundle bundle = new Bundle();
		bundle.putInt("ImagePickerFragment_Arg_Background",
				R.drawable.bck_shadowbox_stateful);
		bundle.putInt("ImagePickerFragment_Arg_Icon",
				R.drawable.ico_adinsertion_newimage);

		ImagePickerFragment result = new ImagePickerFragment();
		result.setArguments(bundle);

		return result;
	}

	/**
	 * Loads the given image
	 */
	public final void initializeImage(IMarktImage image,
			ProfileMetadataItem profileMetadata) {
		// The metadata must not be null, but the image may be null; a null image hides the
		// preview.
		Assert.assertNotNull(profileMetadata);

		this.image = image;
		this.imageMetadata = profileMetadata;

		imageContainer.setImage(image, profileMetadata.isEditable());

		// Touch listeners are only installed for editable metadata, and later calls never remove
		// ones already installed.
		if (profileMetadata.isEditable()) {
			prepareWarningMessages(profileMetadata.getWarningMessageIds());
		}

		toggleVisibility();
	}

	private void prepareWarningMessages(final List<Integer> warningMessageIds) {
		if (!Assert.isEmpty(warningMessageIds)) {
			View.OnTouchListener touchListener = createTouchListenerForWarningMessages(warningMessageIds);
			imageContainer.setOnTouchListener(touchListener);
			imagePickerFragment.setOnTouchListener(touchListener);
		}
	}

	private View.OnTouchListener createTouchListenerForWarningMessages(
			final List<Integer> warningMessageIds) {

		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;

				// Only ACTION_DOWN asks the listener. Its return value decides whether the touch
				// is consumed; when it is consumed, the view's own handling of the touch does not
				// run.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					result = listener
							.onShowWarningMessages(warningMessageIds);
				}

				return result;
			}
		};
	}

	private void toggleVisibility() {
		imageContainer.setVisibility(image != null ? View.VISIBLE : View.GONE);
		// The picker shows only when there is no image and the metadata is editable. With no image
		// and non-editable metadata, both the picker and the preview are GONE.
		imagePickerContainer
				.setVisibility(image != null || !imageMetadata.isEditable() ? View.GONE
						: View.VISIBLE);
	}

	public boolean isImageEmpty() {
		return image == null;
	}

	/**
	 * Returns true if the image was changed and the displayed image is a
	 * {@link LocalMarktImage}.
	 */
	public boolean hasUploadableImage() {
		// After a delete, imageChanged is true but the image is null, so this still returns false.
		// A remote image never counts as uploadable.
		return imageChanged && !isImageEmpty()
				&& image instanceof LocalMarktImage;
	}

	/**
	 * Returns the local file to upload, null if there is no uploadable image.
	 * 
	 * @see #hasUploadableImage()
	 */
	public File getImageFile() {
		return !hasUploadableImage() ? null : new File(
				((LocalMarktImage) image).getImagePath());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Callback of ImagePickerFragment.
	 */
	@Override
	public void onImagePicked(String filePath) {
		addResizedImage(filePath);
	}

	/**
	 * Creates the scaled image from a file. Uses the original image if an error
	 * occurs.
	 * 
	 * @param filePath
	 *            The path to the image-file
	 */
	private void addResizedImage(String filePath) {
		// Scales to twice the given dimension. On any Exception or OutOfMemoryError, control falls
		// through to the unscaled file below.
		try {
			LocalMarktImage smallImage = new LocalMarktImage(filePath);
			File imageFile = smallImage.getScaledImageFile(maxImageUploadSize
					.doubled());

			addImage(imageFile);
			return;

		} catch (Exception e) {
			Log.e(TAG,
					"Error while trying to create resized image (loading original instead): "
							+ e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OOM while trying to create resized image", e);
		}

		addImage(new File(filePath));
	}

	private final void addImage(File imageFile) {

		if (!imageFile.exists()) {
			DialogUtils.showErrorDialog(getActivity(),
					R.string.selectImage_validationError_doesNotExists);

		} else {
			long imageSize = imageFile.length();

			// The comparison is >=, so a file exactly at the limit is rejected. The limit is shown
			// in megabytes: for example, 2097152 bytes / 1024 / 1024 gives 2.0.
			if (imageSize >= maxFileBytes) {
				DialogUtils
						.showErrorDialog(
								getActivity(),
								R.string.selectImage_validationError_imageSize,
								(float) maxFileBytes / 1024 / 1024);

			} else if (imageSize == 0) {
				DialogUtils
						.showErrorDialog(getActivity(),
								R.string.selectImage_validationError_imageEmpty);

			} else {
				// The flag is set before initializeImage so that hasUploadableImage sees the new
				// local image as changed.
				imageChanged = true;
				initializeImage(new LocalMarktImage(imageFile.getPath()),
						new ProfileMetadataItem(true, false, null));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The image and metadata types must be serializable at runtime, or writing the bundle
		// fails.
		InstanceState instanceState = InstanceState.save(this);
		outState.putSerializable(SAVED_INSTANCE_STATE, instanceState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Activity results are forwarded to the child picker, since the picked image reaches the
		// picker through this path.
		imagePickerFragment.onActivityResult(requestCode, resultCode, data);
	}

	public final void setOnShowWarningMessagesListener(
			AbstractEditUserProfileField.OnShowWarningMessagesListener listener) {
		this.listener = listener;
	}

	/**
	 * Serializable state of this fragment.
	 */
	private static final class InstanceState implements Serializable {

		private static final long serialVersionUID = 6090511410724503996L;

		IMarktImage image;
		ProfileMetadataItem imageMetadata;
		Dimension maxImageUploadSize;

		boolean imageChanged;

		public static final InstanceState save(SelectProfileImageFragment activity) {
			InstanceState result = new InstanceState();

			result.image = activity.image;
			result.imageMetadata = activity.imageMetadata;
			result.imageChanged = activity.imageChanged;
			result.maxImageUploadSize = activity.maxImageUploadSize;

			return result;
		}

		final void load(SelectProfileImageFragment activity) {
			// initializeImage runs first and does not touch imageChanged or maxImageUploadSize, so
			// restoring those two afterwards keeps the saved values.
			activity.initializeImage(image, imageMetadata);
			activity.imageChanged = imageChanged;
			activity.maxImageUploadSize = maxImageUploadSize;
		}
	}

	/**
	 * Declared as an inner class so that the delete click can change the outer fragment's image
	 * and flag directly.
	 */
	private class ImageContainer extends FrameLayout implements View.OnClickListener {

		final MarktImageView imageView;
		ImageButton deleteButton;

		public ImageContainer(Context context) {
			super(context);

			imageView = new MarktImageView(context);

			imageView.setBackgroundResource(R.drawable.bck_shadowbox);
			imageView.setAdjustViewBounds(true);
			// Fixed preview box of 125 by 110 dp, centred in the container.
			addView(imageView, new FrameLayout.LayoutParams(
					Application.pxFromDps(125), Application.pxFromDps(110), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

			// delete button
			deleteButton = new ImageButton(context);
			deleteButton.setVisibility(GONE);
			deleteButton.setPadding(0, 0, 0, 0);
			deleteButton.setImageResource(R.drawable.icon_deleteimage);
			// Resource 0 clears the button's default background, so only the icon shows.
			deleteButton.setBackgroundResource(0);
			deleteButton.setOnClickListener(this);
			addView(deleteButton, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}

		public void setImage(IMarktImage image, boolean cancelable) {
			if (image == null) {
				imageView.setImage(null);
			} else {
				imageView.setImage(image.getOriginal());
			}

			// The delete button appears only for editable metadata, because initializeImage passes
			// isEditable() as cancelable.
			deleteButton.setVisibility(cancelable ? VISIBLE : GONE);
		}

		@Override
		public void onClick(View v) {
			if (v == deleteButton) {
				// Marks a change and clears the image. initializeImage(null, …) hides the preview,
				// and toggleVisibility then shows the picker if the new metadata is editable.
				imageChanged = true;
				initializeImage(null, new ProfileMetadataItem(true, false, null));
			}
		}
	}
}
