/*
 * Shows a mailbox thread in the advert toolbar, using the thread's advert when it has one and
 * falling back to a title-only view otherwise. A mailbox bubble is set as the default icon once
 * construction finishes.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.model.MailboxThread;
import de.calrovan.android.classifieds.utils.Assert;

public class CustomMailboxThreadToolbar extends CustomAdvertToolbar {

    public CustomMailboxThreadToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomMailboxThreadToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomMailboxThreadToolbar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setDefaultIcon(R.drawable.icon_mailbox_bubble_stateful);
    }

    public final void update(MailboxThread thread) {
        final MailboxAdvert mailboxAdvert = thread.getMailboxAdvert();
        final CustomToolbarData data;
        // With no advert only the thread subject is shown; the parent hides the icon and subtitle
        // since both are unset.
        if (mailboxAdvert == null) {
            data = new CustomToolbarData();
            data.setTitle(thread.getSubject());
            update(data);
        } else {
            // Writes the thread subject into the advert object itself when the advert's subject is
            // empty, so the advert held by the thread is changed too.
            if (Assert.isEmpty(mailboxAdvert.getSubject())) {
                mailboxAdvert.setSubject(thread.getSubject());
            }
            update(mailboxAdvert);
        }
    }
}
