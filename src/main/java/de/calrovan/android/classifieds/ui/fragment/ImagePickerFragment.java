/*
 * Shows one image button that opens a chooser dialog with up to three entries: taking a photo,
 * picking from the gallery, and one optional caller-supplied action. The photo and gallery entries
 * start an external activity for a result. onActivityResult turns that result into a file path and
 * hands it to the OnImagePickedListener. For a photo, the target file is created before the camera
 * starts and kept in lastCameraFile. That field is also written to and read back from the saved
 * instance state, so the path is still known after the fragment has been recreated. The button
 * background and icon come from layout attributes, fragment arguments or the field defaults.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Fragment für die Bildauswahl (Kamera oder Galerie).
 * 
 */
public final class ImagePickerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Argument keys read in onCreate; each holds a drawable resource id that replaces the button's
	 * background or icon.
	 */
	public static final String ARG_BACKGROUND_REF = "ImagePickerFragment_Arg_Background";
	public static final String ARG_ICON_REF = "ImagePickerFragment_Arg_Icon";

	/**
	 * Request codes told apart in onActivityResult; only a RESULT_OK result with one of these two
	 * codes is handled.
	 */
	private static final int ACTIVITY_REQUEST_CODE_GALLERY = 1;
	private static final int ACTIVITY_REQUEST_CODE_CAMERA = 2;

	private static final String SAVED_INSTANCE_STATE = "ImagePickerFragment_SavedInstanceState";

	/**
	 * -1 means no background was configured, so onCreateView leaves the layout's own button
	 * background in place.
	 */
	private int backgroundRef = -1;

	private int iconRef = R.drawable.icon_paperclip_black54;

	private ImageButton pickerButton;

	private OnImagePickedListener imagePickedListener;
	/**
	 * Optional delegate for the button's touch events, consulted in onTouch.
	 */
	private View.OnTouchListener touchListener;

	private CustomDialogAction customDialogAction;

	/**
	 * File the camera app was told to write to. onActivityResult reads it for a camera result, so
	 * it has to last until the result comes back, and InstanceState carries it across recreation
	 * for that reason.
	 */
	private File lastCameraFile;

	/**
	 * Listener fuer die Bildauswahl.
	 * 
	 */
	public interface OnImagePickedListener {

		/**
		 * Dispatcht das Ergebnis der Bildauswahl.
		 * 
		 * @param imageAbsolutePath
		 *            Pfad des ausgewaehlten Bildes
		 */
		void onImagePicked(String imageAbsolutePath);
	}

	/**
	 * Listener fuer Ausfuehrung eigener Aktion
	 */
	public interface OnCustomDialogItemClickedListener {

		/**
		 * Listener fuer eigene Aktion
		 */
		void onCustomDialogItemClicked();
	}

	/**
	 * Fuegt Listener fuer die Bildauswahl hinzu.
	 * 
	 * @param imagePickedListener
	 *            listener für die Bildauswahl.
	 */
	public final void setOnImagePickedListener(OnImagePickedListener imagePickedListener) {
		this.imagePickedListener = imagePickedListener;
	}

	public void setOnTouchListener(View.OnTouchListener listener) {
		this.touchListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The current value is the default, so a missing key keeps whatever onInflate or the
			// field initializer set; an explicit -1 is ignored as well.
			int backgroundRef = args.getInt(ARG_BACKGROUND_REF, this.backgroundRef);
			if (backgroundRef != -1) {
				this.backgroundRef = backgroundRef;
			}

			// 0 is not a usable resource id and is ignored, keeping the current icon.
			int iconRef = args.getInt(ARG_ICON_REF, this.iconRef);
			if (iconRef != 0) {
				this.iconRef = iconRef;
			}
		}

	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.ImagePickerFragment);

		// Indexes 0 and 1 follow the attribute order of the ImagePickerFragment styleable, and an
		// unset attribute keeps the current value. For a fragment declared in layout XML this runs
		// before onCreate, so arguments can still override these values there.
		this.backgroundRef = typedArray.getResourceId(0, this.backgroundRef);
		this.iconRef = typedArray.getResourceId(1, this.iconRef);

		typedArray.recycle();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.image_picker_fragment, container, false);

		pickerButton = (ImageButton) root.findViewById(R.id.imagePicker_button);

		if (this.backgroundRef != -1) {
			pickerButton.setBackgroundResource(this.backgroundRef);
		}

		pickerButton.setImageResource(this.iconRef);
		pickerButton.setOnClickListener(this);
		pickerButton.setOnTouchListener(this);

		// Restores the camera file from the InstanceState that onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			InstanceState state = (InstanceState) savedInstanceState.get(SAVED_INSTANCE_STATE);
			if (state != null) {
				state.load(this);
			}
		}

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A state object is written even when lastCameraFile is null, so load may set the field
		// back to null.
		InstanceState state = InstanceState.save(this);
		outState.putSerializable(SAVED_INSTANCE_STATE, state);

		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.imagePicker_button:
				openImagePickerDialog();
				break;
		}
	}

	/**
	 * If the delegate returns true, the touch is consumed and the button's own touch handling is
	 * skipped. That handling is what fires onClick and opens the dialog.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Falls kein Listener gesetzt ist, wird das Event nicht verbraucht

		return this.touchListener == null ? false : this.touchListener.onTouch(v, event);
	}

	/**
	 * Prueft, ob File-Operationen auf dem Image-Ordner ausgefuehrt werden koennen.
	 * 
	 * Wenn NICHT, wird ein "error" Standard-Dialog angezeigt.
	 * 
	 * @return true, wenn File-Operationen moeglich sind
	 */
	private final boolean checkStorage() {

		if (!Application.hasExternalStorageAvailable()) {
			DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_dialogMessage_noSdcardAvailable);
			return false;
		}

		return true;
	}

	/**
	 * True if either a back or a front camera is reported by the package manager; only then is the
	 * photo entry offered.
	 */
	private final boolean hasCamera() {
		PackageManager pm = getActivity().getPackageManager();

		// PackageManager.FEATURE_CAMERA = "android.hardware.camera"
		// PackageManager.FEATURE_CAMERA_FRONT = "android.hardware.camera.front"

		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	private final void openImagePickerDialog() {

		DialogUtils.SelectDialogBuilder builder = new DialogUtils.SelectDialogBuilder(getActivity());

		// Checked once per dialog. When storage is missing, checkStorage has already shown its
		// error dialog and neither the photo nor the gallery entry is added, though a custom
		// action can still be offered.
		final boolean storageAvailable = checkStorage();
		if (storageAvailable && hasCamera()) {
			builder.addItem(
					R.string.selectImage_choice_takePhoto,
					R.drawable.icon_camera,
					new Runnable() {

						@Override
						public void run() {
							openCameraImagePicker();
						}
					});
		}

		if (storageAvailable) {
			builder.addItem(
					R.string.selectImage_choice_chooseFromGallery,
					R.drawable.icon_image_gallery,
					new Runnable() {

						@Override
						public void run() {
							openGalleryImagePicker();
						}
					});
		}

		if (customDialogAction != null) {
			builder.addItem(
					customDialogAction.getCustomDialogItemTextId(),
					customDialogAction.getCustomDialogItemIconId(),
					new Runnable() {

						@Override
						public void run() {
							customDialogAction.getCustomDialogItemClickedListener().onCustomDialogItemClicked();
						}
					});
		}

		builder.setCancelable(true).setTitle(null);

		// With no entry added, for example when storage is missing and no custom action is set, no
		// chooser is shown at all.
		if (builder.hasAnyItem()) {
			builder.create().show();
		}
	}

	private final void openGalleryImagePicker() {
		// Asks for an image from the external media store; the result comes back under
		// ACTIVITY_REQUEST_CODE_GALLERY with the chosen item's content Uri as the Intent data.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("scale", "false");
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResultInternal(intent, ACTIVITY_REQUEST_CODE_GALLERY);
	}

	private final void openCameraImagePicker() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		Uri outputUri;
		try {
			// The file is created first and its Uri is passed as EXTRA_OUTPUT, so the camera
			// writes the photo there instead of returning it in the result Intent. If creating it
			// fails, an error dialog is shown and no camera is started.
			outputUri = getUriForNewCameraFile(false);
		}
		catch (IllegalStateException ex) {
			DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_validationError_error);
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

		startActivityForResultInternal(intent, ACTIVITY_REQUEST_CODE_CAMERA);
	}

	/**
	 * Startet die Activity ueber das Parent-Fragment, falls vorhanden, sonst ueber dieses Fragment.
	 * 
	 * @param intent
	 * @param requestCode
	 */
	private final void startActivityForResultInternal(Intent intent, int requestCode) {
		Fragment parent = getParentFragment();

		// With a parent fragment, the request is started through the parent, so the result is
		// delivered to the parent's onActivityResult rather than to this one.
		Fragment activityResultReceiver = parent == null ? this : parent;
		activityResultReceiver.startActivityForResult(intent, requestCode);
	}

	/**
	 * Also records the file in lastCameraFile before the camera is started, which is what the
	 * camera result later relies on.
	 */
	private final Uri getUriForNewCameraFile(boolean tmp) {
		this.lastCameraFile = getFileForNewCameraFile(tmp);
		return Uri.fromFile(this.lastCameraFile);
	}

	/**
	 * tmp picks the temporary create-advert directory instead of the image directory. The name
	 * uses the current time in milliseconds, as in image_<millis>.jpg, so files created in
	 * different milliseconds get different names.
	 */
	private final File getFileForNewCameraFile(boolean tmp) {
		File file;
		if (tmp) {
			file = new File(Application.getExternalTmpCreateAdvertDir(), "image_" + System.currentTimeMillis()
					+ ".jpg");
		}
		else {
			file = new File(Application.getExternalImageDir(), "image_" + System.currentTimeMillis() + ".jpg");
		}
		try {
			// Creates the empty file on disk; an IOException is rethrown as an unchecked
			// exception.
			file.createNewFile();
		}
		catch (IOException ex) {
			// This is caught in openCameraImagePicker, which shows an error dialog.
			throw new IllegalStateException("Could not create image file on external storage: " + ex.getMessage(), ex);
		}

		return file;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored without a message, and so are unknown request
		// codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ACTIVITY_REQUEST_CODE_GALLERY:
					if (data != null) {
						Uri selectedImage = data.getData();
						String filePath = getFilePath(selectedImage);

						// Only null shows the error. getFilePath returns null when the query
						// yields no row.
						if (filePath == null) {
							DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_validationError_error);
							return;
						}

						dispatchOnImagePickedEvent(filePath);
					}
					break;
				case ACTIVITY_REQUEST_CODE_CAMERA:
					// A camera result carries no path of its own; the path comes from the file
					// created in openCameraImagePicker or restored from the saved state.
					File imageFile = this.lastCameraFile;
					String filePath = imageFile.getPath();

					// The path is passed to Application.scanMediaFile before the listener is
					// notified.
					Application.scanMediaFile(filePath);

					dispatchOnImagePickedEvent(filePath);
					break;
			}
		}
	}

	/**
	 * Looks up the DATA column of the media-store row behind the Uri and returns the value from
	 * the first row.
	 */
	private final String getFilePath(Uri selectedImage) {

		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		try {

			if (cursor.moveToFirst()) { // Nur true, wenn ein Eintrag vorhanden ist
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				return cursor.getString(columnIndex);
			}
		}
		finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Without a listener the picked path is dropped.
	 */
	private void dispatchOnImagePickedEvent(String filePath) {
		if (this.imagePickedListener != null) {
			this.imagePickedListener.onImagePicked(filePath);
		}

	}

	/**
	 * Fuegt dem Auswahl-Dialog einen eigenen Eintrag hinzu.
	 * 
	 * @param customDialogAction
	 */
	public void addDialogItem(CustomDialogAction customDialogAction) {
		// Only one custom entry is kept; a later call replaces the earlier one.
		this.customDialogAction = customDialogAction;
	}

	/**
	 * Dataklasse um Picker-Dialog zu instanzieren.
	 * 
	 */
	public final static class CustomDialogAction {

		private final int customDialogItemTextId;
		private final int customDialogItemIconId;
		private final OnCustomDialogItemClickedListener customDialogItemClickedListener;

		/**
		 * @param customDialogItemTextId
		 *            Resource-Id des Strings
		 * @param customDialogItemIconId
		 *            Resource-Id des Bildes
		 * @param customDialogItemClickedListener
		 *            Listener für Interaktionen
		 */
		public CustomDialogAction(int customDialogItemTextId, int customDialogItemIconId,
				OnCustomDialogItemClickedListener customDialogItemClickedListener) {
			this.customDialogItemTextId = customDialogItemTextId;
			this.customDialogItemIconId = customDialogItemIconId;
			this.customDialogItemClickedListener = customDialogItemClickedListener;
		}

		public int getCustomDialogItemIconId() {
			return customDialogItemIconId;
		}

		public int getCustomDialogItemTextId() {
			return customDialogItemTextId;
		}

		public OnCustomDialogItemClickedListener getCustomDialogItemClickedListener() {
			return customDialogItemClickedListener;
		}

	}

	/**
	 * Erstellt den Zustand des Fragments zum Serialisieren.
	 * 
	 */
	private final static class InstanceState implements Serializable {

		private static final long serialVersionUID = -9204118843070734434L;

		private File lastCameraFile;

		/**
		 * save and load copy the single lastCameraFile field in opposite directions between the
		 * fragment and this Serializable holder.
		 */
		public static final InstanceState save(ImagePickerFragment source) {
			InstanceState state = new InstanceState();
			state.lastCameraFile = source.lastCameraFile;
			return state;
		}

		final void load(ImagePickerFragment target) {
			target.lastCameraFile = this.lastCameraFile;
		}

	}

}
