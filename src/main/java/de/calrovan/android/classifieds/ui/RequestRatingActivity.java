/*
 * Shows a prompt asking the user to rate the app and turns each of its four buttons into a stored
 * choice plus a tracking event. Each click handler first records the choice through the
 * RatingRequestManager, then tracks it with the source and advert that callers attached via
 * putExtras, then usually finishes. The feedback path works differently: the prompt stays open
 * while FeedbackActivity runs and closes only when that activity returns RESULT_OK. Without
 * extras, tracking still runs, with a null source and advert taken from the EMPTY instance.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.interstitial.RatingRequestManager;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.tracking.TrackingEvent;

import java.io.Serializable;

public class RequestRatingActivity extends MarktActivity implements View.OnClickListener {

    /**
     * Key under which putExtras stores the IntentExtras. It is prefixed with the fully qualified
     * class name of this activity.
     */
    public static final String INTENT_EXTRAS = RequestRatingActivity.class.getName() + ".INTENT_EXTRAS";

    private final RatingRequestManager ratingRequestManager;

    public RequestRatingActivity() {
        super(R.layout.request_rating, R.layout.decorator_main_fixed);
        // The manager is fetched when the activity object is constructed, before onContentSet, so
        // every click handler can use it directly.
        ratingRequestManager = PulseFactory.getRatingRequestManager();
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.ratingRequest_title);
        setUpIconEnabled(true);
        findViewById(R.id.ratingRequest_rateButton).setOnClickListener(this);
        findViewById(R.id.ratingRequest_laterButton).setOnClickListener(this);
        findViewById(R.id.ratingRequest_feedbackButton).setOnClickListener(this);
        findViewById(R.id.ratingRequest_dismissButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views other than the four buttons registered in onContentSet fall through without any
        // action.
        switch (v.getId()) {
            case R.id.ratingRequest_rateButton: {
                launchRating();
                break;
            }
            case R.id.ratingRequest_feedbackButton: {
                launchFeedback();
                break;
            }
            case R.id.ratingRequest_laterButton: {
                dismissAndRemindLater();
                break;
            }
            case R.id.ratingRequest_dismissButton: {
                dismissForever();
                break;
            }
        }
    }

    private void launchRating() {
        // In every handler the choice is stored first, then tracked, and only then does navigation
        // or finishing happen.
        ratingRequestManager.storeRatingLaunched();
        track(TrackingEvent.RatingEvent.RatingLaunched);
        Application.startMarketPage(this);
        finish();
    }

    /**
     * Unlike the other three handlers, this one does not call finish(), so the prompt stays
     * underneath FeedbackActivity.
     */
    private void launchFeedback() {
        ratingRequestManager.storeFeedbackLaunched();
        track(TrackingEvent.RatingEvent.FeedbackLaunched);
        // The request code must match the check in onActivityResultInternal.
        startActivityForResult(new Intent(this, FeedbackActivity.class), FeedbackActivity.REQUEST_CODE_FEEDBACK);
    }

    @Override
    protected boolean onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        // Only a successful feedback closes the prompt. Any other result code or request code
        // leaves it showing, and false is returned in every case.
        if (requestCode == FeedbackActivity.REQUEST_CODE_FEEDBACK && resultCode == RESULT_OK) {
            finish();
        }
        return false;
    }

    private void dismissAndRemindLater() {
        ratingRequestManager.storeRemindLater();
        track(TrackingEvent.RatingEvent.Later);
        finish();
    }

    private void dismissForever() {
        ratingRequestManager.storeRemindNever();
        track(TrackingEvent.RatingEvent.Never);
        finish();
    }

    private void track(TrackingEvent.RatingEvent event) {
        // The extras are read again on each call rather than cached.
        IntentExtras intentExtras = getIntentExtras();
        getTracker().trackEvent(event, intentExtras.source, intentExtras.advert);
    }

    /**
     * Falls back to EMPTY at each of three levels: no intent, no extras bundle, or no entry under
     * INTENT_EXTRAS. Callers therefore never receive null.
     */
    private final IntentExtras getIntentExtras() {
        IntentExtras intentExtras;
        Intent intent = getIntent();
        if (intent == null) {
            intentExtras = IntentExtras.EMPTY;
        } else {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                intentExtras = IntentExtras.EMPTY;
            } else {
                intentExtras = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
                if (intentExtras == null) {
                    intentExtras = IntentExtras.EMPTY;
                }
            }
        }
        return intentExtras;
    }

    /**
     * Attaches a source and an advert to the caller's intent and returns that same intent, so the
     * call can be chained. Either value may be null.
     */
    public static final Intent putExtras(final Intent intent, final String source, final Advert advert) {
        intent.putExtra(INTENT_EXTRAS, new IntentExtras(source, advert));
        return intent;
    }

    public static final class IntentExtras implements Serializable {

        /**
         * Shared fallback whose source and advert are both null.
         */
        private static final IntentExtras EMPTY = new IntentExtras();

        private final String source;
        private final Advert advert;

        private IntentExtras() {
            this.source = null;
            this.advert = null;
        }

        public IntentExtras(final String source, final Advert advert) {
            this.source = source;
            this.advert = advert;
        }
    }

}
