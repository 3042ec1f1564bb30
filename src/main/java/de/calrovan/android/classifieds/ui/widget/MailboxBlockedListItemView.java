/*
 * Builds a list row for one blocked mailbox, showing the participant's image, name and block date.
 * It implements Checkable with its own checked flag, which is mirrored in a checkbox and in the
 * row background. The constructor inflates the layout and binds the first mailbox;
 * setBlockedMailbox rebinds a row that is reused.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.BlockedMailbox;
import de.calrovan.android.classifieds.model.MailboxParticipant;

public class MailboxBlockedListItemView extends RelativeLayout implements Checkable {

    private final MarktImageView image;
    private final TextView name;
    private final TextView date;

    private final CheckBox checkbox;

    private BlockedMailbox blockedBox;
    /**
     * The checked state lives here; the checkbox only mirrors it.
     */
    private boolean checked;

    public MailboxBlockedListItemView(final Context context, final BlockedMailbox blockedBox) {

        super(context);
        LayoutInflater.from(context).inflate(R.layout.mailbox_manage_blocks_listitem, this, true);

        image = (MarktImageView) findViewById(R.id.mailbox_manageBlocks_list_image);
        name = (TextView) findViewById(R.id.mailbox_manageBlocks_list_name);
        date = (TextView) findViewById(R.id.mailbox_manageBlocks_list_date);
        checkbox = (CheckBox) findViewById(R.id.mailbox_manageBlocks_list_checkbox);

        setBackgroundResource(R.color.app_background);
        // Comes after the findViewById calls, because updateView writes into those views.
        setBlockedMailbox(blockedBox);
    }

    public final void setBlockedMailbox(final BlockedMailbox blockedBox) {

        this.blockedBox = blockedBox;
        updateView();
    }

    private final void updateView() {

        // Expects a blocked mailbox with a participant set.
        final MailboxParticipant mailbox = blockedBox.getMailbox();

        if (mailbox.getImage() != null) {
            image.setImage(mailbox.getImage().getCropped());
        }
        else {
            // Passing null clears an image left over from the row's earlier mailbox when the row
            // is reused.
            image.setImage(null);
        }

        name.setText(mailbox.getName());

        date.setText(blockedBox.getBlockedOn().getFormattedDate());
    }

    @Override
    public void setChecked(final boolean checked) {

        this.checked = checked;
        updateCheckedIndication();
    }

    @Override
    public boolean isChecked() {

        return checked;
    }

    @Override
    public void toggle() {

        checked = !checked;
        updateCheckedIndication();
    }

    private final void updateCheckedIndication() {

        checkbox.setChecked(checked);

        // Checked rows show the pressed drawable, and unchecked rows go back to the background the
        // constructor set.
        setBackgroundResource(checked ? R.drawable.list_pressed : R.color.app_background);
    }
}
