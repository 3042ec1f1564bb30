/*
 * The message filter states, each with a display label taken from string resources.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

public enum MailboxMessageState {
	ALL(R.string.mailbox_messageState_all),
	UNSEEN(R.string.mailbox_messageState_unseen),
	SEEN(R.string.mailbox_messageState_seen);

	private final String label;

	private MailboxMessageState(int labelResourceId) {
		// The label is resolved once, when the enum class is first loaded, so
		// Application.getContext() must already work at that point and the label text does not
		// change afterwards.
		this.label = Application.getContext().getString(labelResourceId);
	}

	public final String getLabel() {
		return label;
	}

}
