/*
 * Decides whether a help card is shown from the card's enabled flag and a per-card dismissed flag
 * kept in a preferences store named helpcards. Dismissing a card sets its flag, and resetting
 * removes every entry so that enabled cards show again.
 */
package de.calrovan.android.classifieds.helpcards;

import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.PreferencesManager;

public class HelpCardManager {

    private final PreferencesManager preferencesManager;

    public HelpCardManager() {
        preferencesManager = new PreferencesManager("helpcards");
    }

    public void resetAllCards() {
        preferencesManager.removeAll();
    }

    public boolean shouldShowHelpCard(HelpCard card) {
        return card.enabled
                && !preferencesManager.getBoolean(getDismissedKey(card), false);
    }

    public void storeCardDismissed(HelpCard card) {
        preferencesManager.setBoolean(getDismissedKey(card), true);
    }

    /**
     * For example, CATEGORY_LIST_SPLIT_ITEM is stored under
     * CATEGORY_LIST_SPLIT_ITEM_was_dismissed; a missing entry reads as false, meaning not
     * dismissed.
     */
    private static String getDismissedKey(HelpCard card) {
        return card.name() + "_was_dismissed";
    }

    public enum HelpCard {

        CATEGORY_LIST_SPLIT_ITEM(R.drawable.img_help_categorybrowser,
                R.string.helpcards_categoryListSplitItem_title,
                R.string.helpcards_categoryListSplitItem_description);

        @LayoutRes
        public final int layoutRes;

        @DrawableRes
        public final int imageRes;

        @StringRes
        public final int titleRes;

        @StringRes
        public final int descriptionRes;

        public final boolean enabled;

        HelpCard(@DrawableRes int imageRes,
                 @StringRes int titleRes,
                 @StringRes int descriptionRes) {
            // Every card uses the same helpcard layout. The enabled flag is read from the local
            // configuration's category list split item setting once, when the enum constant is
            // created.
            layoutRes = R.layout.helpcard;
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            enabled = PulseFactory.getLocalConfiguration()
                    .isCategoryListSplitItemHelpCardEnabled();

        }
    }
}
