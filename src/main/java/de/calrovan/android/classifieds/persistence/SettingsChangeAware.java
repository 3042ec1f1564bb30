package de.calrovan.android.classifieds.persistence;

/**
 * Implementations can be registered for receiving change notifications when settings have changed via a
 * {@link SettingsManager} instance.
 * 
 */
public interface SettingsChangeAware {

	/**
	 * @param settingsManager
	 *            The SettingsManager used for change notifications.
	 * @param key
	 *            The key of the setting that has changed.
	 */
	void onSettingsChanged(SettingsManager settingsManager, String key);
}
