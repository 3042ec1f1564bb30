/*
 * Uploads an image file as the company image, reusing UploadUserImageRequest with the
 * uploadCompanyImage service.
 */
package de.calrovan.android.classifieds.webservice;

import java.io.File;

public class UploadCompanyImageRequest extends UploadUserImageRequest {

  public UploadCompanyImageRequest(final File imageFile) {
    super("uploadCompanyImage", imageFile);
  }

}
