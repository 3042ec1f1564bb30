package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

/**
 * This represents the current state of the thread, so whether it is trashed in case the client is
 * browsing some kind of trash mailbox. A thread can only have one state and it doesn't represent
 * the available actions.
 *
 * @see MailboxThreadAction
 */
public enum MailboxThreadState {

    UNTRASHED(R.string.mailbox_threadState_untrashed), TRASHED(R.string.mailbox_threadState_trashed);

    private final String label;

    /**
     * The label is resolved once through Application.getContext() when the enum loads, so later
     * changes to the locale are not picked up.
     */
    private MailboxThreadState(final int labelId) {
        this.label = Application.getContext().getString(labelId);
    }

    public final String getLabel() {
        return label;
    }

}
