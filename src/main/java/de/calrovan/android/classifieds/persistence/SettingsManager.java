/*
 * Reads notification and tracking settings from the app's default SharedPreferences and forwards
 * each change of that file to registered SettingsChangeAware listeners. The constructor registers
 * the manager's own preferences listener; when a key changes, notifyListeners calls every listener
 * still alive with that key. Listeners are held only through weak references.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages access to values from the preferences and change notification when changed preferences.
 * 
 */
public final class SettingsManager {

	/**
	 * Resolved from resources when the class loads, so the Application context must already be
	 * available.
	 */
	public static final String KEY_NOTIFICATION_SOUND = Application.getContext()
			.getString(R.string.settings_key_notificationSound);
	public static final String KEY_NOTIFICATION_LED = Application.getContext()
			.getString(R.string.settings_key_notificationLEDActive);
	public static final String KEY_INFONLINE_TRACKING_ACCEPTED = Application.getContext().getString(
			R.string.settings_key_acceptInfonlineTracking);

	private final SharedPreferences sharedPreferences;
	private final LinkedList<WeakReference<SettingsChangeAware>> listeners = new LinkedList<WeakReference<SettingsChangeAware>>();

	/**
	 * Kept in a field so the listener object stays strongly reachable as long as this manager
	 * does.
	 */
	private final OnSharedPreferenceChangeListener sharedPreferencesListener = new OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			notifyListeners(key);
		}
	};

	public SettingsManager(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
	}

	public boolean isInfonlineTrackingAccepted() {
		// An unset value counts as accepted.
		return sharedPreferences.getBoolean(KEY_INFONLINE_TRACKING_ACCEPTED, true);
	}

	/**
	 * @return null when no Uri is set or the set Uri failed to parse.
	 */
	public Uri getNotificationSoundUri() {
		Uri uri = null;

		String notificationSoundUri = sharedPreferences.getString(KEY_NOTIFICATION_SOUND, null);
		// A null or empty string gives null without parsing.
		if (!Assert.isEmpty(notificationSoundUri)) {
			try {
				uri = Uri.parse(notificationSoundUri);
			} catch (Exception e) {
				// we'll leave uri null here
			}
		}

		return uri;
	}

	public String getNotificationSoundName() {
		Context context = Application.getContext();

		Uri notificationSoundUri = getNotificationSoundUri();

		String string;
		// Both a missing URI and a URI with no matching ringtone show the silent label.
		if (notificationSoundUri == null) {
			string = context.getString(R.string.settings_summary_notificationSoundNameForSilent);
		} else {
			Ringtone ringtone = RingtoneManager.getRingtone(context, notificationSoundUri);
			if (ringtone == null) {
				string = context.getString(R.string.settings_summary_notificationSoundNameForSilent);
			} else {
				string = ringtone.getTitle(context);
			}
		}

		return string;
	}

	public boolean isNotificationLEDActive() {
		return sharedPreferences.getBoolean(KEY_NOTIFICATION_LED, true);
	}

	private void notifyListeners(String key) {
		Iterator<WeakReference<SettingsChangeAware>> it = listeners.iterator();
		while (it.hasNext()) {
			SettingsChangeAware listener = it.next().get();
			// A listener that has been garbage collected is dropped from the list during this
			// pass.
			if (listener == null) {
				it.remove();
			} else {
				listener.onSettingsChanged(this, key);
			}
		}
	}

	public void registerSettingsChangeListener(SettingsChangeAware listener) {
		// Only a weak reference is kept, so the caller must hold its own reference or the listener
		// stops receiving changes; registering the same listener twice notifies it twice.
		listeners.add(new WeakReference<SettingsChangeAware>(listener));
	}
}
