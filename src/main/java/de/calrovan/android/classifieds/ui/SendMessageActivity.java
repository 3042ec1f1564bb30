/*
 * Composes a message either to an advert's owner or to a user profile, depending on which field of
 * the IntentExtras is set, and sends it through a webservice request. onContentSet fills the
 * sender name and email from the stored user, shows the not-logged-in block only to guests, and
 * prepares the MESSAGE_SENT interstitial in advance. On send, the email, name and body are
 * validated, the name and email are saved to the user, and the request is submitted with this
 * activity as loading listener. On success the mail is tracked, a toast and the interstitial are
 * shown, and the activity finishes.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.interstitial.Interstitial;
import de.calrovan.android.classifieds.interstitial.InterstitialManager;
import de.calrovan.android.classifieds.interstitial.Slot;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.CustomAdvertToolbar;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.ui.widget.UserProfileWidget;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ValidationUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.MarktWebserviceRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.SendMessageRequest;
import de.calrovan.android.classifieds.webservice.SendProfileMessageRequest;

import java.io.Serializable;

public class SendMessageActivity extends MarktActivity implements View.OnClickListener, OnLoadingStateChangeListener {

    public static final String INTENT_EXTRAS = "SendMessageActivity_IntentExtras";

    private final UserManager userManager;
    private final InterstitialManager interstitialManager;

    private TextView mSenderEmail;
    private TextView mSenderName;
    private UserProfileWidget mLoggedInSender;
    private View mNotLoggedInSender;
    private TextView mBody;
    private CustomAdvertToolbar sendMessageToolbar;
    private LoadingButton sendButton;
    private Interstitial messageSentInterstitial;

    public SendMessageActivity() {
        super(R.layout.send_message, R.layout.decorator_notoolbar_fixed);
        setUpIconEnabled(true);
        userManager = PulseFactory.getUserManager();
        interstitialManager = PulseFactory.getInterstitialManager();
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.sendMessage_title);
        final IntentExtras intentExtras = getIntentExtras();
        // Missing or mistyped extras end the activity before any view is bound, so none of the
        // fields below are set.
        if (intentExtras == null) {
            finish();
        } else {
            sendMessageToolbar = (CustomAdvertToolbar) findViewById(R.id.markt_toolbar);
            // A profile message has no advert, so in that case the toolbar is left as laid out.
            if (intentExtras.advert != null) {
                sendMessageToolbar.update(intentExtras.advert);
            }
            mLoggedInSender = (UserProfileWidget) findViewById(R.id.sendMessage_loggedInSender);
            mNotLoggedInSender = findViewById(R.id.sendMessage_notLoggedInSender);
            mSenderName = (TextView) findViewById(R.id.sendMessage_text_name);
            mSenderEmail = (TextView) findViewById(R.id.sendMessage_text_email);
            mBody = (TextView) findViewById(R.id.sendMessage_text_body);
            final User user = userManager.getUser();
            mLoggedInSender.updateForLoggedInUser();
            // The not-logged-in block is hidden for a logged-in user. Name and email are filled
            // from the stored user in either case.
            mNotLoggedInSender.setVisibility(user.isLoggedIn() ? View.GONE : View.VISIBLE);
            mSenderName.setText(user.getName());
            mSenderEmail.setText(user.getEmail());
            sendButton = (LoadingButton) findViewById(R.id.sendMessage_button_send);
            sendButton.setOnClickListener(this);
            // The interstitial is prepared here rather than on success, so it already exists when
            // the result handler shows it.
            messageSentInterstitial = interstitialManager.prepareInterstitial(this, Slot.MESSAGE_SENT);
        }
    }

    @Override
    public void onClick(View v) {
        final String email = mSenderEmail.getText().toString();
        final String name = mSenderName.getText().toString();
        final String body = mBody.getText().toString();
        // Because && short-circuits, email is checked first, then name, then body. A later check
        // runs only if all earlier ones pass.
        if (ValidationUtils.validateEmailAddress(this, email) && ValidationUtils.validateSenderName(this, name) && ValidationUtils.validateMessageBody(this, body)) {
            User user = userManager.getUser();
            user.setName(name);
            // The name is always overwritten, but an email the user already has is kept.
            user.setEmailIfUnset(email);
            // Captured before submit so the result handler tracks this advert. It is null for a
            // profile message.
            final Advert advert = getIntentExtras().advert;
            getRequest(email, name, body).submit(new DefaultRequestResultHandler<Void>(this) {
                @Override
                public void handleResult(Void result) {
                    SendMessageActivity.this.getTracker().trackEvent(TrackingEvent.ContactEvent.MailSent, advert);
                    Toast.makeText(SendMessageActivity.this, R.string.sendMessage_messageSent, Toast.LENGTH_SHORT).show();
                    messageSentInterstitial.setTrackedAdvert(advert).show(SendMessageActivity.this);
                    SendMessageActivity.this.finish();
                }
            }, this, sendButton);
        }
    }

    private MarktWebserviceRequest<Void> getRequest(final String email, final String name, final String body) {
        final MarktWebserviceRequest<Void> request;
        // The advert takes precedence over contactedUserId. Each IntentExtras constructor sets
        // only one of the two fields.
        if (getIntentExtras().advert != null) {
        	request = new SendMessageRequest(getIntentExtras().advert.getAdvertId(), email, name, body);
        } else if (getIntentExtras().contactedUserId != null){
        	// A profile message carries only the contacted user id and the body. The entered email
        	// and name are not part of this request.
        	request = new SendProfileMessageRequest(getIntentExtras().contactedUserId, body);
        } else {
        	throw new IllegalStateException("intent extras advert and contactedUserId both are null, this shouldn't happen");
        }
        return request;
    }

    @Override
    public void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState) {
        // The inputs are disabled while loading and re-enabled when loading ends, so the text
        // cannot be edited during a submission.
        mSenderEmail.setEnabled(!loadingState.isLoading());
        mSenderName.setEnabled(!loadingState.isLoading());
        mBody.setEnabled(!loadingState.isLoading());
    }

    private final IntentExtras getIntentExtras() {
    	Serializable intentExtras = getIntent().getSerializableExtra(INTENT_EXTRAS);
        // A missing extra, or one of any other type, yields null, which onContentSet treats as the
        // signal to finish.
        if (intentExtras == null || !(intentExtras instanceof IntentExtras)) {
        	intentExtras = null;
        }
        return (IntentExtras) intentExtras;
    }

    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = -5393472208788804143L;
        /**
         * The constructor used decides which one of these two fields is set; the other stays null.
         */
        private Advert advert;
        private Long contactedUserId;

        public IntentExtras(final Advert advert) {
        	Assert.assertNotNull(advert);
            this.advert = advert;
        }
        
        public IntentExtras(final Long contactedUserId) {
        	Assert.assertNotNull(contactedUserId);
            this.contactedUserId = contactedUserId;
        }
    }

}
