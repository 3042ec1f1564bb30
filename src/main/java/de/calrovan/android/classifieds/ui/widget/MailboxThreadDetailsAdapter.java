/*
 * Shows the messages of one mailbox thread: the thread's messages followed by outgoing messages,
 * in a list that can fetch older pages on demand. The data lives in the nested State. State merges
 * each batch into the stored thread messages, labels the change with an UpdateResult, rebuilds the
 * flat message list, and can save itself to a Bundle and restore from it. The adapter forwards to
 * State and calls notifyDataSetChanged afterwards; loadMore asks the thread details manager for
 * messages older than the oldest one held. Rows come in two view types: messages from the
 * logged-in user and messages from others.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxThreadDetailsManager;
import de.calrovan.android.classifieds.model.IMailboxMessage;
import de.calrovan.android.classifieds.model.MailboxMessage;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.MarktDate;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailboxThreadDetailsAdapter extends OnDemandLoadingAdapter<IMailboxMessage> {

    private final UserManager userManager = PulseFactory.getUserManager();
    private final MailboxThreadDetailsManager mailboxThreadDetailsManager = PulseFactory.getMailboxThreadDetailsManager();

    private final Context context;
    private final State state;

    public MailboxThreadDetailsAdapter(final Context context,
                                       final MailboxThread thread) {

        super(2);

        this.context = context;
        this.state = new State(userManager);

        // Starts with empty lists, so getItems works before the first update.
        reset(thread);
    }

    public final void reset(final MailboxThread thread) {

        state.reset(thread);
        notifyDataSetChanged();
    }

    /**
     * Returns how the batch changed the list, worked out before the views refresh.
     */
    public final UpdateResult update(final MailboxThreadMessages threadMessages,
                                     final List<OutgoingMailboxMessage> outgoingMessages) {

        final UpdateResult updateResult = state.update(threadMessages, outgoingMessages);

        notifyDataSetChanged();

        return updateResult;
    }

    public final MarktDate getYoungestMessageDate() {

        return state.getYoungestMessageDate();
    }

    @Override
    public MailboxThreadDetailsMessageView getView(final int position, final View convertView, final ViewGroup parent) {

        final IMailboxMessage message = getItem(position, true);

        // A received message's sender is looked up by mailbox id in the thread. An outgoing
        // message uses the logged-in participant, which is null when nobody is logged in.
        final MailboxParticipant messageSender;
        if (message instanceof MailboxMessage) {
            final MailboxMessage mailboxMessage = (MailboxMessage)message;
            messageSender = state.getParticipant(mailboxMessage.getSenderMailboxId());
        }
        else if (message instanceof OutgoingMailboxMessage) {
            messageSender = state.getLoggedInParticipant();
        }
        else {
            throw new IllegalStateException("Unknown message type " + message.getClass() + ".");
        }

        final MailboxThreadDetailsMessageView messageView;
        // The list recycles views by item type, so a reused view came from a row of the same type;
        // only its data is replaced.
        if (convertView != null) {
            messageView = (MailboxThreadDetailsMessageView) convertView;
            messageView.setData(message, messageSender);
        }
        else {
            Assert.assertNotNull(messageSender);

            // The own-message layout is used when the sender is the logged-in user.
            final boolean useMe = userManager.getUser().isLoggedIn(messageSender);

            messageView = new MailboxThreadDetailsMessageView(context, useMe, message, messageSender);
        }

        return messageView;
    }

    @Override
    protected boolean mayHaveMore() {

        // No paging while a fetch runs or after an error. Paging also needs older messages to be
        // reported and an oldest date to be known.
        return !state.isLoading() && state.hasOlderMessages();
    }

    @Override
    protected void loadMore() {

        // Nothing is fetched when no oldest date is known to page back from.
        if (state.getOldestMessageDate() != null) {
            mailboxThreadDetailsManager.fetchThreadUpdates(state.getThreadId(), state.getOldestMessageDate());
        }
    }

    @Override
    protected List<IMailboxMessage> getItems() {

        // The same list instance is returned until the next update or reset replaces it.
        return state.allMessages;
    }

    @Override
    public long getItemId(final int position) {

        return getItem(position, false).getMessageId();
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public int getViewTypeCount() {

        // 0 means the message sent by the logged in user himself, 1 otherwise
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {

        final Object message = state.allMessages.get(position);

        // Outgoing messages are always type 0 and need no sender lookup.
        if (message instanceof OutgoingMailboxMessage) {
            return 0;
        }
        else if (message instanceof MailboxMessage) {
            final MailboxMessage mailboxMessage = (MailboxMessage) message;
            final MailboxParticipant messageSender = state.getParticipant(mailboxMessage.getSenderMailboxId());

            Assert.assertNotNull(messageSender);
            // Type 0 when the sender is the logged-in user, otherwise 1, matching the useMe choice
            // in getView.
            final boolean useMe = userManager.getUser().isLoggedIn(messageSender);

            return useMe ? 0 : 1;
        }
        else {
            throw new IllegalStateException("Unknown message type " + message.getClass() + ".");
        }
    }

    /**
     * Holds everything the list is built from, apart from the adapter, so it can be written to and
     * read from a Bundle. reset must run before update or loadFrom, because both read
     * mailboxThreadMessages and thread.
     */
    public static final class State {

        private static final String STATE_KEY_MAILBOX_THREAD_MESSAGES = "mailboxThreadMessages";
        private static final String STATE_KEY_MAILBOX_OUTGOING_MESSAGES = "mailboxOutgoingMessages";

        private MailboxThreadMessages mailboxThreadMessages;
        private List<OutgoingMailboxMessage> mailboxOutgoingMessages;
        private List<IMailboxMessage> allMessages;
        /**
         * Starts as LOADING, so mayHaveMore is false until setLoadingState reports another state.
         */
        private OnLoadingStateChangeListener.LoadingState loadingState = OnLoadingStateChangeListener.LoadingState.LOADING;
        private MailboxThread thread;

        private final UserManager userManager;

        public State(final UserManager userManager) {

            this.userManager = userManager;
        }

        public long getThreadId() {

            return thread.getThreadId();
        }

        public MarktDate getOldestMessageDate() {

            return mailboxThreadMessages.getOldestMessageDate();
        }

        public boolean hasOlderMessages() {

            // Both checks are needed: the server flag alone could be true with no date to page
            // back from.
            return mailboxThreadMessages.hasOlderMessages() && mailboxThreadMessages.getOldestMessageDate() != null;
        }

        public boolean isLoading() {

            // An error also counts here, so a failed fetch stops further paging until the state
            // changes.
            return loadingState.isLoading() || loadingState.isErroneous();
        }

        public MailboxParticipant getParticipant(final long mailboxId) {

            return thread.getParticipant(mailboxId);
        }

        public MailboxParticipant getLoggedInParticipant() {

            final User user = userManager.getUser();
            // Null when logged out.
            return !user.isLoggedIn() ? null : thread.getParticipantByUserId(user.getLoginUserId());
        }

        public MarktDate getYoungestMessageDate() {

            return mailboxThreadMessages.getYoungestMessageDate();
        }

        /**
         * The empty lists are not meant to be added to; update builds new lists instead.
         */
        public void reset(final MailboxThread thread) {

            this.thread = thread;
            this.mailboxThreadMessages = new MailboxThreadMessages();
            this.mailboxOutgoingMessages = Collections.emptyList();
            this.allMessages = Collections.emptyList();
        }

        public UpdateResult update(final MailboxThreadMessages threadMessages,
                                   final List<OutgoingMailboxMessage> outgoingMessages) {

            final MailboxThreadMessages mergedMessages = mailboxThreadMessages.mergeWith(threadMessages);

            final UpdateResult updateResult;
            // Checks run in order: an equal result means no change; no shared message with the old
            // set means a full replacement; otherwise the result is older or younger additions.
            if (mergedMessages.hasEqualMessages(mailboxThreadMessages)) {
                updateResult = UpdateResult.NO_CHANGES;
            }
            else if (!mergedMessages.hasCommonMessages(mailboxThreadMessages)) {
                updateResult = UpdateResult.COMPLETELY_REPLACED;
            }
            else if (mergedMessages.hasOlderMessages(mailboxThreadMessages)) {
                updateResult = UpdateResult.ADDED_OLDER_MESSAGES;
            }
            else {
                updateResult = UpdateResult.ADDED_YOUNGER_MESSAGES;
            }

            this.mailboxThreadMessages = mergedMessages;
            // The outgoing list is replaced as a whole, not merged.
            this.mailboxOutgoingMessages = outgoingMessages;

            // Sized for both parts; the thread messages come first and the outgoing messages
            // follow.
            allMessages = new ArrayList<IMailboxMessage>(
                    mailboxThreadMessages.size() + mailboxOutgoingMessages.size());
            allMessages.addAll(mailboxThreadMessages.getMessages());
            allMessages.addAll(mailboxOutgoingMessages);

            return updateResult;
        }

        public void saveTo(final Bundle savedInstanceState) {

            savedInstanceState.putSerializable(STATE_KEY_MAILBOX_THREAD_MESSAGES, mailboxThreadMessages);

            final Serializable outgoingMessages;
            if (mailboxOutgoingMessages == null) {
                outgoingMessages = null;
            }
            else if (mailboxOutgoingMessages instanceof Serializable) {
                outgoingMessages = (Serializable) mailboxOutgoingMessages;
            }
            else {
                // A list that does not implement Serializable is copied into an ArrayList so
                // putSerializable accepts it.
                outgoingMessages = new ArrayList<OutgoingMailboxMessage>(mailboxOutgoingMessages);
            }
            savedInstanceState.putSerializable(STATE_KEY_MAILBOX_OUTGOING_MESSAGES, outgoingMessages);
        }

        public void loadFrom(final Bundle savedInstanceState) {

            // Restores only when both entries are present with the expected types. It goes through
            // update, so it merges into the current state and relies on reset having set the
            // thread, which is not saved.
            if (savedInstanceState != null) {
                final Serializable threadMessages = savedInstanceState.getSerializable(STATE_KEY_MAILBOX_THREAD_MESSAGES);

                if (threadMessages != null && threadMessages instanceof MailboxThreadMessages) {
                    final Serializable outgoingMessages = savedInstanceState.getSerializable(STATE_KEY_MAILBOX_OUTGOING_MESSAGES);

                    if (outgoingMessages != null && outgoingMessages instanceof List) {
                        update((MailboxThreadMessages)threadMessages, (List<OutgoingMailboxMessage>) outgoingMessages);
                    }
                }
            }
        }
    }

    public void setLoadingState(final OnLoadingStateChangeListener.LoadingState loadingState) {

        // The outer adapter writes the nested State's private field directly.
        this.state.loadingState = loadingState;
    }

    /**
     * Set by State.update from the first matching check, in the order the constants are declared.
     */
    public static enum UpdateResult {

        NO_CHANGES,
        COMPLETELY_REPLACED,
        ADDED_OLDER_MESSAGES,
        ADDED_YOUNGER_MESSAGES
    }

    /**
     * Saves only the message lists; the thread and the loading state are not stored.
     */
    public void saveTo(final Bundle savedInstanceState) {

        state.saveTo(savedInstanceState);
    }

    public void loadFrom(final Bundle savedInstanceState) {

        state.loadFrom(savedInstanceState);
        // State.update does not notify the list, so the refresh happens here after a restore.
        notifyDataSetChanged();
    }
}
