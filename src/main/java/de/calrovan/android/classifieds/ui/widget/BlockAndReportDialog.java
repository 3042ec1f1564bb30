/*
 * Confirmation dialog for blocking the other participant of a mailbox thread and optionally
 * reporting them. The constructor builds the dialog and shows it at once. It takes the name of the
 * first participant who is not the logged-in user, puts it into the info text, and shows the
 * report checkbox only when the thread offers REPORT. Both buttons route to onClick. The positive
 * button passes the checkbox state to the callback, and the negative button only dismisses.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MailboxParticipant;
import de.calrovan.android.classifieds.model.MailboxThreadAction;
import de.calrovan.android.classifieds.model.MailboxThreadInstance;
import de.calrovan.android.classifieds.persistence.UserManager;

import java.util.EnumSet;

public class BlockAndReportDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final UserManager userManager = PulseFactory.getUserManager();

	private final CheckBox reportCheckbox;
	private final OnConfirmedListener callback;

	/**
	 * Callback for a block and report request.<br />
	 * Only called, if the user confirmed to block.
	 */
	public static interface OnConfirmedListener {

		void onConfirmed(boolean userWantsToReport);
	}

	/**
	 * Creates a new dialog for blocking and reporting.
	 *
	 * @param context
	 *            the context to use
	 * @param threadInstance
	 *            the mail thread instance, used to determine if report
	 *            checkbox
	 *            should be created or not
	 * @param callback
	 *            the callback object, to be called after user confirmed to
	 *            block
	 */
	public BlockAndReportDialog(Activity context,
			MailboxThreadInstance threadInstance, OnConfirmedListener callback) {
		super(context);

		this.callback = callback;
		setTitle(R.string.mailboxThreadDetails_blockDialog_title);

		View blockDialog = getLayoutInflater().inflate(
				R.layout.mailbox_thread_details_blockdialog, null);

		// Stays null when no participant differs from the logged-in user. The loop stops at the
		// first one that does.
		String nameToBlock = null;
		for (MailboxParticipant mailboxParticipant : threadInstance.getThread()
				.getParticipants()) {
			if (!userManager.getUser().isLoggedIn(mailboxParticipant)) {
				nameToBlock = mailboxParticipant.getName();
				break;
			}
		}

		TextView infoText = (TextView) blockDialog
				.findViewById(R.id.mailboxThreadDetails_blockDialog_info);
		infoText.setText(context.getString(
				R.string.mailboxThreadDetails_blockDialog_info, nameToBlock));

		reportCheckbox = (CheckBox) blockDialog
				.findViewById(R.id.mailboxThreadDetails_blockDialog_checkbox);
		EnumSet<MailboxThreadAction> availableActions = threadInstance
				.getAvailableActions();
		// The checkbox is hidden, not removed, so onClick still reads its checked state.
		if (availableActions.contains(MailboxThreadAction.REPORT)) {
			reportCheckbox.setVisibility(View.VISIBLE);
		} else {
			reportCheckbox.setVisibility(View.GONE);
		}

		setView(blockDialog);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.mailboxThreadDetails_blockDialog_btnPositive), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getText(R.string.mailboxThreadDetails_blockDialog_btnNegative), this);

		// Constructing the dialog also shows it, so callers do not call show themselves.
		show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_POSITIVE:
			// The state is read at click time, and it is false when the layout supplies no
			// checkbox.
			boolean reportUser = reportCheckbox != null
					&& reportCheckbox.isChecked();
			callback.onConfirmed(reportUser);
			break;
		case BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}

}
