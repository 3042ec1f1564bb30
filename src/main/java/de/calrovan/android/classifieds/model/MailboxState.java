/*
 * Keeps an account mailbox's unread message count as an immutable value.
 */
package de.calrovan.android.classifieds.model;

/**
 * Represents an account's mailbox's current state.
 */
public class MailboxState {

    private final int unreadMessageCount;

    public MailboxState(int unreadMessages) {
        this.unreadMessageCount = unreadMessages;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

}
