/*
 * Lets a user edit an existing advert, reusing the create-advert form of the superclass. On
 * resume, if the advert is not loaded yet, it takes the advert id from the intent and finishes if
 * there is none. Otherwise it requests the user's own editable advert from the web service. A
 * loaded advert prefills the form. If the logged-in user is not the owner, a login is demanded,
 * and a failed or cancelled login closes the screen. Saving sends an EditAdvertRequest, hands
 * images that still need uploading to EditAdvertUploadService, and finishes with a result after a
 * success dialog. The fetch state survives recreation through InstanceState.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.interstitial.Slot;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.service.advertupload.EditAdvertUploadService;
import de.calrovan.android.classifieds.service.advertupload.ImageUpload;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.EditAdvertRequest;
import de.calrovan.android.classifieds.webservice.GetAdvertRequestParams;
import de.calrovan.android.classifieds.webservice.MarktRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Overrides createAdvert so that the form data goes to the server as a change to the loaded advert
 * instead of as a new advert.
 */
public class EditAdvertActivity extends CreateAdvertActivity {

    /**
     * Pakete für die Intents mit denen diese Activity gestartet wird.
     */
    public static final String INTENT_EXTRAS = "EditAdvertActivity_IntentExtras";

    /**
     * Bundle key under which onSaveInstanceState stores the InstanceState and
     * onLoadSavedInstanceState reads it back.
     */
    private static final String SAVED_INSTANCE_STATE = "EditAdvertActivity_SavedInstanceState";


    /**
     * {@link Intent}-Package mit Informationen die diese Activity vom Aufrufer benötigt. Wenn {@link #editAdvertId} nicht gesetzt ist wird die Activities sofort geschlossen.
     */
    public static final class IntentExtras implements Serializable{

	/**
	 * Carries a null advert id and stands in when the intent, its extras bundle or the
	 * INTENT_EXTRAS entry is missing. onResumeInternal then finishes instead of fetching.
	 */
	private static final IntentExtras EMPTY = new IntentExtras();

	/**
	 * Ad-Id der Anzeige, die per Web-Service geladen und im Formular angezeigt wird.
	 */
	private final String editAdvertId;

	/**
	 * Private, so a null id can only come from EMPTY. Callers must use the public constructor with
	 * a real advert id.
	 */
	private IntentExtras(){
	    this.editAdvertId	= null;
	}

	/**
	 * @param editAdvertId	Ad-Id der Anzeige, die geladen und angezeigt werden soll
	 */
	public IntentExtras(final String editAdvertId){
	    Assert.assertNotEmpty(editAdvertId);
	    this.editAdvertId = editAdvertId;
	}
    }

    /**
     * Daten, die die Activity braucht um einen orientation-Wechsel zu überleben.
     */
    public static final class InstanceState implements Serializable{

	/**
	 * A fixed serialVersionUID keeps a saved state readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -8904597156088157689L;

	private boolean advertFetched;
	private String fetchedAdvertId;
	private Long fetchedAdvertOwnerId;

	/**
	 * Copies only the three fetch fields. The request and the user manager are not saved, so after
	 * recreation a loaded advert is not fetched again.
	 */
	private static final InstanceState save(EditAdvertActivity fields){
	    InstanceState state		= new InstanceState();
	    state.advertFetched		= fields.advertFetched;
	    state.fetchedAdvertId	= fields.fetchedAdvertId;
	    state.fetchedAdvertOwnerId	= fields.fetchedAdvertOwnerId;
	    return state;
	}

	/**
	 * Writes the saved values back into the activity. With advertFetched restored to true,
	 * onResumeInternal only repeats the owner check.
	 */
	private final void load(EditAdvertActivity fields){
	    fields.advertFetched	= advertFetched;
	    fields.fetchedAdvertId	= fetchedAdvertId;
	    fields.fetchedAdvertOwnerId	= fetchedAdvertOwnerId;
	}

    }

    private final UserManager userManager;


    /**
     * Holds the running fetch, so that a new fetchAdvert call can cancel it first.
     */
    private MarktRequest<Advert> getAdvertRequest;

    /**
     * Ausgewählte Anzeige wurde erfolgreich vom Server geladen.
     */
    private boolean advertFetched;

    /**
     * <b>null</b>, bis die Anzeige erfolgreich vom Server geladen wurde ({@link #advertFetched}). Wird verwendet bei {@link #prefillEmail}.
     */
    private Long fetchedAdvertOwnerId;

    /**
     * <b>null</b>, bis die Anzeige erfolgreich vom Markt gezogen wurde.
     */
    private String fetchedAdvertId;

    /**
     * The user manager is obtained once here and is read for every owner and login check.
     */
    public EditAdvertActivity(){
	super(false);
	
	userManager = PulseFactory.getUserManager();
    }

    
    /**
     * Sharing is turned off for edits, and onContentSet also hides the matching checkbox.
     */
    @Override
    protected boolean isShareOnFacebookEnabled(){
	return false;
    }
    
    @Override
    public void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(getString(R.string.editAdvert_title_editAdvert, getIntentExtras().editAdvertId));
        setUpIconEnabled(true);
        
        findViewById(R.id.createAdvert_checkbox_shareOnFacebook).setVisibility(View.GONE);
        
        // Saved state is only loaded when the activity is recreated. On a fresh start the fetch
        // fields stay false or null.
        if(savedInstanceState != null){
            onLoadSavedInstanceState(savedInstanceState);
        }
    }

    private void onLoadSavedInstanceState(Bundle savedInstanceState){
	final InstanceState state = (InstanceState)savedInstanceState.get(SAVED_INSTANCE_STATE);
	// A bundle without the entry leaves the fields as they are.
	if(state != null){
	    state.load(this);
	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
	final InstanceState state = InstanceState.save(this);
	outState.putSerializable(SAVED_INSTANCE_STATE, state);
	super.onSaveInstanceState(outState);
    }

    
    @Override
    protected void onResumeInternal() {
        super.onResumeInternal();
        // After a load, including a restored one, each resume only re-runs the owner check. This
        // is what picks up a user who has just logged in.
        if(advertFetched){
            prefillEmail();
        }else{
            final IntentExtras extras	= getIntentExtras();
            // An id is only missing when getIntentExtras fell back to EMPTY.
            if(extras.editAdvertId == null){
                finish();
            }else{
                fetchAdvert(extras.editAdvertId);
            }
        }
    }

    @Override
    protected boolean onActivityResultInternal(final int requestCode, final int resultCode, final Intent data) {
	final boolean returnValue;
	switch(requestCode){
            // This is the login started by onLoginRequired. A result other than OK, or a user
            // still not logged in, closes the screen. On success, prefillEmail runs again on a
            // later onResumeInternal call.
            case REQUEST_CODE_LOGIN:{
		if(resultCode != RESULT_OK){
                    finish();
                }else{
                    final User user = userManager.getUser();
                    if(!user.isLoggedIn()){
                        //	Login nicht erfolgt
                        finish();
                    }
                }
                // True marks the request code as handled here; all other codes go to the
                // superclass.
                returnValue = true;
                break;
            }
            default:{
                returnValue = super.onActivityResultInternal(requestCode, resultCode, data);
                break;
            }
	}
	
	return returnValue;
    }

    private final void fetchAdvert(final String editAdvertId){
	// An older request is cancelled so that only the newest result handler fills the form.
	if(getAdvertRequest != null){
	    getAdvertRequest.cancel();
	}
	final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.editAdvert_loadingDialog_openingAdvert));
	loadingDialog.setCancelable(true);
	// Dismissing the cancelable dialog, for example with back, while the request is still loading
	// closes the activity. A dismissal after loading has ended does nothing here.
	loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    @Override
	    public void onDismiss(DialogInterface dialog) {
		if(loadingDialog.getLoadingState().isLoading()){
		    finish();
		}
	    }
	});

	// The request asks only for the user's own, editable advert. A null result is handled as not
	// found, so an advert that exists but cannot be edited gets the same dialog.
	getAdvertRequest = new GetAdvertRequestParams(editAdvertId).setMyAdvert(true).setOnlyEditableAdvert(true).createRequest();
	getAdvertRequest.submit(new DefaultRequestResultHandler<Advert>(this) {
            @Override
            public void handleResult(Advert advert) {
                if (advert == null) {
                    onAdvertNotFound(editAdvertId);
                } else {
                    onEditedAdvertFetched(advert);
                }
            }

            // Closing the error dialog of a failed request closes the whole screen, because
            // without the advert there is nothing to edit.
            @Override
            protected void onErrorDialogDismissed(WebserviceFault fault) {
                EditAdvertActivity.this.finish();
            }
        }, loadingDialog);
    }

    /**
     * Shows the cannot-edit message with the advert id at ^1. Every dismissal, by OK or by back,
     * finishes the activity. If show throws BadTokenException, no dialog appears and this path
     * does not finish.
     */
    private final void onAdvertNotFound(final String advertId){
	//	Anzeige wurde nicht gefunden
	try{
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(TextUtils.expandTemplate(getText(R.string.editAdvert_errorDialog_cannotEditAdvert), advertId));
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(R.string.editAdvert_dialog_ok, null);
            AlertDialog errorDialog = dialogBuilder.create();
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            errorDialog.show();
	}catch(WindowManager.BadTokenException exception){
	    //	ignored
	}
    }

    /**
     * The fetch fields are set before prefillEmail, which unboxes fetchedAdvertOwnerId.
     */
    private final void onEditedAdvertFetched(final Advert advert){
	advertFetched = true;
	fetchedAdvertOwnerId		= advert.getOwnerId();
	fetchedAdvertId	= advert.getAdvertId();

	prefillWithAdvert(advert);

	prefillEmail();
    }
    
    private final void prefillEmail(){
	//	Wenn der eingeloggte Benutzer nicht der Besitzer der zu bearbeitenden Anzeige ist, muss sich der Besitzer einloggen:
	final User user = userManager.getUser();
	// Only reached once an advert is loaded, so the owner id is set. Example: owner 42 and
	// logged-in user 7 leads to the login screen; owner 42 and user 42 puts that user's email into
	// the form.
	if(fetchedAdvertOwnerId.longValue() != user.getLoginUserId()){
            onLoginRequired();
	}else{
            setEmail(user.getEmail(), true);
        }
    }
    
    private final void onLoginRequired(){
	// Both the intro text and the title of the login screen include the loaded advert id.
	LoginActivity.startForResultWithIntroText(this, getString(R.string.editAdvert_text_loginIntro, fetchedAdvertId), getString(R.string.editAdvert_title_editAdvert, fetchedAdvertId));
    }


    @Override
    protected void createAdvert(final Advert advert, final Map<String, String> genericAttributes, final List<IMarktImage> images) {
	// Setting the loaded id makes the request change that advert instead of creating a new one.
	advert.setAdvertId(fetchedAdvertId);
	

	final LoadingDialog loadingDialog = new LoadingDialog(this, getText(R.string.editAdvert_validationDialog_message));
	loadingDialog.setInterceptSearchKey(true);
	
	// A copy is made because canSetImagesWithoutUpload may clear the list it gets; the caller's
	// list stays untouched.
	final List<IMarktImage> uploadImages	= new ArrayList<IMarktImage>(images);
	// Returns UUIDs when all images already sit on the server, an empty list when there are no
	// images, and otherwise null. Afterwards uploadImages holds only the images the upload service
	// still has to send.
	final List<String> imageUUIDs		= canSetImagesWithoutUpload(uploadImages);
	final EditAdvertRequest request		= new EditAdvertRequest(advert, genericAttributes, imageUUIDs);
	
	request.submit(new DefaultRequestResultHandler<Void>(this, new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {
            @Override
            public void handleResult(Void v) {
                //	Anzeigen-Bearbeitung war erfolgreich
                EditAdvertActivity.this.getTracker().trackEvent(TrackingEvent.AdvertEvent.Edit, advert);
                // fetchedAdvertId is read when the result arrives and is passed on as the id for
                // the activity result.
                onAdvertChangesSaved(advert, EditAdvertActivity.this.fetchedAdvertId, uploadImages);
            }
        }, loadingDialog);
    }

    private final void onAdvertChangesSaved(final Advert advert, final String advertId, final List<IMarktImage> images){


	// Only non-empty when at least one image was not a RemoteMarktImage. The edit itself is
	// already saved, and the service uploads the images afterwards.
	if(Assert.isNotEmpty(images)){
            //	Anzeige enthält neue Bilder:
            //	Anzeige und Bilder zur eigentlichen Anzeigenbearbeitung in Service-Queue zum Bearbeiten legen:
            Intent uploadServiceIntent = new Intent(getApplicationContext(), EditAdvertUploadService.class);
            // EditAdvertUploadAbortedActivity uses the same extra key when it sends an aborted
            // upload back for a retry.
            uploadServiceIntent.putExtra("EditAdvertUploadService_IntentExtra_Upload", ImageUpload.newUpload(advert, images));
            startService(uploadServiceIntent);
	}

	try{
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.editAdvert_successDialog_title);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setMessage(TextUtils.expandTemplate(getText(R.string.editAdvert_successDialog_message), advert.getSubject()));
            dialogBuilder.setPositiveButton(R.string.editAdvert_dialog_ok, null);
            final AlertDialog dialog = dialogBuilder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
		    // The result is only delivered when the dialog is dismissed. If show throws
		    // BadTokenException, this path neither shows the dialog nor finishes.
		    finishActivityWithResult(advert, advertId);
                }
            });
            dialog.show();
	}catch(WindowManager.BadTokenException exception){
	    //	ignored
	}
	
    }

    /**
     * Only calls the superclass.
     */
    @Override
    protected void finishActivityWithResult(Advert advert, String advertId){
	super.finishActivityWithResult(advert, advertId);
    }

    /**
     * Never returns null; each missing level falls back to EMPTY.
     */
    private final IntentExtras getIntentExtras(){
	final Intent intent = getIntent();
	final IntentExtras extras;
	if(intent == null){
	    extras	= IntentExtras.EMPTY;
	}else{
	    final Bundle bundle	= intent.getExtras();
	    if(bundle == null){
		extras	= IntentExtras.EMPTY;
	    }else{
		final IntentExtras extras2 = (IntentExtras)bundle.getSerializable(INTENT_EXTRAS);
		if(extras2 == null){
		    extras	= IntentExtras.EMPTY;
		}else{
		    extras	= extras2;
		}
	    }
	}
	
	return extras;
    }

    @Override
    protected Slot getInterstitialSlot() {
        return Slot.ADVERT_EDITED;
    }
    
    /**
     * @return	Liste der UUIDs, wenn alle Bilder bereits im Server-Fileserver temporär gespeichert sind, andernfalls <b>null</b>
     */
    private List<String> canSetImagesWithoutUpload(final List<IMarktImage> images){
	// Example: [remote u1, remote u2] returns [u1, u2] and empties the list. [remote u1, local]
	// returns null and keeps both images. Remote images with no UUID at all return null and empty
	// the list.
	final List<String> uuids;
	if(Assert.isEmpty(images)){
            // No images means nothing to upload and nothing to reference, so the list is left as
            // it is.
            uuids	= Collections.emptyList();
	}else{
            uuids	= new ArrayList<String>(images.size());

            for (final IMarktImage image : images) {
                if (!(image instanceof RemoteMarktImage)) {
                    // This returns early without clearing, so every image, including the remote
                    // ones, goes to the upload service.
                    return null;
                }else{
                    final String uuid = ((RemoteMarktImage) image).getUUID();
                    // Images with an empty UUID are skipped, so uuids can end up shorter than
                    // images.
                    if (Assert.isNotEmpty(uuid)) {
                            uuids.add(uuid);
                    }
                }
            }

            if(uuids.size() == 0){
                // No image had a UUID: the list is cleared, so nothing is uploaded, and the
                // request gets null instead of UUIDs.
                images.clear();
                return null;
            }else{
                Assert.assertTrue(uuids.size() == images.size(), "Cannot mix temporary and non-temporary remote images in advert editing.");
                // Cleared so that the caller sees no images left to upload; the server gets them
                // by UUID.
                images.clear();
            }
	}
	
	return uuids;
    }
}
