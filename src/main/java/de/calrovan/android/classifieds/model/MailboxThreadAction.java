package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

/**
 * Represents all actions affecting the state of a mailbox thread, {@link MailboxThreadInstance}.
 *
 */
public enum MailboxThreadAction {

    TRASH(R.string.mailbox_action_activeForm_trash, R.string.mailbox_action_passiveForm_trash, "Trash"),
    UNTRASH(R.string.mailbox_action_activeForm_untrash, R.string.mailbox_action_passiveForm_untrash, "Untrash"),
    DELETE(R.string.mailbox_action_activeForm_delete, R.string.mailbox_action_passiveForm_delete, "Delete"),
    MARK_READ(R.string.mailbox_action_activeForm_markRead, R.string.mailbox_action_passiveForm_markRead, "MarkRead"),
    MARK_UNREAD(R.string.mailbox_action_activeForm_markUnread, R.string.mailbox_action_passiveForm_markUnread, "MarkUnread"),
    REPORT(R.string.mailbox_action_activeForm_report, R.string.mailbox_action_passiveForm_report, "ReportSpam"),
    BLOCK(R.string.mailbox_action_activeForm_block, R.string.mailbox_action_passiveForm_block, "Block");

    /** The action's label if it is represented in an active form, like in more actions dialogs */
    final String activeFormLabel;
    /** The action's label if the form is in examples like "Your thread has been marked unread." */
    final String passiveFormLabel;
    private final String eventLabel;

    /**
     * Labels are resolved once through Application.getContext() when the enum is first loaded.
     * That context must exist by then, and later changes to the locale are not reflected.
     */
    private MailboxThreadAction(final int activeFormLabel, final int passiveFormLabel,
            String eventLabel) {
        this.activeFormLabel = Application.getContext().getString(activeFormLabel);
        this.passiveFormLabel = Application.getContext().getString(passiveFormLabel);
        this.eventLabel = eventLabel;
    }

    public final String getActiveFormLabel() {
        return activeFormLabel;
    }

    public final String getPassiveFormLabel() {
        return passiveFormLabel;
    }

    public final String getEventLabel() {
        return eventLabel;
    }

    /**
     * Matches constant names such as "MARK_READ", not event labels such as "MarkRead". A null or
     * unknown name makes valueOf throw, and that is caught here so null is returned.
     */
    public static MailboxThreadAction valueOfOrNull(final String name) {
        MailboxThreadAction action = null;
        try {
            action = valueOf(name);
        } catch (Exception e) {
            // valueOf throws Exceptions if the string doesn't represent a valid action
            // return null if any Exception occurs
        }
        return action;
    }

}
