/*
 * Callback that reports upload progress for a single media item.
 */
package de.calrovan.android.classifieds.service.advertupload;

public interface UploadProgressListener {
    void progress(float percentDone, String mediaItemId);
}
