/*
 * Shows the confirmation screen after an advert was created. It reads the finished upload and two
 * flags from the launching intent and picks one of three title and text pairs. It puts the advert
 * subject and advert id into the chosen text and closes when OK is pressed.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.service.advertupload.CreateAdvertUpload;

/**
 * Diese Activity wird als Reaktion auf eine erfolgreich abgeschlossene Anzeigen-Erstellung gestartet.
 */
public final class CreateAdvertUploadSuccessActivity extends TrackingActivity implements View.OnClickListener {

    /** Gesetzt, wenn eine Mail mit Aktivierungslink gesendet wurde. */
    public static final String INTENT_EXTRA_ACTIVATION_MAIL_SENT = "CreateAdvertUploadSuccessActivity_IntentExtra_ActivationMailSent";

    /**
     * Gesetzt, wenn die Anzeige verzögert freigeschaltet wird.
     */
    public static final String INTENT_EXTRA_ADVERT_IS_DELAYED = "CreateAdvertUploadSuccessActivity_IntentExtra_AdvertIsDelayed";

    /** Erfolgreich abgeschlossener Upload. {@link CreateAdvertUpload} */
    public static final String INTENT_EXTRA_SUCCESFULL_UPLOAD = "CreateAdvertUploadSuccessActivity_IntentExtra_SuccessfullUpload";
	
    
    private TextView textView;
    private Button okButton;

    @Override
    protected final void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	setContentView(R.layout.create_advert_upload_success);

	
	// The upload extra must be set: every branch below calls methods on it, so an intent without
	// it fails here with a NullPointerException.
	final CreateAdvertUpload successfullUpload		= (CreateAdvertUpload)getIntent().getSerializableExtra(INTENT_EXTRA_SUCCESFULL_UPLOAD);
	// Missing flags default to false, so an intent that carries only the upload gets the plain
	// success texts.
	final boolean activationMailSent			= getIntent().getBooleanExtra(INTENT_EXTRA_ACTIVATION_MAIL_SENT, false);
	final boolean advertIsDelayed                           = getIntent().getBooleanExtra(INTENT_EXTRA_ADVERT_IS_DELAYED, false);
	
	// The flags are checked in order: if both are set, the activation-mail texts win over the
	// delayed ones.
	final int idTextTitle;
	final CharSequence text;
	//	Anzeige mit Aktivierungslink erstellt:
	if(activationMailSent){
            idTextTitle     = R.string.createAdvertUploadSuccessActivationMailSent_title;
            // TextUtils.expandTemplate replaces ^1 with the subject and ^2 with the advert id in
            // the resource text. The same two values are passed in every branch.
            text            = TextUtils.expandTemplate(getResources().getText(R.string.createAdvertUploadSuccessActivationMailSent_text), successfullUpload.getAdvert().getSubject(), successfullUpload.getAdvertId());
	}else if (advertIsDelayed) {
            idTextTitle     = R.string.createAdvertUploadSuccessButDelayed_title;
            text            = TextUtils.expandTemplate(getResources().getText(R.string.createAdvertUploadSuccessButDelayed_text), successfullUpload.getAdvert().getSubject(), successfullUpload.getAdvertId());
        }else{
            idTextTitle     = R.string.createAdvertUploadSuccess_title;
            text            = TextUtils.expandTemplate(getResources().getText(R.string.createAdvertUploadSuccess_text), successfullUpload.getAdvert().getSubject(), successfullUpload.getAdvertId());
	}
        setTitle(idTextTitle);
	
	textView = (TextView)findViewById(R.id.createAdvertUploadSuccess_text);
	textView.setText(text);

	// The OK button is the only view registered with this listener, so onClick needs no view
	// check.
	okButton		= (Button)findViewById(R.id.createAdvertUploadSuccess_buttonOk);
	okButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v){
	finish();
    }

}
