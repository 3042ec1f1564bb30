/*
 * Uploads an image file as the profile image, reusing UploadUserImageRequest with the
 * uploadProfileImage service.
 */
package de.calrovan.android.classifieds.webservice;

import java.io.File;

public class UploadProfileImageRequest extends UploadUserImageRequest {

  public UploadProfileImageRequest(final File imageFile) {
    super("uploadProfileImage", imageFile);
  }

}
