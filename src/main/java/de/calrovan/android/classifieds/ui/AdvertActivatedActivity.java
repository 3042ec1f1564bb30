/*
 * Shows the outcome of activating an advert through a URL. onContentSet reads the URL from the
 * launching intent and submits an ActivateAdvertWithUrlRequest. On success it stores the returned
 * advert id and reveals a status text and two buttons. The stored id links the request callback to
 * onClick: until it is set, as after an error, the buttons do nothing. Each button closes this
 * screen, opens the start page, and then opens either the advert's expose or the user's advert
 * list.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.ActivateAdvertWithUrlResult;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.ActivateAdvertWithUrlRequest;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;

import java.io.Serializable;

public class AdvertActivatedActivity extends MarktActivity implements
        View.OnClickListener {

    /**
     * Key under which the caller puts an IntentExtras; getIntentExtras reads the same key.
     */
    public static final String INTENT_EXTRAS = "AdvertActivatedActivity_IntentExtras";

    /**
     * Stays null unless the request succeeds; onClick checks it before acting.
     */
    private String advertId = null;

    public AdvertActivatedActivity() {
        super(R.layout.advert_activated, R.layout.decorator_main_scroll);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        setActivityTitle(R.string.advertActivated_title);

        final IntentExtras intentExtras = getIntentExtras();
        // Without a usable URL nothing can be requested, so the screen closes at once.
        if (intentExtras == null) {
            finish();
        } else {
            final View buttonsContainer = findViewById(R.id.advertActivated_buttons);
            final View textContainer = findViewById(R.id.advertActivated_text_container);

            findViewById(R.id.advertActivated_button_expose)
                    .setOnClickListener(this);
            findViewById(R.id.advertActivated_button_manage)
                    .setOnClickListener(this);

            final TextView text = (TextView) findViewById(R.id.advertActivated_text);

            final LoadingIndicator indicator = (LoadingIndicator) findViewById(R.id.advertActivated_loadingIndicator);
            final SwipeToRefreshIndicator refreshIndicator = getSwipeToRefreshIndicator();

            final ActivateAdvertWithUrlRequest request = new ActivateAdvertWithUrlRequest(
                    intentExtras.getUrl());
            // Runs the request with both loading indicators; the handler callbacks below update
            // the views captured above.
            request.submit(
                    new DefaultRequestResultHandler<ActivateAdvertWithUrlResult>(
                            this) {

                        @Override
                        protected void onErrorDialogDismissed(WebserviceFault fault) {
                            text.setText(R.string.advertActivated_text_error);
                            textContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void handleResult(
                                ActivateAdvertWithUrlResult result) {
                            setAdvertId(result.getAdvertId());
                            // A delayed activation gets its own text, but the id is stored and the
                            // buttons shown either way.
                            if (result.isDelayed()) {
                                text.setText(R.string.advertActivated_text_delayed);
                            } else {
                                text.setText(R.string.advertActivated_text_activated);
                            }
                            textContainer.setVisibility(View.VISIBLE);
                            buttonsContainer.setVisibility(View.VISIBLE);
                        }

                    }, indicator, refreshIndicator
            );
        }
    }

    public final IntentExtras getIntentExtras() {
        final Intent intent = getIntent();
        final IntentExtras retval;
        if (intent == null) {
            retval = null;
        } else {
            final Serializable serializableExtra = intent
                    .getSerializableExtra(INTENT_EXTRAS);
            // A missing intent, a missing extra or an extra of another type all give null, which
            // onContentSet treats as a reason to finish.
            retval = serializableExtra != null
                    && serializableExtra instanceof IntentExtras ? (IntentExtras) serializableExtra
                    : null;
        }
        return retval;
    }

    public void setAdvertId(String advertId) {
        this.advertId = advertId;
    }

    public String getAdvertId() {
        return advertId;
    }

    public static final class IntentExtras implements Serializable {

        /**
         * Fixed so that a serialized extra still matches this class when it is read back.
         */
        private static final long serialVersionUID = -1620261769708341418L;

        private final String url;

        public IntentExtras(final String url) {
            super();
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

    }

    @Override
    public void onClick(View view) {
        final String advertId = getAdvertId();
        // Guards both buttons, so clicks before a successful result are ignored.
        if (!Assert.isEmpty(advertId)) {
            final int viewId = view.getId();
            switch (viewId) {
                case R.id.advertActivated_button_expose: {

                    // finish current activity, start start page activity, launch
                    // expose for the advert
                    finish();
                    // finish only schedules the close, so the following starts still run; the
                    // start page is started first, before the expose.
                    startActivity(new Intent(this, StartPageActivity.class));
                    AdvertUtils.launchExposeForAdvertId(this, advertId, null);

                    break;
                }
                case R.id.advertActivated_button_manage: {
                    finish();

                    startActivity(new Intent(this, StartPageActivity.class));
                    final Intent intent = new Intent(this,
                            MyAdvertsActivity.class);

                    // Passes the advert id to MyAdvertsActivity, wrapped in its own IntentExtras
                    // under a literal key.
                    intent.putExtra(
                            "MyAdvertsActivity_IntentExtras",
                            new MyAdvertsActivity.IntentExtras(advertId)
                    );

                    startActivity(intent);
                    break;
                }
            }
        }
    }

}
