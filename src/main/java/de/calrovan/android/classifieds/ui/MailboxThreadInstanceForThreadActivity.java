/*
 * Loader that turns a thread id into a full thread instance and hands it on. onContentSet checks
 * the IntentExtras, shows the thread's advert in the toolbar when the extras carry one, and
 * submits a GetMailboxThreadInstanceForThreadRequest. The result handler opens
 * MailboxThreadDetailsActivity without animation and finishes this activity, passing the result on
 * without a null check.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.ui.widget.CustomAdvertToolbar;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadInstanceForThreadRequest;

import java.io.Serializable;

public class MailboxThreadInstanceForThreadActivity extends MarktActivity {

    public static final String INTENT_EXTRAS = "MailboxThreadInstanceForThreadActivity_IntentExtras";

    private CustomAdvertToolbar customAdvertToolbar;

    private LoadingIndicator loadingIndicator;

    public MailboxThreadInstanceForThreadActivity() {
        super(R.layout.mailbox_thread_instance_loader, R.layout.decorator_notoolbar_fixed);
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        IntentExtras extras = getIntentExtras();

        // Missing or wrong-typed extras finish the activity at once, without a request.
        if (extras == null) {
            finish();
        }
        else {
            MailboxAdvert mailboxAdvert = extras.advert;

            customAdvertToolbar = (CustomAdvertToolbar)findViewById(R.id.markt_toolbar);
            // The advert is null when the extras were built from a bare thread id or the thread
            // has no advert; the toolbar is then left as the layout defines it.
            if (mailboxAdvert != null) {
                customAdvertToolbar.update(mailboxAdvert);
            }

            loadingIndicator = (LoadingIndicator)findViewById(R.id.mailboxThreadInstance_loadingIndicator);
            submitRequest();
        }
    }

    private final void submitRequest() {
        // Reads the extras again; this is only reached after onContentSet found them non-null.
        long threadId = getIntentExtras().threadId;

        GetMailboxThreadInstanceForThreadRequest request = new GetMailboxThreadInstanceForThreadRequest(threadId);
        request.submit(new DefaultRequestResultHandler<MailboxThreadInstance>(this) {

            @Override
            public void handleResult(MailboxThreadInstance result) {
                // Finishing after starting the details takes the loader off the back stack.
                startMailboxThreadDetailsActivity(result, MailboxThreadInstanceForThreadActivity.this);
                MailboxThreadInstanceForThreadActivity.this.finish();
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
     * The no-animation flag together with overridePendingTransition(0, 0) hides the switch from
     * loader to details.
     */
    private static final void startMailboxThreadDetailsActivity(MailboxThreadInstance threadInstance, Activity from) {
        Intent details = new Intent(from, MailboxThreadDetailsActivity.class);
        details.putExtra("MailboxThreadDetailsActivity_IntentExtras", new MailboxThreadDetailsActivity.IntentExtras(threadInstance));
        details.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        from.startActivity(details);
        from.overridePendingTransition(0, 0);
    }

    public static class IntentExtras implements Serializable {

        private static final long serialVersionUID = -7590315542020006323L;

        private long threadId;

        private MailboxAdvert advert;

        /**
         * Copies only the id and the advert out of the thread, so the whole thread does not travel
         * in the intent.
         */
        public IntentExtras(MailboxThread thread) {
            this.threadId = thread.getThreadId();
            advert = thread.getMailboxAdvert();
        }

        /**
         * For callers that know only the id; the advert stays null, so the toolbar is not updated.
         */
        public IntentExtras(long threadId) {
            this.threadId = threadId;
        }

    }

}
