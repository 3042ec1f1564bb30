package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link MailboxThreadMessages} represents a contiguous list of messages that were retrieved from a
 * {@link MailboxThread} with the same filtering criteria. Each list of messages may contain an
 * arbitrary number of messages, including none.
 *
 */
public final class MailboxThreadMessages implements Serializable {

    private static final long serialVersionUID = 5224306664298922033L;

    private final List<MailboxMessage> messages;
    private final boolean hasOlderMessages;
    private final MarktDate oldestMessageDate;
    private final MarktDate youngestMessageDate;
    /**
     * Whether true the thread is empty. This is true when messages containing fail, i.e. are not
     * found. There is no possibility to recover, i.e. getting fresh messages if an invalid message
     * was set that way.
     */
    private final boolean emptyThread;

    /**
     * Creates a new object which holds a list of filtered messages from a thread. Facts like the
     * oldest message are derived from the contained messages by the constructor. The date of the
     * oldest message is calculated at construction because comparing an object to EVERY message
     * is not nice stuff.
     *
     * @param threadMessages A list of messages to be contained in this object.
     * @param hasOlderMessages Whether the thread contains messages older than those contained in
     *            messages.
     */
    public MailboxThreadMessages(final List<MailboxMessage> threadMessages, final boolean hasOlderMessages) {
        // An empty list is allowed only together with hasOlderMessages false.
        Assert.assertNotNull(threadMessages);
        Assert.assertTrue(!threadMessages.isEmpty() || !hasOlderMessages,
                "If there are older messages, why is the messages list empty?");
        // A list that is not Serializable is copied. A Serializable one is kept by reference.
        this.messages = threadMessages instanceof Serializable ? threadMessages
                : new ArrayList<MailboxMessage>(threadMessages);
        this.hasOlderMessages = hasOlderMessages;

        MarktDate oldestSeen = null;
        MarktDate youngestSeen = null;
        // Calculate the date of the oldest and youngest message at container creation because comparing an object to EVERY
        // message is not nice stuff
        for (MailboxMessage message : threadMessages) {
            if ((oldestSeen == null || message.getSendDate().isBefore(oldestSeen))) {
                oldestSeen = message.getSendDate();
            }
            if (youngestSeen == null || message.getSendDate().isAfter(youngestSeen)) {
                youngestSeen = message.getSendDate();
            }
        }
        this.oldestMessageDate = oldestSeen;
        this.youngestMessageDate = youngestSeen;
        emptyThread = false;
    }

    /**
     * Creates an empty list of messages from a thread. This does not indicate that the thread has no
     * messages at all. It's just this type of collection wouldn't do an update, e.g. a new set of
     * messages is empty.
     */
    public MailboxThreadMessages() {
        messages = new ArrayList<MailboxMessage>();
        hasOlderMessages = false;
        oldestMessageDate = null;
        youngestMessageDate = null;
        emptyThread = false;
    }

    /**
     * Takes the dates as given, without recomputing them from the messages.
     */
    private MailboxThreadMessages(final List<MailboxMessage> allMessages, final boolean hasOlderMessages,
            final MarktDate oldestMessageDate, final MarktDate youngestMessageDate,
            final boolean emptyThread) {
        this.messages = allMessages;
        this.hasOlderMessages = hasOlderMessages;
        this.oldestMessageDate = oldestMessageDate;
        this.youngestMessageDate = youngestMessageDate;
        this.emptyThread = emptyThread;
    }

    /**
     * As an extra use the {@link #getMessage(int)}-Method ! <br>
     * Returns all contained messages.
     *
     * @return The messages.
     */
    @Deprecated
    public final List<MailboxMessage> getMessages() {
        return messages;
    }

    /**
     * Gets the message at <code>index</code>.
     *
     * @param index message index
     * @return Return the {@link MailboxMessage} at given index
     */
    public final MailboxMessage getMessage(int index) {
        return messages.get(index);
    }

    /**
     * Size of the current messages list
     *
     * @return the number of messages in this list.
     */
    public final int size() {
        return messages.size();
    }

    /**
     * Indicates if Thread-Collection is empty
     *
     * @return the equivalence.
     */
    public final boolean isEmpty() {
        return (messages.isEmpty());
    }

    /**
     * Gets the position of a message.
     *
     * @param message message object
     * @return message's index or <code>-1</code>
     */
    public final int indexOf(MailboxMessage message) {
        return messages.indexOf(message);
    }

    /**
     * Gives the date of the oldest message sent in this List.
     *
     * @return The date of the oldest message.
     */
    public final MarktDate getOldestMessageDate() {
        return oldestMessageDate;
    }

    /**
     * Gives the date of the youngest message sent in this List.
     *
     * @return The date of the youngest message.
     */
    public final MarktDate getYoungestMessageDate() {
        return youngestMessageDate;
    }

    /**
     * If sent information about the availability of even older messages (i.e. which couldn't get
     * fetched along because the query limit was already exceeded) gets stored. Without that
     * information an empty list couldn't be an as up to date as possible update of an existing
     * thread or a thread which wasn't queried yet at all.
     *
     * @return Whether older messages are available.
     */
    public final boolean hasOlderMessages() {
        return hasOlderMessages;
    }

    /**
     * Checks if this list has messages which are older than those in the list that is past.
     *
     * @param sinceThisList
     * @return If there are messages which are older.
     */
    public final boolean hasOlderMessages(final MailboxThreadMessages sinceThisList) {
        // Either list being empty returns false. This also guards the oldest dates, which are null
        // for empty lists.
        if (isEmpty() || sinceThisList.isEmpty()) {
            return false;
        }
        return oldestMessageDate.isBefore(sinceThisList.oldestMessageDate);
    }

    /**
     * Checks if this list has messages which are younger than those in the list that is past.
     *
     * @param sinceThisList
     * @return If there are messages which are younger.
     */
    public final boolean hasYoungerMessages(final MailboxThreadMessages sinceThisList) {
        // Either list being empty returns false. This also guards the youngest dates, which are
        // null for empty lists.
        if (isEmpty() || sinceThisList.isEmpty()) {
            return false;
        }
        return youngestMessageDate.isAfter(sinceThisList.youngestMessageDate);
    }

    public final boolean isEmptyThread() {
        return emptyThread;
    }

    /**
     * Merges this message list with next newest/oldest messages which were queried on purpose. An
     * unnecessary query of the first list items shall be avoided.
     *
     * @param anotherList new messages to merge with
     * @return The list which has more up to date messages.
     */
    public final MailboxThreadMessages mergeWith(final MailboxThreadMessages anotherList) {
        // When anotherList is flagged as an empty thread, it is returned as is, so the flag
        // carries on.
        MailboxThreadMessages newest = anotherList;
        if (!anotherList.isEmptyThread()) {
            if (anotherList.isEmpty()) { // Didn't provide any insight in automaticly conceived new messages at all
                newest = new MailboxThreadMessages(messages, hasOlderMessages);
            } else {
                // When this list is empty, the non-empty anotherList is returned unchanged.
                if (!isEmpty()) {
                    final MailboxThreadMessages oldestList;
                    final MailboxThreadMessages newestList;
                    if (anotherList.hasOlderMessages(this)) {
                        oldestList = anotherList;
                        newestList = this;
                    } else { // Even if both lists have the same content their order doesn't matter
                        oldestList = this;
                        newestList = anotherList;
                    }
                    // This relies on both lists being ordered oldest first. The first message of
                    // the newer list is looked up in the older one.
                    final int mergeAtIndex = oldestList.indexOf(newestList.getMessage(0));
                    if (mergeAtIndex == -1) { // There must be some messages in between
                        newest = newestList;
                    } else if (mergeAtIndex == 0) { // Parts of the same list. Return the one with more messages
                        newest = oldestList.size() > newestList.size() ? oldestList : newestList;
                    } else { // Return a list which contains the messages of both
                        // Example: oldestList [A,B,C,D] and newestList [C,D,E]. C is found at
                        // index 2, so the result is [A,B] followed by [C,D,E]. Older messages are
                        // still available exactly when the older list said so.
                        final List<MailboxMessage> mergedMessages = new ArrayList<MailboxMessage>(
                                oldestList.size() + newestList.size());
                        mergedMessages.addAll(oldestList.messages.subList(0, mergeAtIndex));
                        mergedMessages.addAll(newestList.messages);
                        newest = new MailboxThreadMessages(mergedMessages, oldestList.hasOlderMessages);
                    }
                }
            }
        }
        return newest;
    }

    /**
     * Sometimes more messages need to be stored in this object than would be supposed to be shown.
     * If the delest ones need to be discarded this method is used. It must be considered that newer
     * messages exist.
     *
     * @param maxNumberOfMessages The maximum number of messages in the new list
     * @return A new list.
     */
    public final MailboxThreadMessages trimToYoungest(final int maxNumberOfMessages) {
        // Returns this list itself when it already fits.
        MailboxThreadMessages threadMessages = this;
        if (size() > maxNumberOfMessages) {
            // The list is taken as oldest first, so the tail holds the youngest. Example: 10
            // messages with a maximum of 4 gives fromIndex 6, keeping indices 6 to 9.
            // hasOlderMessages becomes true because older messages were dropped.
            final int fromIndex = size() - maxNumberOfMessages;
            final int toIndex = messages.size();
            // subList is a view. The public constructor copies it when it is not Serializable.
            threadMessages = new MailboxThreadMessages(messages.subList(fromIndex, toIndex), true);
        }
        return threadMessages;
    }

    /**
     * Does this collection contain the same messages as the passed one? Triggers the deepness of the
     * search by evaluating if the two first and last messages are equal
     *
     * @param otherMessages The collection to compare to. This class uses the equals methods of
     *            {@link MailboxMessage}, database operations maybe require special
     *            implementation.
     * @return If the first and last messages are equal.
     */
    public final boolean hasEqualMessages(final MailboxThreadMessages otherMessages) {
        // Only the size and the first and last messages are compared. Differences in the middle go
        // unnoticed.
        boolean isEqual = false;
        if (isEmpty()) {
            isEqual = otherMessages.isEmpty();
        } else if (size() == otherMessages.size()) {
            final boolean firstEqual = messages.get(0).equals(otherMessages.messages.get(0));
            final boolean lastEqual = messages.get(size() - 1)
                    .equals(otherMessages.messages.get(size() - 1));
            isEqual = firstEqual && lastEqual;
        }
        return isEqual;
    }

    /**
     * Checks if a message is contained in an update of this old message list.
     *
     * @param newMessages The newest retrieved messages.
     * @return Whether a message in this list is contained in the parameterized messages.
     */
    public final boolean hasCommonMessages(final MailboxThreadMessages newMessages) {
        final boolean hasCommonMessages;
        // Two empty lists count as having messages in common.
        if (isEmpty()) {
            hasCommonMessages = newMessages.isEmpty();
        } else {
            // Only the first and last messages of this list are checked.
            hasCommonMessages = newMessages.contains(messages.get(0)) ? true
                    : newMessages.contains(messages.get(messages.size() - 1));
        }
        return hasCommonMessages;
    }

    /**
     * Assumes messages are sorted by send date, oldest first.
     */
    public final boolean contains(final MailboxMessage message) {
        if (message == null || messages.isEmpty()) {
            return false;
        }
        // The forward scan stops at the first message sent after the target.
        for (int i = 0; i < messages.size(); ++i) {
            final MailboxMessage containedMessage = messages.get(i);
            if (containedMessage.equals(message)) {
                return true;
            }
            if (containedMessage.getSendDate().isAfter(message.getSendDate())) {
                break;
            }
        }
        // The backward scan stops at the first message sent before the target.
        for (int i = messages.size() - 1; i >= 0; --i) {
            final MailboxMessage containedMessage = messages.get(i);
            if (containedMessage.equals(message)) {
                return true;
            }
            if (containedMessage.getSendDate().isBefore(message.getSendDate())) {
                break;
            }
        }
        // If still unknown, worst: Check if time matches the timeframe
        return message.getSendDate().isBetween(oldestMessageDate, youngestMessageDate);
    }

    /**
     * Returns a new {@code MailboxThreadMessages} instance with the invalid thread flag set. Note
     * This only can happen if the {@code MailboxThread} can't be found.
     *
     * @return new {@code MailboxThreadMessages} instance with the invalid thread flag set.
     */
    public final MailboxThreadMessages setIsEmptyThread() {
        return new MailboxThreadMessages(messages, hasOlderMessages, oldestMessageDate, youngestMessageDate, true);
    }

}
