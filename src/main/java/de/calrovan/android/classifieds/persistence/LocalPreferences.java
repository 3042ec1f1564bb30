/*
 * Typed accessors over one named preference store, delegating each read and write to a
 * PreferencesManager bound to that store name. Alongside the accessors for fixed keys, it offers
 * generic boolean access and bulk updates for callers that supply their own keys.
 */
package de.calrovan.android.classifieds.persistence;

public class LocalPreferences {

    private static final String SHARED_PREFERENCES_NAME = "marktLocalPreferences";

    private static final String FIELD_EXISTING_GCM_REGISTRATION_VERSION = "_LP_gcmVersion";
    private static final String FIELD_ON_DEVICE_BOOKMARK_MIGRATION_CANCELLED = "_LP_onDeviceBookmarkMigrationCancelled";
    @Deprecated
    private static final String FIELD_SEARCH_BUBBLE_CLICKED = "_LP_searchBubbleClicked";
    @Deprecated
    private static final String FIELD_SEARCH_BUBBLE_REDUCED = "_LP_searchBubbleReduced";
    @Deprecated
    private static final String FIELD_SELL_BUBBLE_CLICKED = "_LP_sellBubbleClicked";
    @Deprecated
    private static final String FIELD_SELL_BUBBLE_REDUCED = "_LP_sellBubbleReduced";
    private static final String FIELD_SAVE_RECENT_SEARCHES = "_LP_saveRecentSearches";
    private static final String FIELD_INSTALL_PLAY_SERVICES_NOTIFICATION_SHOWN = "_LP_installPlayServicesNotificationShown";
    @Deprecated
    private static final String FIELD_SEARCH_MENU_OPENED_COUNT = "_LP_searchMenuOpenedCount";
    @Deprecated
    private static final String FIELD_NAVIGATION_MENU_OPENED_COUNT = "_LP_navigationMenuOpenedCount";

    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);

    /**
     * Forwards a batch of changes to the underlying store in one call; what the batch contains is
     * defined by PreferencesManager.BulkUpdate.
     */
    public void updateBulk(PreferencesManager.BulkUpdate bulkUpdate) {
        preferencesManager.updateBulk(bulkUpdate);
    }

    public boolean getBoolean(String fieldName, boolean defaultValue) {
        return preferencesManager.getBoolean(fieldName, defaultValue);
    }

    public void setBoolean(String fieldName, boolean value) {
        preferencesManager.setBoolean(fieldName, value);
    }

    /**
     * Falls back to -1 when no version has been stored, so callers can tell an empty store apart
     * from any stored value other than -1.
     */
    public int getExistingGcmRegistrationVersion() {
        Integer version = preferencesManager.getInteger(FIELD_EXISTING_GCM_REGISTRATION_VERSION);
        return version == null ? -1 : version;
    }

    public void setExistingGcmRegistrationVersion(int registrationVersion) {
        preferencesManager.setInteger(FIELD_EXISTING_GCM_REGISTRATION_VERSION, registrationVersion);
    }

    /**
     * One-way flag: only true can be written here, and the reader defaults to false.
     */
    public void setOnDeviceBookmarkMigrationCancelled() {
        preferencesManager.storeBoolean(FIELD_ON_DEVICE_BOOKMARK_MIGRATION_CANCELLED, true);
    }

    public boolean isOnDeviceBookmarkMigrationCancelled() {
        return preferencesManager.getBoolean(FIELD_ON_DEVICE_BOOKMARK_MIGRATION_CANCELLED, false);
    }

    public void setSaveRecentSearches(boolean save) {
        preferencesManager.storeBoolean(FIELD_SAVE_RECENT_SEARCHES, save);
    }

    /**
     * Defaults to true, so recent searches count as enabled until false is stored.
     */
    public boolean isSaveRecentSearches() {
        return preferencesManager.getBoolean(FIELD_SAVE_RECENT_SEARCHES, true);
    }

    /**
     * Like the migration flag, this can only be set to true and reads false until then.
     */
    public boolean wasInstallPlayServicesNotificationShown() {
        return preferencesManager.getBoolean(FIELD_INSTALL_PLAY_SERVICES_NOTIFICATION_SHOWN, false);
    }

    public void setInstallPlayServicesNotificationShown() {
        preferencesManager.storeBoolean(FIELD_INSTALL_PLAY_SERVICES_NOTIFICATION_SHOWN, true);
    }
}
