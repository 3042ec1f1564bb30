/*
 * Fills the image toolbar from an advert: its image becomes the icon, its subject the title, and a
 * formatted advert-id line the subtitle. Both update overloads end in the parent's
 * update(CustomToolbarData), which hides the icon or subtitle when either is missing.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IMarktImage;
import de.calrovan.android.classifieds.model.MailboxAdvert;
import de.calrovan.android.classifieds.utils.Assert;

public class CustomAdvertToolbar extends CustomToolbarWithMarktImage {
    public CustomAdvertToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomAdvertToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAdvertToolbar(Context context) {
        super(context);
    }

    public final void update(MailboxAdvert mailboxAdvert) {
        final CustomToolbarData data = new CustomToolbarData();

        // set icon
        final IMarktImage icon = mailboxAdvert.getImage();
        data.setIcon(icon);

        // set title
        final String title = mailboxAdvert.getSubject();
        data.setTitle(title);

        // set subtitle
        final String advertId = mailboxAdvert.getAdvertId();
        // With a null or empty id no subtitle is set, so the parent hides the subtitle row.
        if (Assert.isNotEmpty(advertId)) {
            data.setSubTitle(getResources().getString(R.string.advertActionBar_advertId, advertId));
        }

        update(data);
    }

    public final void update(Advert advert) {
        // Wraps the advert so both entry points share one path.
        update(new MailboxAdvert(advert, true));
    }
}
