/*
 * Describes a mailbox thread by id, subject, participants and advert, with participant lookups by
 * mailbox id or user id. Equality and hash code rest on the thread id alone, so two instances with
 * the same id but different subjects or participants are equal.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.Set;

public class MailboxThread implements Serializable {

    private static final long serialVersionUID = -3774242536998930701L;

    private final long threadId;
    private final String subject;
    private final Set<MailboxParticipant> participants;
    private final MailboxAdvert advert;

    public MailboxThread(long threadId, String subject,
            final Set<MailboxParticipant> participants, final MailboxAdvert advert) {
        this.threadId = threadId;
        this.subject = subject;
        this.participants = participants;
        this.advert = advert;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getSubject() {
        return subject;
    }

    public Set<MailboxParticipant> getParticipants() {
        return participants;
    }

    /**
     * Scans linearly and returns the first participant whose mailbox id matches, or null if none
     * does.
     */
    public MailboxParticipant getParticipant(long mailboxId) {
        for (MailboxParticipant participant : participants) {
            if (participant.getMailboxId() == mailboxId) {
                return participant;
            }
        }
        return null;
    }

    public MailboxParticipant getParticipantByUserId(long userId) {
        for (MailboxParticipant participant : participants) {
            // A participant without a user id is skipped; the null check guards the unboxing in
            // the comparison.
            Long participantId = participant.getUserId();
            if (participantId != null && participantId == userId) {
                return participant;
            }
        }
        return null;
    }

    public MailboxAdvert getMailboxAdvert() {
        return advert;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves; for example,
        // threadId 5 gives 31 + 5 = 36.
        result = prime * result + (int) (threadId ^ (threadId >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // MailboxThread.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MailboxThread other = (MailboxThread) obj;
        return threadId == other.threadId;
    }

}
