/*
 * Lets the user build the image list for an advert by taking a photo or picking one from the
 * gallery, shrinking it where that helps, checking it against the configured limits and showing it
 * in a RecyclerView whose last row is an add-photo button. One LinkedList is shared by the
 * fragment and ImageListAdapter, so edits through the adapter are what getAdvertImages and the
 * saved state see. When an existing advert is prefilled, any remote image without a UUID makes
 * every add, and any remove from a list of more than one image, wait. Such edits are queued until
 * a server request returns temporary copies of the images, and are then replayed. The image list,
 * advert id and pending camera file are saved into and restored from the instance-state Bundle.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.Dimension;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.recyclerview.SpacingItemDecoration;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.utils.ImageUtils;
import de.calrovan.android.classifieds.webservice.CreateTemporaryAdvertImagesFromAdvertRequest;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Also acts as the click listener for the add-photo button. The button is always the last row of
 * the thumbnail list.
 */
public final class CreateAdvertImagesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = CreateAdvertImagesFragment.class.getSimpleName();

    public static final String INTENT_EXTRA_IMAGES = "CreateAdvertImagesActivity_IntentExtra_Images";

    /**
     * These codes let onActivityResult tell the returning activities apart. Only the gallery and
     * camera codes are started in this class.
     */
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_CROP = 3;

    /**
     * Bundle key under which the serialized InstanceState is stored and looked up again in
     * onCreateView.
     */
    private static final String SAVED_INSTANCE_STATE =
            CreateAdvertImagesFragment.class.getSimpleName() + "_SavedInstanceState";

    /**
     * This same list object is passed to ImageListAdapter, so it must not be swapped out after the
     * adapter exists. InstanceState.load may replace it, but only before the adapter is built.
     */
    private List<IMarktImage> images = new LinkedList<>();

    private ImageListAdapter imageListAdapter;
    private RecyclerView imageList;
    private View addPhotoButton;
    private Dialog addPhotoDialog;
    /**
     * The file the camera app writes into. It is set by getUriForNewImageFile, read when the
     * camera result arrives, and kept in saved state so it survives recreation of the fragment.
     */
    private File lastImageFile;
    private long maxFileBytes;
    /**
     * Null means no upper limit on the number of images (see exceedsMaxImages).
     */
    private Integer maxNumImages;
    private String advertId;
    /**
     * Non-null exactly while a temporary-images request is in flight. retrieveTemporaryImages uses
     * it to avoid sending a second request.
     */
    private CreateTemporaryAdvertImagesFromAdvertRequest temporaryImagesRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.create_advert_images, container, false);

        // Limits are re-read from the configuration on every view creation, not saved with the
        // instance state.
        Configuration configuration = PulseFactory.getConfigurationManager().getConfiguration();
        maxNumImages = configuration.getMaxNumberOfImages();
        maxFileBytes = configuration.getMaxImageFileSizeInBytes();

        // Restoring must happen before the adapter is created below, so that the adapter wraps the
        // restored list rather than the empty initial one.
        if (savedInstanceState != null) {
            CreateAdvertImagesFragment.InstanceState state =
                    (CreateAdvertImagesFragment.InstanceState)savedInstanceState.get(SAVED_INSTANCE_STATE);
            if (state != null) {
                state.load(this);
            }
        }

        imageListAdapter = new ImageListAdapter(images);
        // Every notifyDataSetChanged in the adapter lands here. That keeps the add button's
        // visibility in step with the current image count.
        imageListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                toggleVisibleComponents();
            }
        });

        // Inflated once without a parent. onCreateViewHolder reuses this single view as the item
        // for the list's last position.
        addPhotoButton = inflater.inflate(R.layout.select_image_add_photo_button, null);

        imageList = (RecyclerView)layout.findViewById(R.id.createAdvertImages_list_images);
        imageList.setLayoutManager(new LinearLayoutManager(getActivity(), getThumbnailListRotation(), false));

        int rightSpacing = Application.pxFromDps(4);
        imageList.addItemDecoration(new SpacingItemDecoration(rightSpacing));

        imageList.setAdapter(imageListAdapter);
        // The last position is the add-photo button, so the list opens scrolled to it.
        imageList.getLayoutManager().scrollToPosition(imageListAdapter.getItemCount() - 1);

        View addPhotoInList = addPhotoButton.findViewById(R.id.selectImage_button_addPhoto);
        addPhotoInList.setOnClickListener(this);

        // The observer only fires on later changes, so the initial visibility is set here
        // explicitly.
        toggleVisibleComponents();

        return layout;
    }

    /**
     * ROTATION_90 or ROTATION_270 gives a vertical thumbnail column. Any other rotation gives a
     * horizontal strip.
     */
    private int getThumbnailListRotation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        final boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if (landscape) {
            return LinearLayoutManager.VERTICAL;
        } else {
            return LinearLayoutManager.HORIZONTAL;
        }
    }


    /**
     * Needs onCreateView to have run first, since it uses imageListAdapter. The stored advertId is
     * what the later temporary-images request is built from.
     */
    public void prefillImages(Advert advert) {
        this.advertId = advert.getAdvertId();
        imageListAdapter.replaceImages(advert.getImages());
    }

    /**
     * True as soon as one RemoteMarktImage has a UUID that Assert.isEmpty treats as empty. Local
     * images are ignored, and an empty list yields false.
     */
    private boolean needTemporaryImages() {
        for (IMarktImage image : images) {
            if (image instanceof RemoteMarktImage) {
                RemoteMarktImage remoteImage = (RemoteMarktImage)image;
                if (Assert.isEmpty(remoteImage.getUUID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deferred add and remove actions waiting for the temporary-images result. They run in
     * insertion order.
     */
    private final LinkedList<Runnable> temporaryImagesRequestCallbacks = new LinkedList<>();

    /**
     * Only one temporary-images request is in flight at a time. Later calls only queue their
     * callback, and every queued callback runs once the result arrives. A fault drops them.
     */
    private void retrieveTemporaryImages(final Runnable callback) {
        // The callback is queued before the in-flight check, so the call that starts the request
        // has its own callback replayed too.
        temporaryImagesRequestCallbacks.addLast(callback);
        if (this.temporaryImagesRequest != null) {
            return;
        }

        LoadingDialog dialog = new LoadingDialog(getActivity(), R.string.createAdvertImages_loadingDialog_retrievingImages)
                .setCancelable(false)
                .setInterceptSearchKey(true);

        temporaryImagesRequest = new CreateTemporaryAdvertImagesFromAdvertRequest(advertId);
        temporaryImagesRequest.submit(new DefaultRequestResultHandler<List<IMarktImage>>(getActivity()) {
                    @Override
                    public void handleResult(List<IMarktImage> result) {
                        // The list is replaced before the callbacks run, so the replayed add or
                        // remove works on the temporary images.
                        imageListAdapter.replaceImages(result);
                        Runnable callback = null;
                        while ((callback = temporaryImagesRequestCallbacks.poll()) != null) {
                            callback.run();
                        }
                        // Cleared only after the queue is drained. Callbacks running above still
                        // see a request in flight.
                        temporaryImagesRequest = null;
                    }

                    @Override
                    protected void onErrorDialogDismissed(WebserviceFault fault) {
                        // The failed add or remove is dropped, and the next one asks again.
                        temporaryImagesRequestCallbacks.clear();
                        temporaryImagesRequest = null;
                    }
                },
                dialog);
    }

    /**
     * Returns a copy, so callers cannot change the adapter's backing list.
     */
    public List<IMarktImage> getAdvertImages() {
        return new ArrayList<>(images);
    }

    /**
     * Shows an error dialog and returns false when Application reports no external storage. Both
     * image sources need storage for their files.
     */
    private final boolean checkStorage() {
        if (!Application.hasExternalStorageAvailable()) {
            DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_dialogMessage_noSdcardAvailable);
            return false;
        }
        return true;
    }

    private final void toggleVisibleComponents() {
        // The adapter count includes the add-button row, so subtracting one gives the real number
        // of images.
        final int currentNumImages = this.imageListAdapter.getItemCount() - 1;
        // The limit is tested against the count after one more image. With a limit of 5, four
        // images check 5 > 5 (false, button shown), and five images check 6 > 5 (true, button
        // gone).
        final boolean exceedsImageLimit = exceedsMaxImages(currentNumImages + 1);
        if (!exceedsImageLimit) {
            addPhotoButton.setVisibility(View.VISIBLE);
        } else {
            addPhotoButton.setVisibility(View.GONE);
        }
    }

    private boolean exceedsMaxImages(final int currentNumImages) {
        // Strictly greater than, and never true when no limit is configured.
        return this.maxNumImages != null && currentNumImages > this.maxNumImages;
    }

    @SuppressLint("InlinedApi")
    private boolean hasCamera() {
        PackageManager pm = getActivity().getPackageManager();
        // Either a back or a front camera counts as having a camera.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public final void onClick(View v) {
        // Only the add-photo button id is handled. Other views are ignored.
        switch (v.getId()) {
            case R.id.selectImage_button_addPhoto:
                if (checkStorage()) {
                    launchPhotoSelection();
                }
                break;
        }
    }

    private void launchPhotoSelection() {
        // Without a camera there is nothing to choose between, so the gallery opens directly.
        if (!hasCamera()) {
            chooseFromGallery();
        } else {
            // on devices with working camera we need to select the action to do with a dialog
            if (addPhotoDialog == null) {
                // Built lazily on first use and then reused for every later tap.
                addPhotoDialog = createPhotoDialog();
            }
            addPhotoDialog.show();
        }
    }

    private Dialog createPhotoDialog() {
        return new DialogUtils.SelectDialogBuilder(getActivity())
                .addItem(R.string.selectImage_choice_takePhoto, R.drawable.icon_camera, new Runnable() {
                    @Override
                    public void run() {
                        takePhoto();
                    }
                })
                .addItem(R.string.selectImage_choice_chooseFromGallery, R.drawable.icon_image_gallery, new Runnable() {
                    @Override
                    public void run() {
                        chooseFromGallery();
                    }
                })
                .setCancelable(true)
                .setTitle(null)
                .create();
    }

    /**
     * Has a side effect: it records the new file in lastImageFile, which the camera result path
     * relies on.
     */
    private final Uri getUriForNewImageFile(boolean tmpFile) {
        this.lastImageFile = this.getFileForNewImageFile(tmpFile);
        return Uri.fromFile(this.lastImageFile);
    }

    /**
     * tmpFile true puts resized copies in the temporary create-advert directory. False puts camera
     * shots in the image directory. The name comes from the current time in milliseconds.
     */
    private final File getFileForNewImageFile(boolean tmpFile) {
        File file;
        if (tmpFile) {
            file = new File(Application.getExternalTmpCreateAdvertDir(), "image_" + System.currentTimeMillis() + ".jpg");
        } else {
            file = new File(Application.getExternalImageDir(), "image_" + System.currentTimeMillis() + ".jpg");
        }
        try {
            // The boolean result is ignored, so the file is returned whether it was just created
            // or already existed.
            file.createNewFile();
            return file;
        } catch (IOException ex) {
            // In addResizedImage() this is caught and the original is used. takePhoto() catches it
            // and shows an error dialog.
            throw new IllegalStateException("Could not create image file on external storage: " + ex.getMessage(), ex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Photo choosers
    // ---------------------------------------------------------------------------------------------

    private final void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        try {
            // EXTRA_OUTPUT makes the camera app write the full photo to this file. The result
            // Intent is therefore not read for camera shots.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForNewImageFile(false));
        } catch (IllegalStateException ex) {
            DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_validationError_error);
            return;
        }
        startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
    }


    private final void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("scale", "false");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on. Cancelled or failed picks and shots leave the list
        // unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_CAMERA:
                        // Depends on takePhoto having set lastImageFile before the camera started,
                        // or on its restoration from saved state.
                        String filePath = this.lastImageFile.getPath();
                        // Hands the new photo to the media scanner so it is indexed like other
                        // pictures on the device. The upload path continues independently.
                        scanMediaFile(filePath);
                        addResizedImage(filePath);
                        break;
                    case REQUEST_CODE_CROP:
                    case REQUEST_CODE_GALLERY:
                        // A null data Intent is silently ignored.
                        if (data != null) {
                            // The content Uri is turned into a file path so the image can be read
                            // and resized as a plain file.
                            String realPath = getFilePath(data.getData());
                            if (realPath == null ) {
                                Toast.makeText(Application.getContext(), R.string.selectImage_validationError_error, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                addResizedImage(realPath);
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the DATA column for the Uri. It returns null when the fragment has no activity, an
     * empty string when the query gives no row, and otherwise the stored path.
     */
    private String getFilePath(Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                return picturePath;
            } else {
                return "";
            }
        } finally {
            // Runs on every return path. A failure while closing is swallowed so it cannot hide
            // the result.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch(Exception ignore) {}
            }
        }
    }

    /**
     * Tries a smaller JPEG copy first and falls back to the original file when the copy is not
     * clearly smaller or anything fails. Either way the result goes through addImage's checks.
     */
    private void addResizedImage(String originalPath) {
        File originalFile = new File(originalPath);

        File resizedFile = null;
        try {
            Configuration config = PulseFactory.getConfigurationManager().getConfiguration();
            // Bounds are twice the LARGE maximum dimension. A 800x600 maximum, for example, loads
            // the bitmap within 1600x1200.
            Dimension dimension = config.getKnownImageConfigurations().LARGE.getMaxDimension();
            Bitmap resizedBitmap =
                    ImageUtils.loadBitmapForUpload(originalPath, dimension.width * 2, dimension.height * 2);

            // May throw IllegalStateException, which the outer catch turns into the original-file
            // fallback.
            resizedFile = getFileForNewImageFile(true);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(resizedFile);
                // Quality 100 keeps detail. The size gain comes from the smaller pixel dimensions,
                // not from heavier compression.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error saving resized file: " + e.getMessage(), e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {}
                }
            }

            // The copy is kept only if it is non-empty and under 90% of the original. For a
            // 1,000,000-byte original, a 850,000-byte copy is kept, while a 950,000-byte one is
            // deleted.
            if (resizedFile.length() == 0 || originalFile.length() * 0.9 <= resizedFile.length()) {
                // no improvement, remove the file and fall through to using the original file
                resizedFile.delete();
            } else {
                // found improvement
                addImage(resizedFile);
                return;
            }
        } catch (Exception e) {
            // Any failure while loading, creating or writing the copy falls through to the
            // original file.
            Log.e(TAG, "Error while trying to create resized image (loading original instead): " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            // Decoding large photos can run out of memory. That is caught separately, since it is
            // an Error and not an Exception.
            Log.e(TAG, "OOM while trying to create resized image", e);
        }

        // Reached when the copy gave no gain or any step failed.
        addImage(originalFile);
    }

    /**
     * Checks run in order: the file exists, then it is below the size limit, then it is non-empty.
     * Only a file passing all three is added.
     */
    private final void addImage(File imageFile) {
        if (!imageFile.exists()) {
            DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_validationError_doesNotExists);
        } else {
            long imageSize = imageFile.length();
            // The limit is exclusive, so a file of exactly maxFileBytes is rejected. The message
            // shows the limit in megabytes, for example 5,242,880 bytes as 5.0.
            if (imageSize >= maxFileBytes) {
                DialogUtils.showErrorDialog(
                        getActivity(),
                        R.string.selectImage_validationError_imageSize,
                        (float)maxFileBytes / 1024 / 1024
                        );
            } else if (imageSize == 0) { // reject empty files
                DialogUtils.showErrorDialog(getActivity(), R.string.selectImage_validationError_imageEmpty);
            } else {
                // Goes through the adapter so the temporary-images rule applies, then scrolls back
                // to the add button at the end.
                this.imageListAdapter.addImage(imageFile.getPath());
                imageList.getLayoutManager().scrollToPosition(imageListAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * The anonymous client wires itself to a MediaScannerConnection. It connects at construction,
     * scans once connected, and disconnects when this path has been scanned.
     */
    private final void scanMediaFile(final String filePath) {
        new MediaScannerConnection.MediaScannerConnectionClient() {

            // This field initializer runs before the instance initializer below because it is
            // declared first. Without that order, connect would be called on null.
            private final MediaScannerConnection mediaScannerConnection =
                    new MediaScannerConnection(getActivity(), this);

            {
                this.mediaScannerConnection.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                this.mediaScannerConnection.scanFile(filePath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Only a completion for this file's path closes the connection.
                if (path.equals(filePath)) {
                    this.mediaScannerConnection.disconnect();
                }
            }

        };
    }

    /**
     * Backs the thumbnail list with the fragment's shared image list plus one extra trailing row
     * for the add button.
     */
    public final class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The same list object as the fragment's images field, so changes here are seen by
         * getAdvertImages and by saved state.
         */
        private final List<IMarktImage> images;

        public ImageListAdapter(List<IMarktImage> images) {
            this.images = images;
        }

        public final void addImage(final String imagePath) {
            // While an unresolved remote image exists, the add is deferred until the temporary
            // images arrive.
            if (needTemporaryImages()) {
                CreateAdvertImagesFragment.this.retrieveTemporaryImages(new Runnable() {
                    @Override
                    public void run() {
                        // The replay calls addImage again, which re-checks needTemporaryImages
                        // against the replaced list.
                        addImage(imagePath);
                    }
                });
            } else {
                images.add(new LocalMarktImage(imagePath));
                this.notifyDataSetChanged();
            }
        }

        public final void removeImage(final int position) {
            // A list with one image is changed directly, without first fetching temporary images.
            if (images.size() > 1 && needTemporaryImages()) {
                CreateAdvertImagesFragment.this.retrieveTemporaryImages(new Runnable() {
                    @Override
                    public void run() {
                        // Replayed later with the same position, applied to the list as replaced
                        // by the request result.
                        removeImage(position);
                    }
                });
            } else {
                images.remove(position);
                this.notifyDataSetChanged();
            }
        }

        /**
         * Clearing and refilling keeps the same list object, so the fragment's images field stays
         * in sync with the adapter.
         */
        final void replaceImages(List<IMarktImage> newImages) {
            this.images.clear();
            this.images.addAll(newImages);
            this.notifyDataSetChanged();
        }

        public IMarktImage getAdvertImage(int position) {
            return images.get(position);
        }

        @Override
        public int getItemCount() {
            // One more than the image count. The extra row is the add button.
            return this.images.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the add button. Its resource id doubles as the view type, and
            // every image row uses type 0.
            if (position == getItemCount() - 1) {
                // last element is add button
                return R.id.selectImage_button_addPhoto;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            switch(viewType) {
                case R.id.selectImage_button_addPhoto:
                    // Wraps the one add-photo view inflated in onCreateView, rather than inflating
                    // a new one.
                    viewHolder = new AddButtonViewHolder(CreateAdvertImagesFragment.this.addPhotoButton);
                    break;
                default:
                    View itemView = layoutInflater.inflate(R.layout.create_advert_image_item, parent, false);
                    viewHolder = new ImageViewHolder(itemView);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Add-button holders need no binding. Image rows show the original image of the
            // matching list entry.
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder imageViewHolder = (ImageViewHolder)holder;

                final IMarktImage image =
                        CreateAdvertImagesFragment.this.imageListAdapter.getAdvertImage(position);
                imageViewHolder.imageView.setImage(image.getOriginal());

            }
        }
    }

    /**
     * Sets its own listener on the same inner button the fragment registered in onCreateView,
     * replacing that one. Both paths run checkStorage and then launchPhotoSelection.
     */
    private class AddButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View addButton;

        public AddButtonViewHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.selectImage_button_addPhoto);
            addButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == addButton) {
                if (checkStorage()) {
                    launchPhotoSelection();
                }
            }
        }

    }

    /**
     * One thumbnail row with a delete button. Deleting goes through the adapter so the
     * temporary-images rule applies.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final MarktImageView imageView;
        final ImageButton deleteButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (MarktImageView)itemView.findViewById(R.id.createAdvert_imageItem_image);
            deleteButton = (ImageButton)itemView.findViewById(R.id.createAdvert_imageItem_deleteButton);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == deleteButton) {
                // The holder's current position in the adapter decides which image is removed.
                imageListAdapter.removeImage(getPosition());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // persist the image list and the last camera file
        CreateAdvertImagesFragment.InstanceState state = CreateAdvertImagesFragment.InstanceState.save(this);
        // Saved before super so the fragment's own state is included in the same Bundle.
        outState.putSerializable(SAVED_INSTANCE_STATE, state);

        super.onSaveInstanceState(outState);
    }

    /**
     * Serializable snapshot of the fields that must survive recreation: the pending camera file,
     * the advert id and the image list.
     */
    private static final class InstanceState implements Serializable {

        public static final InstanceState save(CreateAdvertImagesFragment fragment) {
            final InstanceState state = new InstanceState();
            state.lastImageFile = fragment.lastImageFile;
            state.advertId = fragment.advertId;
            // Keeps a reference to the fragment's list, not a copy.
            state.images = fragment.images;
            return state;
        }

        private File lastImageFile;

        private String advertId;

        private List<IMarktImage> images;

        /**
         * Called from onCreateView before the adapter is built, so the restored list becomes the
         * adapter's backing list.
         */
        final void load(CreateAdvertImagesFragment fragment) {
            fragment.lastImageFile = this.lastImageFile;
            fragment.advertId = this.advertId;
            fragment.images = this.images;
        }
    }

}
