/*
 * Loader that opens the conversation with a given user, identified by user id. The constructor
 * marks login as required, onContentSet checks the extras and finds the loading indicator, and the
 * request is sent from onResumeInternal, so it runs on each resume. submitRequest first refuses an
 * id equal to the logged-in user's, then asks GetMailboxThreadInstanceForUserProfileRequest for a
 * thread. A null result leads to SendMessageActivity for that user, any other result to the thread
 * details, and the loader finishes in both cases.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetMailboxThreadInstanceForUserProfileRequest;

import java.io.Serializable;

/**
 * This activity requires the user to be logged in before it is started.
 */
public class MailboxThreadInstanceForUserProfileActivity extends MarktActivity {

    public static final String INTENT_EXTRAS = "MailboxThreadInstanceForUserProfileActivity_IntentExtras";

    private final UserManager userManager;

    private LoadingIndicator loadIndicator;

    public MailboxThreadInstanceForUserProfileActivity() {
        super(R.layout.mailbox_thread_instance_loader, R.layout.decorator_main_fixed);
        this.userManager = PulseFactory.getUserManager();
        setUpIconEnabled(true);
        // The string resource is the message tied to the login requirement set on MarktActivity.
        setLoginRequired(R.string.userProfile_loginRequiredToSendMessage);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        IntentExtras extras = getIntentExtras();
        if (extras == null) {
            finish();
        }
        else {
            // The indicator must be set before submitRequest runs on resume, because it is passed
            // to submit.
            loadIndicator = (LoadingIndicator)findViewById(R.id.mailboxThreadInstance_loadingIndicator);
        }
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

    private void submitRequest() {
        final long contactedUserId = getIntentExtras().contactedUserId;

        // Guards against contacting oneself: with logged-in id 42 and contactedUserId 42, the
        // toast is shown and the activity finishes with no request sent.
        if (userManager.getUser().getLoginUserId() == contactedUserId) {
            Toast.makeText(MailboxThreadInstanceForUserProfileActivity.this,
                    R.string.userProfile_cantContactYourself, Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        GetMailboxThreadInstanceForUserProfileRequest request = new GetMailboxThreadInstanceForUserProfileRequest(contactedUserId);

        request.submit(new DefaultRequestResultHandler<MailboxThreadInstance>(this) {
            @Override
            public void handleResult(MailboxThreadInstance result) {
                // A null result means no thread with this user exists yet, so a new message is
                // started.
                if (result == null) {
                    MailboxThreadInstanceForUserProfileActivity.this.startSendMessageActivity(contactedUserId);
                    MailboxThreadInstanceForUserProfileActivity.this.finish();
                }
                else {
                    MailboxThreadInstanceForUserProfileActivity.this.startMailboxThreadDetailsActivity(result);
                    MailboxThreadInstanceForUserProfileActivity.this.finish();
                }
            }
        }, loadIndicator);
    }

    private void startSendMessageActivity(long contactedUserId) {
        Intent sendMessage = new Intent(this, SendMessageActivity.class);

        // The user id is passed boxed as a Long to SendMessageActivity's extras.
        sendMessage.putExtra("SendMessageActivity_IntentExtras", new SendMessageActivity.IntentExtras(Long.valueOf(contactedUserId)));
        sendMessage.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(sendMessage);
        overridePendingTransition(0, 0);
    }

    private void startMailboxThreadDetailsActivity(MailboxThreadInstance threadInstance) {
        Intent details = new Intent(this, MailboxThreadDetailsActivity.class);
        details.putExtra("MailboxThreadDetailsActivity_IntentExtras", new MailboxThreadDetailsActivity.IntentExtras(threadInstance));
        details.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(details);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResumeInternal() {
        super.onResumeInternal();

        submitRequest();
    }

    /**
     * Serializable holder for the id of the user to contact; the outer class reads the field
     * directly.
     */
    public static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = -3435832396707136760L;

        private long contactedUserId;

        public IntentExtras(long contactedUserId) {
            this.contactedUserId = contactedUserId;
        }

    }

}
