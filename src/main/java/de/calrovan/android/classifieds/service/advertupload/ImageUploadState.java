/*
 * States of an image upload: isEnd stops the start loop, only DONE is a success, and error states
 * can be resumed.
 */
package de.calrovan.android.classifieds.service.advertupload;

enum ImageUploadState {
    UPLOAD_IMAGE(false, false),
    UPLOAD_IMAGE_ERROR(true, false),
    SET_IMAGES(false, false),
    SET_IMAGES_ERROR(true, false),
    DONE(true, true);
    
    final boolean isEnd, isSuccess;
    
    private ImageUploadState(boolean isEnd, boolean isSuccess) {
        this.isEnd = isEnd;
        this.isSuccess = isSuccess;
    }
}
