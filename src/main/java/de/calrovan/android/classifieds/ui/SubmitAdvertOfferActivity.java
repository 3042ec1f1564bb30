/*
 * Collects a price offer, an email address and an optional message for one advert, and submits
 * them with SubmitAdvertOfferRequest. The advert arrives in the launching intent as a serialized
 * IntentExtras. Every getIntentExtras call reads it again and falls back to a shared empty
 * instance. Login is required, with an intro naming the advert. When login returns, the email
 * field is filled from the user profile or the activity finishes. After a successful submission
 * the offer is tracked and a dialog sets RESULT_OK and finishes.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.PriceInfo;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.ValidationUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.SubmitAdvertOfferRequest;

import java.io.Serializable;

public class SubmitAdvertOfferActivity extends MarktActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_SUBMIT_ADVERT_OFFER = 1004;

    /**
     * The key the caller stores IntentExtras under; getIntentExtras reads it back.
     */
    public static final String INTENT_EXTRAS = "SubmitAdvertOfferActivity_IntentExtras";

    private final UserManager userManager = PulseFactory.getUserManager();

    private LoadingButton sendButton;

    private TextView currentBestOfferText;
    private EditText offerToSubmitText;
    private EditText emailText;
    private EditText messageText;


    public SubmitAdvertOfferActivity() {
        super(R.layout.submit_advert_offer, R.layout.decorator_main_scroll);
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.submitAdvertOffer_title);

        setLoginRequired(
                getString(
                        R.string.submitAdvertOffer_text_loginIntro,
                        getIntentExtras().getAdvertTitle()));

        currentBestOfferText = (TextView) findViewById(R.id.submitAdvertOffer_currentBestOffer);
        initializeBestOfferMessage();

        offerToSubmitText = (EditText) findViewById(R.id.submitAdvertOffer_offer);
        initializeOfferToSubmitDefaultText();

        emailText = (EditText) findViewById(R.id.submitAdvertOffer_email);
        // Only a non-empty profile email is used, so without one the field stays blank for the
        // user to type in.
        final String userEmail = userManager.getUser().getEmail();
        if (Assert.isNotEmpty(userEmail)) {
            emailText.setText(userEmail);
        }

        messageText = (EditText) findViewById(R.id.submitAdvertOffer_message);

        sendButton = (LoadingButton) findViewById(R.id.submitAdvertOffer_submit);
        sendButton.setOnClickListener(this);
    }

    /**
     * Only when the advert has a best offer does this fill the template's placeholder with the
     * formatted euro price and make the text visible.
     */
    private void initializeBestOfferMessage() {
        final Integer currentBestOffer = getIntentExtras().getBestOfferCents();

        if (currentBestOffer != null) {
            final PriceInfo priceInfo = new PriceInfo();
            priceInfo.setPrice(currentBestOffer);
            priceInfo.setFormatZero(true);

            final String formattedOffer = priceInfo.getFormattedEuroPrice();

            currentBestOfferText.setText(
                    TextUtils.expandTemplate(
                            getText(R.string.submitAdvertOffer_currentBestOffer),
                            formattedOffer));
            currentBestOfferText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The advert's price wins when it exists and there is no positive best offer. Otherwise a best
     * offer prefills one euro above it, e.g. 2500 cents becomes 2600. A best offer of 0 with no
     * advert price gives 100 cents. With neither value the field stays empty.
     */
    private void initializeOfferToSubmitDefaultText() {
        final Integer bestOfferCents = getIntentExtras().getBestOfferCents();
        final PriceInfo advertPrice = getIntentExtras().getAdvertPrice();

        if (advertPrice != null
            && advertPrice.getPrice() != null
            && (bestOfferCents == null || bestOfferCents <= 0)) {

            offerToSubmitText.setText(advertPrice.getFormattedEuroValue());

        } else if (bestOfferCents != null) {
            final PriceInfo priceInfo = new PriceInfo();
            priceInfo.setPrice(bestOfferCents + 100);
            priceInfo.setFormatZero(true);

            offerToSubmitText.setText(priceInfo.getFormattedEuroValue());
        }
    }

    private final IntentExtras getIntentExtras() {
        return getIntentExtras(getIntent());
    }

    /**
     * Never returns null. A missing extras bundle, or nothing stored under INTENT_EXTRAS, yields
     * IntentExtras.EMPTY.
     */
    private final IntentExtras getIntentExtras(final Intent intent) {
        final Bundle extras = intent.getExtras();

        if (extras == null) {
            return IntentExtras.EMPTY;
        }

        IntentExtras intentExtras;

        intentExtras = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);

        if (intentExtras == null) {
            intentExtras = IntentExtras.EMPTY;
        }

        return intentExtras;
    }

    @Override
    public void onClick(final View v) {
        // The email is validated first, and the offer is validated only if the email passes.
        if (v.getId() == sendButton.getId()) {

            final String offer = offerToSubmitText.getText().toString();
            final String email = emailText.getText().toString();

            if (ValidationUtils.validateEmailAddress(this, email)
                && ValidationUtils.validateAdvertOffer(this, offer)) {

                final Advert advert = getIntentExtras().advert;

                // The offer goes to the request as the raw text the user typed. The send button is
                // passed in as the request's loading view.
                new SubmitAdvertOfferRequest(advert.getAdvertId(), offer, email, messageText.getText().toString())
                    .submit(new DefaultRequestResultHandler<Void>(this) {
                        @Override
                        public void handleResult(final Void result) {
                            // Tracking runs only after the server call succeeds, so failed
                            // submissions are not counted.
                            getTracker().trackEvent(
                                    TrackingEvent.ContactEvent.OfferSubmitted,
                                    advert);

                            showSuccesDialog();
                        }
                    }, sendButton);
            }
        }
    }

    private void showSuccesDialog() {
        // AlertDialog.show throws BadTokenException when the activity's window is no longer valid,
        // for example if the response arrives after the activity is gone. The dialog is then
        // simply not shown.
        try {
            new AlertDialog.Builder(this)
            .setMessage(getText(R.string.submitAdvertOffer_dialog_message))
            .setCancelable(false)
            .setPositiveButton(
              "OK",
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      setResult(RESULT_OK);
                      finish();
                  }
              })
            .create()
            .show();
        } catch (final WindowManager.BadTokenException e) {
            // ignore
        }
    }

    @Override
    protected boolean onActivityResultInternal(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        // Starts as true; only requests other than login are passed to the superclass.
        boolean handled = true;

        switch (requestCode) {
            // login request
            case REQUEST_CODE_LOGIN:
                // A cancelled login, or a result that still has no logged-in user, closes the
                // screen. After a real login the profile email fills the field only if it is still
                // empty, so text the user typed is kept.
                if (resultCode == RESULT_OK) {
                    if (userManager.getUser().isLoggedIn()) {
                        if (Assert.isEmpty(emailText.getText().toString())
                            && Assert.isNotEmpty(userManager.getUser().getEmail())) {
                            emailText.setText(userManager.getUser().getEmail());
                        }
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;

            default:
                handled = super.onActivityResultInternal(requestCode, resultCode, data);
                break;
        }

        return handled;
    }

    /**
     * Serializable carrier for the advert, passed between activities. Every getter returns null
     * when no advert is set.
     */
    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = 6473948419012866336L;

        /**
         * Shared fallback whose advert is null; getIntentExtras hands it out when the intent
         * carries nothing.
         */
        private static final IntentExtras EMPTY = new IntentExtras();

        private Advert advert;

        public IntentExtras() {
            // nothing to do
        }

        public IntentExtras(final Advert advert) {
            super();
            this.advert = advert;
        }

        Integer getBestOfferCents() {
            return advert == null ? null : advert.getBestOfferCents();
        }

        String getAdvertTitle() {
            return advert == null ? null : advert.getSubject();
        }

        String getAdvertId() {
            return advert == null ? null : advert.getAdvertId();
        }

        PriceInfo getAdvertPrice() {
            return advert == null ? null : advert.getPriceInfo();
        }

    }

}
