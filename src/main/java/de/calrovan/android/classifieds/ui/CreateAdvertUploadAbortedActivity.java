/*
 * Shows the user why a background advert upload was aborted and offers a retry or a cancel. The
 * aborted upload and a notification id arrive as intent extras. Whether the upload has a fault
 * picks between a network-error text and the webservice's formatted messages. Both buttons cancel
 * the notification and finish; retry additionally restarts the upload service with the same upload
 * and a resume flag.
 */
package de.calrovan.android.classifieds.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUpload;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUploadService;

public final class CreateAdvertUploadAbortedActivity extends TrackingActivity implements View.OnClickListener {

  public static final String INTENT_EXTRA_ABORTED_UPLOAD = "CreateAdvertUploadAbortedActivity_IntentExtra_AbortedUpload";
  public static final String INTENT_EXTRA_NOTIFICATION_ID = "CreateAdvertUploadAbortedActivity_IntentExtra_NotificationId";
  private TextView textView_whichAdvert;
  private TextView textView_whichError;
  private TextView textView_webserviceFault;
  private Button retryButton;
  private Button cancelButton;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.createAdvertUploadAborted_title);
    setContentView(R.layout.upload_aborted);

    // The extra must be present; the subject lookup below dereferences it.
    final CreateAdvertUpload abortedUpload = (CreateAdvertUpload) getIntent().getSerializableExtra(
        INTENT_EXTRA_ABORTED_UPLOAD);

    textView_whichAdvert = (TextView) findViewById(R.id.uploadAborted_text_whichAdvert);
    textView_whichAdvert.setText(TextUtils.expandTemplate(
        getResources().getText(R.string.createAdvertUploadAborted_text_whichAdvert),
        abortedUpload.getAdvert().getSubject()));

    textView_whichError = (TextView) findViewById(R.id.uploadAborted_text_whichError);
    textView_webserviceFault = (TextView) findViewById(R.id.uploadAborted_text_webserviceFault);

    // No fault means the webservice never answered, so the screen shows the network-error text and
    // hides the fault view.
    if (abortedUpload.getFault() == null) {
      textView_whichError.setText(R.string.uploadAborted_text_networkError);
      textView_webserviceFault.setVisibility(View.GONE);
    } else {
      textView_whichError.setText(R.string.uploadAborted_text_webserviceFault);
      textView_webserviceFault.setText(abortedUpload.getFault().getFormattedUserMessages());
      textView_webserviceFault.setVisibility(View.VISIBLE);
    }

    retryButton = (Button) findViewById(R.id.uploadAborted_buttonRetry);
    retryButton.setOnClickListener(this);
    cancelButton = (Button) findViewById(R.id.uploadAborted_buttonCancel);
    cancelButton.setOnClickListener(this);
  }

  @Override
  public final void onClick(View v) {
    // Defaults to -1 when the extra is missing; the cancel call is made either way.
    final int notificationId = getIntent().getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, -1);
    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(notificationId);

    // The activity finishes before the service starts, so the retry runs without this screen.
    finish();

    /*
     * If user desires to retry submission, resume the aborted upload.
     */

    if (v == retryButton) {
      // The upload is read again from the intent, so the same serialized upload is resent
      // unchanged.
      final CreateAdvertUpload abortedUpload = (CreateAdvertUpload) getIntent().getSerializableExtra(
          INTENT_EXTRA_ABORTED_UPLOAD);

      final Intent uploadServiceIntent = new Intent(getApplicationContext(), CreateAdvertUploadService.class);
      uploadServiceIntent.putExtra("CreateAdvertUploadService_IntentExtra_Upload", abortedUpload);
      // Tells the service to resume the aborted upload rather than treat it as a new one.
      uploadServiceIntent.putExtra("CreateAdvertUploadService_IntentExtra_ResumeAborted", true);
      startService(uploadServiceIntent);
    }
  }
}
