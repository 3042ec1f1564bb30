/*
 * Decides where a contact action on an advert leads, and for one case resolves it over the
 * network. The static startActivity chooses: a logged-out user goes straight to
 * SendMessageActivity, the advert's owner goes to MailboxActivity for that advert, and any other
 * logged-in user gets this loader activity. The loader shows the advert in its toolbar, submits a
 * GetMailboxThreadInstanceForAdvertRequest for the advert id, and on the result opens either the
 * existing thread's details or a new message, finishing itself in both cases. Screens started from
 * the loader suppress the transition animation.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.ui.widget.CustomAdvertToolbar;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadInstanceForAdvertRequest;

import java.io.Serializable;

public class MailboxThreadInstanceForAdvertActivity extends MarktActivity {

    /**
     * Key for the IntentExtras holding the advert; written by startMailboxThreadForAdvertActivity.
     */
    public static final String INTENT_EXTRAS = "MailboxThreadForAdvertActivity_IntentExtras";

    private CustomAdvertToolbar customAdvertToolbar;

    private LoadingIndicator loadingIndicator;

    public MailboxThreadInstanceForAdvertActivity() {
        super(R.layout.mailbox_thread_instance_loader, R.layout.decorator_notoolbar_fixed);
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        IntentExtras extras = getIntentExtras();
        // Without valid extras the activity finishes at once and no request is sent.
        if (extras == null) {
            finish();
        }
        else {
            customAdvertToolbar = (CustomAdvertToolbar)findViewById(R.id.markt_toolbar);
            // The toolbar is filled from a MailboxAdvert built from the advert before the request
            // starts.
            customAdvertToolbar.update(extras.getMailboxAdvert());
            loadingIndicator = (LoadingIndicator)findViewById(R.id.mailboxThreadInstance_loadingIndicator);

            submitRequest();
        }
    }

    /**
     * Must run after the loading indicator has been found, because the indicator is handed to
     * submit.
     */
    private final void submitRequest() {
        final Advert advert = getIntentExtras().advert;
        GetMailboxThreadInstanceForAdvertRequest request = new GetMailboxThreadInstanceForAdvertRequest(advert.getAdvertId());

        request.submit(new DefaultRequestResultHandler<MailboxThreadInstance>(this) {
            @Override
            public void handleResult(MailboxThreadInstance result) {
                // A null result means no thread exists yet for this advert, so a new message is
                // started instead; in both branches the loader finishes, which keeps it off the
                // back stack.
                if (result == null) {
                    startSendMessageActivity(advert, MailboxThreadInstanceForAdvertActivity.this, true);
                    MailboxThreadInstanceForAdvertActivity.this.finish();
                }
                else {
                    startMailboxThreadDetailsActivity(result, MailboxThreadInstanceForAdvertActivity.this);
                    MailboxThreadInstanceForAdvertActivity.this.finish();
                }
            }
        }, loadingIndicator);
    }

    private final IntentExtras getIntentExtras() {
        Serializable serializableExtra = getIntent().getSerializableExtra(INTENT_EXTRAS);

        if (serializableExtra != null && serializableExtra instanceof IntentExtras) {
            serializableExtra = (IntentExtras)serializableExtra;
        }
        else {
            serializableExtra = null;
        }

        return (IntentExtras)serializableExtra;
    }

    /**
     * Entry point for other screens; the login check comes first, so a logged-out user never
     * reaches the owner check.
     */
    public static final void startActivity(Advert advert, Context from) {
        User user = PulseFactory.getUserManager().getUser();

        if (!user.isLoggedIn()) {
            startSendMessageActivity(advert, from, false);
        }
        else if (AdvertUtils.isOwnerLoggedIn(advert)) {
            startMailboxActivity(advert, from);
        }
        else {
            startMailboxThreadForAdvertActivity(advert, from);
        }
    }

    /**
     * noAnimation is false from the logged-out branch of startActivity and true from the loader's
     * result; overridePendingTransition(0, 0) is only possible when the context is an Activity.
     */
    private static final void startSendMessageActivity(Advert advert, Context from, boolean noAnimation) {
        Intent sendMessage = new Intent(from, SendMessageActivity.class);
        sendMessage.putExtra("SendMessageActivity_IntentExtras", new SendMessageActivity.IntentExtras(advert));

        if (noAnimation) {
            sendMessage.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        from.startActivity(sendMessage);

        if (noAnimation && from instanceof Activity) {
            ((Activity)from).overridePendingTransition(0, 0);
        }
    }

    private static final void startMailboxThreadForAdvertActivity(Advert advert, Context from) {
        Intent threadForAdvert = new Intent(from, MailboxThreadInstanceForAdvertActivity.class);
        threadForAdvert.putExtra(MailboxThreadInstanceForAdvertActivity.INTENT_EXTRAS, new IntentExtras(advert));

        from.startActivity(threadForAdvert);
    }

    /**
     * Owners see the mailbox filtered to their advert instead of a single thread.
     */
    private static final void startMailboxActivity(Advert advert, Context from) {
        Intent mailboxActivity = new Intent(from, MailboxActivity.class);
        mailboxActivity.putExtra("MailboxActivity_IntentExtras", new MailboxActivity.IntentExtras(advert.getAdvertId()));
        mailboxActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        from.startActivity(mailboxActivity);

        if (from instanceof Activity) {
            ((Activity)from).overridePendingTransition(0, 0);
        }
    }

    private static final void startMailboxThreadDetailsActivity(MailboxThreadInstance threadInstance, Activity from) {
        Intent details = new Intent(from, MailboxThreadDetailsActivity.class);
        details.putExtra("MailboxThreadDetailsActivity_IntentExtras", new MailboxThreadDetailsActivity.IntentExtras(threadInstance));
        details.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        from.startActivity(details);
        from.overridePendingTransition(0, 0);
    }

    /**
     * Serializable holder for the advert; the outer class reads the field directly.
     */
    public static class IntentExtras implements Serializable {

        private static final long serialVersionUID = -7574247510292040531L;

        private Advert advert;

        public IntentExtras(Advert advert) {
            this.advert = advert;
        }

        /**
         * Builds a new MailboxAdvert on each call, wrapping the stored advert with the flag true.
         */
        public MailboxAdvert getMailboxAdvert() {
            return new MailboxAdvert(advert, true);
        }

    }

}
