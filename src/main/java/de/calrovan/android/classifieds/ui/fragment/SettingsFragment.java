/*
 * Builds the settings screen from XML and wires three entries to launch activities, plus a click
 * handler for logout. Two entries are shown or hidden dynamically: the tracking consent follows
 * the configuration flag, and the logout entry follows the user's login state. Their Preference
 * objects are kept in fields, because once removed from a category they can no longer be found by
 * key and are needed for adding back. onResume refreshes the summaries and the logout entry.
 * onConfigurationChange re-evaluates only the tracking entry.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.SettingsManager;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.ChangeLogDialogActivity;
import de.calrovan.android.classifieds.ui.FeedbackActivity;
import de.calrovan.android.classifieds.ui.MailboxNotificationSettingsActivity;
import de.calrovan.android.classifieds.utils.Assert;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener, ConfigurationChangeAware {

	private final UserManager userManager;
	private final SettingsManager settingsManager;
	private final ConfigurationManager configurationManager;

	private PreferenceCategory privacyPolicyCategory;
	/**
	 * Found by key while still in the XML tree; this reference is the only way to re-add the entry
	 * after removal.
	 */
	private Preference acceptIvwTracking;
	private Preference logoutButton;
	private Preference launchChangelog;
	private RingtonePreference notificationSound;

	public SettingsFragment() {
		userManager = PulseFactory.getUserManager();
		settingsManager = PulseFactory.getSettingsManager();
		configurationManager = PulseFactory.getConfigurationManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		notificationSound = (RingtonePreference) getPreferenceManager()
				.findPreference(SettingsManager.KEY_NOTIFICATION_SOUND);

		Preference launchMailboxNotifications = getPreferenceManager()
				.findPreference(
						getString(R.string.settings_key_launchMailboxNotifications));
		launchMailboxNotifications.setIntent(new Intent(getActivity(),
				MailboxNotificationSettingsActivity.class));

		Preference launchFeedback = getPreferenceManager().findPreference(
				getString(R.string.settings_key_launchFeedback));
		launchFeedback.setIntent(new Intent(getActivity(),
				FeedbackActivity.class));

		launchChangelog = getPreferenceManager().findPreference(
				getString(R.string.settings_key_launchChangelog));
		launchChangelog.setIntent(new Intent(getActivity(),
				ChangeLogDialogActivity.class));

		logoutButton = getPreferenceManager().findPreference(
				getString(R.string.settings_key_logout));
		logoutButton.setOnPreferenceClickListener(this);

		privacyPolicyCategory = (PreferenceCategory) getPreferenceManager()
				.findPreference(getString(R.string.settings_key_privacyPolicy));
		acceptIvwTracking = getPreferenceManager()
				.findPreference(
						getString(R.string.settings_key_acceptInfonlineTracking));
		// Runs after both the category and the preference have been looked up, so that the XML
		// default can be corrected at once.
		toggleIvwPreferenceVisibility();
	}

	private void toggleIvwPreferenceVisibility() {
		boolean ivwTrackingEnabled = configurationManager.getConfiguration()
				.isIVWTrackingEnabled();
		// Acts only when the displayed state differs from the flag, so repeated calls never add
		// the entry twice or remove a missing one.
		if (isIvwPreferenceShown() && !ivwTrackingEnabled) {
			privacyPolicyCategory.removePreference(acceptIvwTracking);
		} else if (!isIvwPreferenceShown() && ivwTrackingEnabled) {
			privacyPolicyCategory.addPreference(acceptIvwTracking);
		}
	}

	private boolean isIvwPreferenceShown() {
		// Searches the privacy category only, not the whole screen.
		return privacyPolicyCategory
				.findPreference(getString(R.string.settings_key_acceptInfonlineTracking)) != null;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;

		if (preference.equals(logoutButton)) {
			// After invalidating, the entry is re-evaluated against whatever login state the user
			// now reports. Returning true marks the click as handled; other preferences get false.
			userManager.getUser().invalidateLogin();
			updateLogoutButton();

			Toast.makeText(getActivity(), R.string.settings_logout_successful,
					Toast.LENGTH_SHORT).show();

			result = true;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Summaries are recomputed on every resume so that values changed elsewhere are shown.
		notificationSound.setSummary(settingsManager.getNotificationSoundName());

		String appName = getString(R.string.app_name);
		String appVersion = getString(R.string.app_version);
		launchChangelog.setSummary(getString(
				R.string.settings_summary_launchChangelog, appName, appVersion));

		updateLogoutButton();
	}

	private void updateLogoutButton() {

		User user = userManager.getUser();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		PreferenceCategory helpCategory = (PreferenceCategory) preferenceScreen
				.findPreference(getString(R.string.settings_categoryKey_help));

		boolean isLogoutButtonShown = isLogoutButtonShown();
		boolean isLoggedIn = user.isLoggedIn();

		// When logged out, the entry is removed only if present. When logged in, it is re-added
		// only if absent, and its summary is refreshed.
		if (!isLoggedIn) {
			if (isLogoutButtonShown) {
				helpCategory.removePreference(logoutButton);
			}

		} else {
			if (!isLogoutButtonShown) {
				helpCategory.addPreference(logoutButton);
			}

			String userLoginEmail = user.getEmail();
			String userLoginName = user.getLoginName();

			String combinedLoginName;
			// With login name L and email E the summary shows "L (E)"; without a login name it
			// shows just E.
			if (Assert.isEmpty(userLoginName)) {
				combinedLoginName = userLoginEmail;
			} else {
				combinedLoginName = userLoginName + " (" + userLoginEmail + ")";
			}
			logoutButton.setSummary(getString(
					R.string.settings_summary_logout, combinedLoginName));
		}
	}

	private boolean isLogoutButtonShown() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		PreferenceCategory helpCategory = (PreferenceCategory) preferenceScreen
				.findPreference(getString(R.string.settings_categoryKey_help));
		// This local variable shadows the field; it checks presence inside the help category
		// rather than the held reference.
		Preference logoutButton = helpCategory
				.findPreference(getString(R.string.settings_key_logout));

		return logoutButton != null;
	}

	@Override
	public void onConfigurationChange(Configuration configuration) {
		toggleIvwPreferenceVisibility();
	}
}
