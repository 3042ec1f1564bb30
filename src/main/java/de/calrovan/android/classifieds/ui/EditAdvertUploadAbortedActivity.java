/*
 * Shows why a queued image upload for an advert edit failed and lets the user retry it or drop it.
 * It reads the ImageUpload from the intent and shows the advert subject. It then shows either a
 * network-error text, when the upload has no fault, or the web service fault's messages. Either
 * button cancels the notification whose id came in the intent and closes the screen. Retry also
 * sends the same upload back to EditAdvertUploadService, marked as resumed.
 */
package de.calrovan.android.classifieds.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.service.advertupload.EditAdvertUploadService;
import de.calrovan.android.classifieds.service.advertupload.ImageUpload;

/**
 * Activity zeigt die Fehler an, die beim Anzeigen-Bearbeiten aufgetreten sind.
 */
public final class EditAdvertUploadAbortedActivity extends TrackingActivity implements View.OnClickListener{

    /** Abgebrochener Upload. {@link ImageUpload} */
    public static final String INTENT_EXTRA_ABORTED_UPLOAD	= "EditAdvertUploadAbortedActivity_IntentExtra_AbortedUpload";

    /** ID der Benachrichtung. {@link Integer} */
    public static final String INTENT_EXTRA_NOTIFICATION_ID	= "EditAdvertUploadAbortedActivity_IntentExtra_NotificationId";

    private TextView textView_whichAdvert;
    private TextView textView_whichError;
    private TextView textView_webserviceFault;

    private Button retryButton;
    private Button cancelButton;
    
    @Override
    protected final void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	setTitle(R.string.editAdvertUploadAborted_title);
	setContentView(R.layout.upload_aborted);

	// The upload extra must be set, because its advert and fault are read right away.
	final ImageUpload abortedUpload = (ImageUpload)getIntent().getSerializableExtra(INTENT_EXTRA_ABORTED_UPLOAD);

	textView_whichAdvert = (TextView)findViewById(R.id.uploadAborted_text_whichAdvert);
	textView_whichAdvert.setText(TextUtils.expandTemplate(getResources().getString(R.string.editAdvertUploadAborted_text_whichAdvert), abortedUpload.getAdvert().getSubject()));

	textView_whichError = (TextView)findViewById(R.id.uploadAborted_text_whichError);

	textView_webserviceFault = (TextView)findViewById(R.id.uploadAborted_text_webserviceFault);

	//	Uploadfehler wurde durch Netzwerkverbindungsfehler verursacht:
	if(abortedUpload.getFault() == null){
            // A missing fault is treated as a network error, and the fault text view is hidden.
            textView_whichError.setText(R.string.uploadAborted_text_networkError);
            textView_webserviceFault.setVisibility(View.GONE);
	}else{
            textView_whichError.setText(R.string.uploadAborted_text_webserviceFault);
            // The fault's formatted messages are shown, and the view is made visible to show them.
            textView_webserviceFault.setText(abortedUpload.getFault().getFormattedUserMessages());
            textView_webserviceFault.setVisibility(View.VISIBLE);
	}
	
	retryButton	= (Button)findViewById(R.id.uploadAborted_buttonRetry);
	retryButton.setOnClickListener(this);
	
	cancelButton	= (Button)findViewById(R.id.uploadAborted_buttonCancel);
	cancelButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View view){
	// Without the extra, the id is -1 and cancel is still called with it.
	final int notificationId = getIntent().getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, -1);
	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	notificationManager.cancel(notificationId);
	// finish only schedules the close, so the retry code below still runs.
	finish();
	
	// Cancel needs no branch of its own: it only clears the notification and closes the screen,
	// and the upload is not sent again.
	if(view == retryButton){
	    //	Benutzer will Upload fortsetzen, deshalb den Upload wieder zum Service senden:	
	    final ImageUpload abortedUpload = (ImageUpload)getIntent().getSerializableExtra(INTENT_EXTRA_ABORTED_UPLOAD);
	    final Intent uploadServiceIntent = new Intent(getApplicationContext(), EditAdvertUploadService.class);
	    // Same extra key that EditAdvertActivity uses for a first upload, so the service takes the
	    // aborted upload the same way.
	    uploadServiceIntent.putExtra("EditAdvertUploadService_IntentExtra_Upload", abortedUpload);
	    //	Upload wurde schonmal abgebrochen
	    uploadServiceIntent.putExtra("EditAdvertUploadService_IntentExtra_ResumeAborted", true);
	    startService(uploadServiceIntent);
	}
    }

}
