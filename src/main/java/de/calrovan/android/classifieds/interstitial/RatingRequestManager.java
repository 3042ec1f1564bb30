/*
 * Decides whether to open the rating request screen and remembers the user's answer in a
 * PreferencesManager store. handleRatingRequest arms a one-shot flag from piggybacked data. engage
 * consumes that flag and starts RequestRatingActivity only when checkSettings allows it, based on
 * the last stored action and, for remind-later, on the delay set in onConfigurationChange. The
 * store methods record each choice with the version code and the current time so later checks can
 * read them.
 */
package de.calrovan.android.classifieds.interstitial;

import android.content.Context;
import android.content.Intent;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.PiggybackData;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.ui.RequestRatingActivity;

public class RatingRequestManager implements ConfigurationChangeAware {

    private static final String SHARED_PREFERENCES_NAME = "marktRatingRequestPreferences";

    /**
     * Keys for the last recorded choice, the app version code at that moment and when it happened;
     * storeSettings writes all three together.
     */
    private static final String FIELD_RATED_VERSION    = "_RRM_ratedVersion";
    private static final String FIELD_ACTION           = "_RRM_action";
    private static final String FIELD_ACTION_TIMESTAMP = "_RRM_actionTimestamp";

    /**
     * Stored action codes. Any other value, including the default of -1 when nothing has been
     * stored yet, makes checkSettings allow a request.
     */
    private static final int VALUE_ACTION_RATED        = 1;
    private static final int VALUE_ACTION_FEEDBACK     = 2;
    private static final int VALUE_ACTION_REMIND_LATER = 3;
    private static final int VALUE_ACTION_REMIND_NEVER = 4;

    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);
    
    // Data cache

    private boolean shouldRequestRating;
    /**
     * Until onConfigurationChange supplies a value, no elapsed time can exceed this, so a
     * remind-later choice keeps blocking requests.
     */
    private long remindAfterMillis = Long.MAX_VALUE;

    public void handleRatingRequest(PiggybackData.RatingRequest data) {
        // Only raises the flag; a payload without a request leaves an earlier pending request in
        // place until engage consumes it.
        if (data.isRequestRating()) {
            this.shouldRequestRating = true;
        }
    }

    /**
     * Is called at appropriate times in the app's happy flow.
     *
     * @return True if the rating is requested and requesting now is safe and should
     *         deactivate the calling activity.
     */
    public boolean engage(Context context, String source, Advert advert) {
        boolean engaged = false;
        if (shouldRequestRating) {
            // The flag is cleared before the settings check, so one request is used up even when
            // the stored choice suppresses it.
            this.shouldRequestRating = false;
            if (checkSettings()) {
                Intent intent = new Intent(context, RequestRatingActivity.class);
                RequestRatingActivity.putExtras(intent, source, advert);
                context.startActivity(intent);
                engaged = true;
            }
        }
        return engaged;
    }

    private boolean checkSettings() {
        boolean result = false;
        switch (getLastAction()) {
            case VALUE_ACTION_RATED: {
                result = false;
                break;
            }
            case VALUE_ACTION_FEEDBACK: {
                result = false;
                break;
            }
            case VALUE_ACTION_REMIND_LATER: {
                // Compare the elapsed time so a very large delay cannot overflow
                result = System.currentTimeMillis() - getLastActionTimestamp() > remindAfterMillis;
                break;
            }
            case VALUE_ACTION_REMIND_NEVER: {
                result = false;
                break;
            }
            default: {
                result = true;
                break;
            }
        }
        return result;
    }

    private int getLastRatedVersion() {
        return preferencesManager.getInteger(FIELD_RATED_VERSION, -1);
    }

    private int getLastAction() {
        return preferencesManager.getInteger(FIELD_ACTION, -1);
    }

    private long getLastActionTimestamp() {
        return preferencesManager.getLong(FIELD_ACTION_TIMESTAMP, -1);
    }

    private void storeSettings(final int action) {
        // The action, its timestamp and the version code go through one bulk update so they are
        // recorded together.
        preferencesManager.updateBulk(new PreferencesManager.BulkUpdate() {

            @Override
            public void update() {
                preferencesManager.setInteger(FIELD_RATED_VERSION, Application.getVersionCode());
                preferencesManager.setInteger(FIELD_ACTION, action);
                preferencesManager.setLong(FIELD_ACTION_TIMESTAMP, System.currentTimeMillis());

            }
        });
    }

    /**
     * Each store method records the user's choice with the current time, and a later choice
     * overwrites the earlier one.
     */
    public void storeRatingLaunched() {
        storeSettings(VALUE_ACTION_RATED);
    }

    public void storeFeedbackLaunched() {
        storeSettings(VALUE_ACTION_FEEDBACK);
    }

    public void storeRemindLater() {
        storeSettings(VALUE_ACTION_REMIND_LATER);
    }

    public void storeRemindNever() {
        storeSettings(VALUE_ACTION_REMIND_NEVER);
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
        this.remindAfterMillis = configuration.getRequestRatingAgainAfterMillis();
    }

}
