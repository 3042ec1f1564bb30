/*
 * Shows details of one mailbox thread: the other participant's picture, name and online state,
 * and, when the thread has an active advert, that advert's picture and subject. onContentSet reads
 * the thread from the IntentExtras under INTENT_EXTRAS, fills the views, and registers this
 * activity as click listener only on the views that should react. onClick then sends each view id
 * to an activity start: the user profile, the advert details, or the mailbox filtered by advert.
 * The other participant's user id is kept in a field between binding and the profile click, while
 * the advert is read again from the intent on each click.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.AdvertUtils;

import java.io.Serializable;

public class MailboxThreadInfoActivity extends MarktActivity implements View.OnClickListener {

    /**
     * Key under which the caller must put an IntentExtras holding the thread; every lookup in this
     * class reads it.
     */
    public static final String INTENT_EXTRAS = "MailboxThreadInfoActivity_IntentExtras";

    private final UserManager userManager;

    private MarktImageView profileImage;

    private TextView displayName;

    private LinearLayout advertContainer;

    private MarktImageView advertImage;

    private TextView advertSubject;

    private Button showAllAdvertThreads;

    /**
     * User id of the participant who is not the logged-in user, set in onContentSet; it may be
     * null, and then the profile views get no click listener and startUserProfileActivity does
     * nothing.
     */
    private Long otherParticipantId;

    public MailboxThreadInfoActivity() {
        super(R.layout.mailbox_thread_info, R.layout.decorator_main_scroll);
        this.userManager = PulseFactory.getUserManager();
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        // The advert decides the title: with an advert its subject becomes the title and its id
        // the subtitle, without one a fixed profile-contact title is used.
        MailboxAdvert advert = getIntentExtras().thread.getMailboxAdvert();

        if (advert != null) {
            setActivityTitle(advert.getSubject());
            setActivitySubtitle(getResources().getString(R.string.mailboxThreadInfo_advertId, advert.getAdvertId()));
        }
        else {
            setActivityTitle(R.string.mailboxThreadInfo_profileContact);
        }

        profileImage = (MarktImageView)findViewById(R.id.mailboxThreadInfo_profileImage);
        displayName = (TextView)findViewById(R.id.mailboxThreadInfo_displayName);

        advertContainer = (LinearLayout)findViewById(R.id.mailboxThreadInfo_advertContainer);
        advertImage = (MarktImageView)findViewById(R.id.mailboxThreadInfo_advertImage);
        advertSubject = (TextView)findViewById(R.id.mailboxThreadInfo_advertSubject);
        showAllAdvertThreads = (Button)findViewById(R.id.mailboxThreadInfo_allAdvertThreads);

        // fill mailbox thread data
        MailboxThread thread = getIntentExtras().thread;
        MailboxParticipant otherParticipant = getOtherParticipant(thread);

        profileImage.setImageCroppedFormat(otherParticipant.getImage());
        displayName.setText(otherParticipant.getName());
        // The online icon is set as the right-hand compound drawable of the name only when the
        // participant is online; nothing removes it otherwise.
        if (otherParticipant.isOnline()){
            displayName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_online), null);
        }

        otherParticipantId = otherParticipant.getUserId();
        // Profile clicks are wired only when the participant has a profile and a known user id, so
        // otherwise those views never reach startUserProfileActivity.
        if (otherParticipant.hasProfile() && otherParticipantId != null) {
            profileImage.setOnClickListener(this);
            displayName.setOnClickListener(this);
        }

        // The advert block keeps its layout visibility unless the advert exists and is active;
        // only then is it made visible and clickable.
        if (advert != null && advert.isActive()) {
            advertContainer.setVisibility(View.VISIBLE);

            advertImage.setImageCroppedFormat(advert.getImage());
            advertSubject.setText(advert.getSubject());
            advertContainer.setOnClickListener(this);

            // The button listing all threads about this advert is shown only to the advert's
            // owner, that is when the owner id is set and matches the logged-in user's id.
            if (advert.getOwnerId() != null && userManager.getUser().getLoginUserId() == advert.getOwnerId()) {
                showAllAdvertThreads.setVisibility(View.VISIBLE);
                showAllAdvertThreads.setOnClickListener(this);
            }
        }
    }

    /**
     * Returns the first participant in the thread's list who is not the logged-in user; with
     * participants A (logged in) and B, the loop skips A and returns B.
     */
    private MailboxParticipant getOtherParticipant(MailboxThread thread) {
        for (MailboxParticipant participant : thread.getParticipants()) {
            if (!userManager.getUser().isLoggedIn(participant)) {
                return participant;
            }
        }
        // Reached when no participant differs from the logged-in user, so there is no other side
        // to show.
        throw new IllegalStateException("Thread " + thread.getThreadId() + " has only one participant");
    }

    @Override
    public void onClick(View v) {
        // Only views given this listener in onContentSet arrive here; any other id falls through
        // without action.
        switch(v.getId()) {
        case R.id.mailboxThreadInfo_profileImage:
        case R.id.mailboxThreadInfo_displayName:
            startUserProfileActivity();
            break;
        case R.id.mailboxThreadInfo_advertContainer:
            startAdvertDetailsActivity();
            break;
        case R.id.mailboxThreadInfo_allAdvertThreads:
            startMailboxActivity();
            break;
        }
    }

    private void startUserProfileActivity() {
        if (otherParticipantId != null){
            Intent userProfile = new Intent(this, UserProfileActivity.class);
            // The extras key is written out literally, so it has to match the key
            // UserProfileActivity reads.
            userProfile.putExtra("UserProfileActivity_IntentExtras", new UserProfileActivity.IntentExtras(otherParticipantId.longValue()));
            startActivity(userProfile);
        }
    }

    private void startAdvertDetailsActivity() {
        MailboxAdvert advert = getIntentExtras().thread.getMailboxAdvert();
        if (advert != null) {
            Intent exposeIntent = AdvertUtils.getExposeIntentForAdvertId(advert.getAdvertId(), advert.getSubject());
            startActivity(exposeIntent);
        }
    }

    /**
     * Opens MailboxActivity restricted to this advert's id; nothing is started when the thread has
     * no advert.
     */
    private void startMailboxActivity() {
        Intent mailboxIntent = new Intent(this, MailboxActivity.class);

        MailboxAdvert advert = getIntentExtras().thread.getMailboxAdvert();
        if (advert != null) {
            mailboxIntent.putExtra("MailboxActivity_IntentExtras", new MailboxActivity.IntentExtras(advert.getAdvertId()));
            startActivity(mailboxIntent);
        }
    }

    /**
     * Returns the IntentExtras stored under INTENT_EXTRAS, or null when the extra is missing or of
     * another type; the cast in the if branch does not change the object returned.
     */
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
     * Serializable holder passed through the intent; the thread travels inside it, so it has to be
     * serializable as well, and the outer class reads the field directly.
     */
    public static final class IntentExtras implements Serializable {

        private final MailboxThread thread;

        public IntentExtras(MailboxThread thread) {
            this.thread = thread;
        }

    }

}
