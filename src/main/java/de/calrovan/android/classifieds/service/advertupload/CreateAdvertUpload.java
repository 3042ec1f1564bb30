package de.calrovan.android.classifieds.service.advertupload;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.ActivateAdvertRequest;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Class containing all necessary objects for creating an advert on the internet. For this its
 * {@link #start()} method has to be invoked.
 * 
 */
public final class CreateAdvertUpload implements Serializable {

    private static final long serialVersionUID = -5713548347048692961L;

    /**
     * Maps image progress onto the overall bar: with UPLOAD_IMAGES_COST 0.925, an image ratio of
     * 0.5 reports 0 + 0.925 * 0.5 = 0.4625. It is Serializable because it is a field of the
     * serializable upload, and it reads the outer progressListener only when called.
     */
    final class ImageUploadProgressListener implements UploadProgressListener, Serializable {

        private static final long serialVersionUID = 9153335968731692390L;

        @Override
        public void progress(final float ratio, final String message) {

            progressListener.progress(UPLOAD_IMAGES_PROGRESS
                    + UPLOAD_IMAGES_COST * ratio, message);
        }
    }

    private static final float NO_PROGRESS = 0;

    private static final float FULL_PROGRESS = 1;
    private static final float UPLOAD_IMAGES_PROGRESS = NO_PROGRESS;
    private static final float ACTIVATE_ADVERT_COST = 0.075f;
    /**
     * 1 - 0 - 0.075 = 0.925, so images fill 0 to 0.925 and activation takes the last 0.075.
     */
    private static final float UPLOAD_IMAGES_COST = FULL_PROGRESS - UPLOAD_IMAGES_PROGRESS
            - ACTIVATE_ADVERT_COST;

    private final Advert advert;
    private CreateAdvertUploadState state;
    private ImageUpload imageUpload;
    private final boolean shareOnFacebook;
    private WebserviceFault fault;
    /**
     * Not carried over when the upload is serialized into an intent, so setProgressListener must
     * be called on each copy before start().
     */
    private transient UploadProgressListener progressListener;
    private ImageUploadProgressListener imageUploadProgressListener = new ImageUploadProgressListener();

    private CreateAdvertUpload(final Advert advert, final List<IMarktImage> uploadImages,
            final boolean shareOnFacebook) {
        if (advert == null) {
            throw new IllegalArgumentException("Advert argument must not be null.");
        }
        this.advert = advert;
        this.imageUpload = new ImageUpload(advert, uploadImages);
        this.shareOnFacebook = shareOnFacebook;
        // With no images the upload begins directly at activation and skips the image step.
        this.state = Assert.isEmpty(uploadImages) ? CreateAdvertUploadState.ACTIVATE_ADVERT
                : CreateAdvertUploadState.UPLOAD_IMAGES;
    }

    /**
     * Creates a new create advert upload object.
     * 
     * @param advert the advert to upload
     * @param uploadImages the images of the advert
     * @param shareOnFacebook share advert on facebook
     * @return the new upload, not <code>null</code>
     */
    public static CreateAdvertUpload newUpload(final Advert advert,
            final List<IMarktImage> uploadImages, final boolean shareOnFacebook) {

        CreateAdvertUpload createAdvertUpload = new CreateAdvertUpload(advert, uploadImages,
                shareOnFacebook);
        return createAdvertUpload;
    }

    /**
     * Calculates the current progress and notifies the registered {@link UploadProgressListener}.
     */
    private final void calculateProgress() {
        float progress;
        // UPLOAD_IMAGES reports 0, ACTIVATE_ADVERT reports 0.925, and every end state, error
        // states included, reports 1.
        if (state.isEnd) {
            progress = FULL_PROGRESS;
        } else if (state == CreateAdvertUploadState.ACTIVATE_ADVERT) {
            progress = FULL_PROGRESS - ACTIVATE_ADVERT_COST;
        } else if (state == CreateAdvertUploadState.UPLOAD_IMAGES) {
            progress = NO_PROGRESS;
        } else {
            progress = FULL_PROGRESS;
        }

        // End states have no case below, so they report an empty message.
        String progressMessage = "";
        switch (state) {
            case ACTIVATE_ADVERT:
                progressMessage = Application.getContext().getString(
                        R.string.createAdvertUploadService_foregroundNotification_activatingAdvert);
                break;
            case UPLOAD_IMAGES:
                progressMessage = Application.getContext()
                        .getString(
                                R.string.createAdvertUploadService_foregroundNotification_uploadingImages);
        }

        progressListener.progress(progress, progressMessage);
    }

    /**
     * Starts the upload.
     * 
     * @return the final state of the upload
     */
    /* package */final CreateAdvertUploadState start() {
        // Reports the starting point before the first step runs.
        calculateProgress();
        // UPLOAD_IMAGES always leads to ACTIVATE_ADVERT or UPLOAD_IMAGES_ERROR, and
        // ACTIVATE_ADVERT always leads to an end state, so the loop runs at most two steps.
        while (!state.isEnd) {
            switch (state) {
                case ACTIVATE_ADVERT:
                    activateAdvert();
                    break;
                case UPLOAD_IMAGES:
                    uploadImages();
                    break;
                default:
                    // Reached only by a non-end state that has no handler here.
                    throw new IllegalStateException("Don't know how to handle state "
                            + state.name());
            }
            calculateProgress();
        }

        return state;
    }

    /**
     * Activates the advert on the remote system (using {@link ActivateAdvertRequest}).
     */
    private final void activateAdvert() {
        // Clears a fault left by an earlier attempt, so a resumed activation does not report it
        // again.
        fault = null;

        ActivateAdvertRequest requester = new ActivateAdvertRequest(advert.getAdvertId());

        try {
            // get the result of the advert activation
            Future<ActivateAdvertRequest.Result> activationResultFuture = requester
                    .submitAndGet();
            // get() blocks until the request finishes. Any result other than the two checked here
            // counts as ACTIVATED.
            if (activationResultFuture.get() == ActivateAdvertRequest.Result.ACTIVATION_MAIL_SENT) {
                state = CreateAdvertUploadState.ACTIVATION_MAIL_SENT;
            } else {
                if (activationResultFuture.get() == ActivateAdvertRequest.Result.ACTIVATED_DELAYED) {
                    state = CreateAdvertUploadState.ACTIVATED_DELAYED;
                } else {
                    state = CreateAdvertUploadState.ACTIVATED;
                }
            }
        } catch (Exception e) {
            // Only a WebserviceFault cause is kept. Any other exception still ends in the error
            // state, but with fault left null.
            if (e instanceof ExecutionException && e.getCause() instanceof WebserviceFault) {
                fault = (WebserviceFault) e.getCause();
                state = CreateAdvertUploadState.ACTIVATE_ADVERT_ERROR;
            } else {
                state = CreateAdvertUploadState.ACTIVATE_ADVERT_ERROR;
            }
        }
    }

    /**
     * Uploads the images for this advert, basically a delegation to
     * {@link ImageUpload#start()}. Furthermore cares for calculating the progress and
     * passing the return value to the current state.
     */
    private void uploadImages() {
        imageUpload.setProgressListener(imageUploadProgressListener);
        ImageUploadState imageResult = imageUpload.start();
        // set the new state according to the result of the images upload
        state = imageResult.isSuccess ? CreateAdvertUploadState.ACTIVATE_ADVERT
                : CreateAdvertUploadState.UPLOAD_IMAGES_ERROR;

        // Always overwrites the fault, so after a successful image step it holds whatever
        // ImageUpload reports.
        fault = imageUpload.getFault();
    }

    /**
     * Sets the progress listener the be notified about the progress.
     * 
     * @param progressListener a progress listener, not <code>null</code>
     */
    /* package */final void setProgressListener(final UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Resumes an aborted upload.
     */
    public final void resumeAborted() {
        // Only the two error states are moved back to their step. Success states and running
        // states stay unchanged, so start() returns them at once.
        switch (state) {
            case ACTIVATE_ADVERT_ERROR:
                this.state = CreateAdvertUploadState.ACTIVATE_ADVERT;
                break;
            case UPLOAD_IMAGES_ERROR:
                this.state = CreateAdvertUploadState.UPLOAD_IMAGES;
                // The image upload is resumed too, so it can continue from where it stopped.
                this.imageUpload.resumeAborted();
                break;
            default:
                // do nothing in this case
                break;
        }
    }

    public final Advert getAdvert() {
        return advert;
    }

    /**
     * Convenient method for getting the advert id of the created advert.
     * 
     * @return the advert id
     */
    public final String getAdvertId() {
        return advert.getAdvertId();
    }

    /**
     * Returns the webservice fault of the last failed step.
     * 
     * @return the fault or <code>null</code>.
     */
    public final WebserviceFault getFault() {
        return fault;
    }

    /**
     * Returns whether the advert shall be shared on facebook after creating it.
     * 
     * @return <code>true</code> if the advert shall be shared on facebook, <code>false</code>
     *         otherwise.
     */
    public final boolean isShareOnFacebook() {
        return shareOnFacebook;
    }
}
