package de.calrovan.android.classifieds.service.advertupload;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.CreateTemporaryAdvertImageRequest;
import de.calrovan.android.classifieds.webservice.MarktWebserviceRequest;
import de.calrovan.android.classifieds.webservice.SetAdvertImagesRequest;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Uploads {@link IMarktImage} objects which belong to an {@link Advert} and sets them as
 * the images of the advert. The upload is run using {@link #start()}.
 */
public final class ImageUpload implements Serializable {

    /**
     * Uploads travel serialized in intent extras and pending intents. Changing this value stops
     * earlier serialized uploads from being deserialized.
     */
    private static final long serialVersionUID = -6459378645546176189L;
    private final Advert advert;
    private final LinkedList<IMarktImage> images;
    private final List<String> imageUuids;
    private final int imageCount;
    /**
     * Transient, so it is null after deserialization. It must be set again before start(), because
     * calculateProgress calls it unconditionally.
     */
    private transient UploadProgressListener progressListener;
    /**
     * Serialized with the upload, so a resumed upload continues from the step that failed.
     */
    private ImageUploadState state;
    private WebserviceFault fault;

    public final static ImageUpload newUpload(Advert advert, List<IMarktImage> images) {
        return new ImageUpload(advert, images);
    }

    /**
     * Creates a new upload. Creating this object does not start the actual upload. This is done
     * using {@link #start()}.
     * @param advert Advert to which the images shall be added. Must not be null.
     * @param images List of {@link IMarktImage}s to upload. Can be null.
     */
    ImageUpload(Advert advert, List<IMarktImage> images) {
        if (advert == null) {
            throw new IllegalArgumentException("Advert argument must not be null.");
        }
        this.advert = advert;
        this.images = new LinkedList<IMarktImage>();
        if (images != null) {
            this.images.addAll(images);
        }
        imageUuids = new ArrayList<String>();
        // The LinkedList is the only place which has to be inspected later to find out what
        // still has to be uploaded. This field remembers how many images are processed by
        // the upload, this is important to calculate the progress of particular steps.
        imageCount = this.images.size();
        // An empty list ends at once in DONE with no webservice call. This also keeps imageCount
        // above zero whenever the UPLOAD_IMAGE branch divides by it.
        state = this.images.isEmpty() ? ImageUploadState.DONE : ImageUploadState.UPLOAD_IMAGE;
    }

    /**
     * Reports a fraction from 0 to 1 and a status text. Image uploads share 0.925, and the last
     * 0.075 is reached only when setting the images is done.
     */
    private final void calculateProgress() {
        final float percent;
        if (state.isEnd) {
            percent = 1f;
        } else if (state == ImageUploadState.SET_IMAGES) {
            /*
             * The upload consists of two parts: uploading the images, and setting them
             * for the advert. From the user perspective the images are not finished after
             * uploading them, but once they are attached to the advert, therefore the
             * 100% progress is only set when this task is finished.
             */
            percent = 0.925f;
        } else if (state == ImageUploadState.UPLOAD_IMAGE) {
            /*
             * Image uploads are complex operations in general, we cannot predict when
             * they are finished and how much data has already been transmitted. But we
             * have an indicator which tells us when the images have been transferred:
             * when they are still in the process of being uploaded, they are included in
             * the images field of this class. Therefore, calculating the progress of this
             * task it is good enough to give one nth of "uploadImage" progress to each
             * image, and estimating the overall progress by adding the progress of each
             * image upload task.
             */
            float uploadImageCost = 0.925f / imageCount;
            // For example, 4 images with 3 still pending give a cost of 0.23125 and percent
            // 0.925 - 0.69375 = 0.23125.
            percent = 0.925f - uploadImageCost * images.size();
        } else {
            percent = 1f;
        }
        final String status;
        switch (state) {
        case SET_IMAGES:
            status = Application.getContext().getString(
                    R.string.imageUpload_progress_settingImages);
            break;
        case UPLOAD_IMAGE:
            // Number of the image being uploaded, counted from 1: 4 images with 3 pending show 2
            // of 4.
            status = Application.getContext().getString(
                    R.string.imageUpload_progress_uploadingImage, imageCount + 1
                            - images.size(), imageCount);
            break;
        default:
            status = "";
            break;
        }
        progressListener.progress(percent, status);
    }

    /**
     * Simple state machine.
     */
    final ImageUploadState start() {
        // Reports the starting progress before any step. For an empty upload this is the only
        // report.
        calculateProgress();
        // Every step changes the state, and the error states are end states, so the loop also ends
        // after a failure.
        while (!state.isEnd) {
            switch (state) {
            case SET_IMAGES:
                setImages();
                break;
            case UPLOAD_IMAGE:
                uploadNextImage();
                break;
            default:
                throw new IllegalStateException("Don't know how to handle state "
                        + state.name());
            }
            calculateProgress();
        }
        return state;
    }

    /**
     * Only the head of the list is handled, and it is removed only on success. A failed image
     * therefore stays first and is tried again after resumeAborted.
     */
    private final void uploadNextImage() {
        fault = null;
        final IMarktImage image = images.getFirst();
        // Images already on the server are not uploaded again. Their existing UUID is kept at the
        // same place in the list order.
        if (image instanceof RemoteMarktImage) {
            RemoteMarktImage rem = (RemoteMarktImage) image;
            String uuid = rem.getUUID();
            if (Assert.isEmpty(uuid)) {
                throw new IllegalArgumentException(
                        "RemoteMarktImage without uuid scheduled for upload.");
            }
            imageUuids.add(uuid);
            images.removeFirst();
            state = images.isEmpty() ? ImageUploadState.SET_IMAGES
                    : ImageUploadState.UPLOAD_IMAGE;
        } else if (image instanceof LocalMarktImage) {
            final String path = ((LocalMarktImage) image).getImagePath();
            final MarktWebserviceRequest<String> createTemporaryAdvertImage = new CreateTemporaryAdvertImageRequest(
                    new File(path));
            try {
                // Blocks the calling thread until the server returns the temporary image's UUID.
                final Future<String> future = createTemporaryAdvertImage.submitAndGet();
                final String uuid = future.get();
                imageUuids.add(uuid);
                images.removeFirst();
                state = images.isEmpty() ? ImageUploadState.SET_IMAGES
                        : ImageUploadState.UPLOAD_IMAGE;
            } catch (Exception e) {
                // A WebserviceFault is kept for getFault(). Any other failure leaves fault null.
                if (e instanceof ExecutionException
                        && e.getCause() instanceof WebserviceFault) {
                    fault = (WebserviceFault) e.getCause();
                    state = ImageUploadState.UPLOAD_IMAGE_ERROR;
                } else {
                    state = ImageUploadState.UPLOAD_IMAGE_ERROR;
                }
            }
        } else {
            throw new IllegalStateException("Unknown image type scheduled for upload: "
                    + image.getClass().getCanonicalName());
        }
    }

    /**
     * Sends all collected UUIDs in the order of the original image list.
     */
    private final void setImages() {
        fault = null;
        final SetAdvertImagesRequest setAdvertWebservice = new SetAdvertImagesRequest(
                advert.getAdvertId(), imageUuids);
        try {
            final Future<Void> future = setAdvertWebservice.submitAndGet();
            future.get();
            state = ImageUploadState.DONE;
        } catch (Exception e) {
            if (e instanceof ExecutionException
                    && e.getCause() instanceof WebserviceFault) {
                fault = (WebserviceFault) e.getCause();
                state = ImageUploadState.SET_IMAGES_ERROR;
            } else {
                state = ImageUploadState.SET_IMAGES_ERROR;
            }
        }
    }

    /**
     * An {@link UploadProgressListener} can be used to keep track of the upload progress.
     * @param progressListener Listener which gets an update for each step in the upload
     *            process.
     */
    final void setProgressListener(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Only error states change. Running or finished uploads stay as they are.
     */
    public final void resumeAborted() {
        switch (state) {
        case UPLOAD_IMAGE_ERROR:
            state = ImageUploadState.UPLOAD_IMAGE;
            break;
        case SET_IMAGES_ERROR:
            state = ImageUploadState.SET_IMAGES;
            break;
        default: // do nothing in the other states
            break;
        }
    }

    public final Advert getAdvert() {
        return advert;
    }

    public final WebserviceFault getFault() {
        return fault;
    }
}
