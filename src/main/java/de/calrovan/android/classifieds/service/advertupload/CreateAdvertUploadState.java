/*
 * The steps and outcomes of a create-advert upload; CreateAdvertUpload.start loops until it
 * reaches a state whose isEnd is true.
 */
package de.calrovan.android.classifieds.service.advertupload;

/* package */enum CreateAdvertUploadState {

    UPLOAD_IMAGES(false),

    UPLOAD_IMAGES_ERROR(true),

    ACTIVATE_ADVERT(false),

    ACTIVATE_ADVERT_ERROR(true),

    ACTIVATED(true),

    ACTIVATED_DELAYED(true),

    ACTIVATION_MAIL_SENT(true);

    final boolean isEnd;

    private CreateAdvertUploadState(final boolean isEnd) {
        this.isEnd = isEnd;
    }
}
