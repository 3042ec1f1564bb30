/*
 * Fills one list row for a mailbox thread and turns taps on that row into opening the thread or
 * changing a multi-selection. The constructor wires tap and long-press handling to the shared
 * MultiSelector and the adapter's listener. create inflates the row layout. bindMailboxThread
 * fills the views from a MailboxThreadResult and keeps that result for the click handler.
 * OtherParticipantDisplayInfo supplies the name, image and online flag of the participant who is
 * not the logged-in user, with an unknown-user fallback.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.MailboxMessage;
import de.calrovan.android.classifieds.model.MailboxMessageInstance;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.model.MailboxThreadResult;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.util.SwappingHolderUtils;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Set;

public class MailboxThreadsItemViewHolder extends SwappingHolder {

    private final MarktImageView profileImage;
    private final MarktImageView advertImage;
    private final TextView textViewLastMessage;
    private final TextView textViewThreadSubject;
    private final TextView textViewUnreadMessagesCount;
    private final TextView textViewSendDate;

    private final UserManager userManager = PulseFactory.getUserManager();

    /**
     * Null until the first bind, so a tap on a row that was never bound opens nothing.
     */
    private MailboxThreadResult boundMailboxThread;

    private MailboxThreadsItemViewHolder(final View itemView, final MultiSelector multiSelector, final MailboxThreadsAdapter.OnItemActionListener onItemActionListener) {
        super(itemView, multiSelector);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap that the selector does not take for selection opens the bound thread; a
                // tap it does take toggles this row's selection, and the listener is told so it
                // can react to the new selection.
                if (!multiSelector.tapSelection(MailboxThreadsItemViewHolder.this)) {
                    if (boundMailboxThread != null) {
                        onItemActionListener.onItemClicked(boundMailboxThread);
                    }
                } else {
                    onItemActionListener.onSelectionChanged();
                }
            }
        });
        itemView.setLongClickable(true);
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Long-press switches the selector into selection mode with this row selected;
                // returning true consumes the event so no click follows.
                multiSelector.setSelectable(true);
                multiSelector.setSelected(MailboxThreadsItemViewHolder.this, true);
                onItemActionListener.onSelectionChanged();
                return true;
            }
        });
        SwappingHolderUtils.setBackgrounds(this);
        profileImage = (MarktImageView)itemView.findViewById(R.id.mailbox_thread_profileImage);
        advertImage = (MarktImageView)itemView.findViewById(R.id.mailbox_thread_advertImage);
        textViewThreadSubject = (TextView)itemView.findViewById(R.id.mailbox_thread_subject);
        textViewLastMessage = (TextView)itemView.findViewById(R.id.mailbox_thread_lastMessage);
        textViewUnreadMessagesCount = (TextView)itemView.findViewById(R.id.mailbox_thread_unreadMessagesCount);
        textViewSendDate = (TextView)itemView.findViewById(R.id.mailbox_thread_sendDate);
    }

    public static MailboxThreadsItemViewHolder create(final ViewGroup parent, final MultiSelector multiSelector, final MailboxThreadsAdapter.OnItemActionListener onItemActionListener) {
        // The parent is passed only so layout params resolve; attachToRoot is false because the
        // list attaches the holder's view itself.
        return new MailboxThreadsItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mailbox_thread, parent, false), multiSelector, onItemActionListener);
    }

    @SuppressWarnings("deprecation")
    public void bindMailboxThread(final MailboxThreadResult presentation) {
        // Stored before any view is touched so the click handler always refers to the thread
        // currently shown.
        this.boundMailboxThread = presentation;
        final MailboxThread thread = presentation.getThreadInstance().getThread();
        final MailboxMessageInstance lastMessageInstance = presentation.getLastMessageInstance();
        final MailboxMessage lastMessage = lastMessageInstance.getMessage();
        final Set<MailboxParticipant> participants = thread.getParticipants();
        final long loggedInUserId = userManager.getUser().getLoginUserId();

        MailboxParticipant otherParticipantTmp = null;
        boolean isMyMessageTmp = false;
        // Any participant whose user id is null or differs from the login id becomes the other
        // participant; if several match, the last in set order wins. For example, with
        // participants of ids 5 and 9 and login 5, the one with id 9 is the other, and the message
        // counts as mine when its sender mailbox equals the mailbox of participant 5.
        for (final MailboxParticipant part : participants) {
            if (part.getUserId() == null || part.getUserId().longValue() != loggedInUserId) {
                otherParticipantTmp = part;
            } else {
                if (lastMessage.getSenderMailboxId() == part.getMailboxId()) {
                    isMyMessageTmp = true;
                }
            }
        }
        // With no other participant found, the unknown-user label is used, with no image and
        // offline.
        final OtherParticipantDisplayInfo otherParticipantInfo = OtherParticipantDisplayInfo.from(otherParticipantTmp);
        final boolean isMyMessage = isMyMessageTmp;

        profileImage.setImageCroppedFormat(otherParticipantInfo.getImage());

        // The row is reused, so the advert image is explicitly hidden or shown on every bind.
        if (thread.getMailboxAdvert() == null || thread.getMailboxAdvert().getImage() == null) {
            advertImage.setVisibility(View.GONE);
        } else {
            advertImage.setImageCroppedFormat(thread.getMailboxAdvert().getImage());
            advertImage.setVisibility(View.VISIBLE);
        }
        textViewThreadSubject.setText(thread.getSubject());
        final boolean isUnread = !lastMessageInstance.isSeen();

        final SpannableStringBuilder text = new SpannableStringBuilder();
        // expandTemplate inserts the name into the string resource; which template is used depends
        // on whether the logged-in user sent the last message.
        final CharSequence nameLabel = TextUtils.expandTemplate(itemView.getResources().getText(
                isMyMessage
                        ? R.string.mailboxThreadsItemView_nameLabelTemplate_myMessage
                        : R.string.mailboxThreadsItemView_nameLabelTemplate_otherMessage
        ), otherParticipantInfo.getName());
        text.append(nameLabel);
        // The recorded indices bound the name label and the message for the spans below. Example:
        // a 5-character label ends at 5; if online, two spaces make it 7 with the icon on index 6;
        // two more spaces put the message start at 9.
        final int indexNameLabelEnd = text.length();
        if (otherParticipantInfo.isOnline()) {
            text.append("  ");
            // Online indicator icon replaces the last of the two appended spaces
            text.setSpan(new ImageSpan(itemView.getContext(), R.drawable.icon_online, DynamicDrawableSpan.ALIGN_BOTTOM), text.length() - 1, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        text.append("  ");
        final int indexMessageStart = text.length();
        // Fallback order is text, then an image-only label, then a location-only label; with none
        // of them the message range is empty.
        if (Assert.isNotEmpty(lastMessage.getText())) {
            text.append(lastMessage.getText());
        } else {
            if (Assert.isNotEmpty(lastMessage.getImages())) {
                text.append(itemView.getContext().getString(R.string.mailboxThreadsItemView_noTextOnlyImage));
            } else {
                if (lastMessage.getLocation() != null) {
                    text.append(itemView.getContext().getString(R.string.mailboxThreadsItemView_noTextOnlyLocation));
                } else {
                    text.append("");
                }
            }
        }
        final int indexMessageEnd = text.length();

        // Unread bolds only the name label; read greys only the message text.
        if (isUnread) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, indexNameLabelEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            text.setSpan(new ForegroundColorSpan(itemView.getResources().getColor(R.color.text_color_light)), indexMessageStart, indexMessageEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textViewLastMessage.setText(text);

        // Both typefaces are set because a reused holder may still carry the previous thread's
        // style.
        if (isUnread) {
            textViewThreadSubject.setTypeface(null, Typeface.BOLD);
        } else {
            textViewThreadSubject.setTypeface(null, Typeface.NORMAL);
        }

        // The count badge is hidden at zero and otherwise shows the count.
        if (presentation.getUnreadMessagesCount() == 0) {
            textViewUnreadMessagesCount.setVisibility(View.GONE);
        } else {
            textViewUnreadMessagesCount.setText(String.valueOf(presentation.getUnreadMessagesCount()));
            textViewUnreadMessagesCount.setVisibility(View.VISIBLE);
        }

        textViewSendDate.setText(lastMessage.getSendDatePrettyFormatted());
    }

    /**
     * Immutable display data; the name must be non-null, which the constructor asserts, while the
     * image may be null.
     */
    private static final class OtherParticipantDisplayInfo {
        private final IMarktImage image;
        private final boolean isOnline;
        private final CharSequence name;

        private static final OtherParticipantDisplayInfo from(final MailboxParticipant otherParticipant) {
            if (otherParticipant == null) {
                return new OtherParticipantDisplayInfo(Application.getContext().getString(R.string.mailboxThreadsItemView_unknownUser), null, false);
            }
            return new OtherParticipantDisplayInfo(otherParticipant.getName(), otherParticipant.getImage(), otherParticipant.isOnline());
        }

        private OtherParticipantDisplayInfo(final CharSequence name, final IMarktImage image, final boolean isOnline) {
            Assert.assertNotNull(name);
            this.image = image;
            this.isOnline = isOnline;
            this.name = name;
        }

        public IMarktImage getImage() {
            return image;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public CharSequence getName() {
            return name;
        }
    }
}
