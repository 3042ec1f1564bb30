/*
 * Persists the single User instance to a private SharedPreferences file and tells listeners when
 * the logged-in user's profile is refreshed. The constructor creates the User and fills it from
 * preferences with storage disabled. Afterwards every User setter calls storeUser, which rewrites
 * all keys in one commit unless disableStorage is set by loadUser or User.update. Profile
 * refreshes go through updateLoggedInUserData, which forwards to User and notifies the weakly held
 * listeners only when the user id matched.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.LoggedInUser;
import de.calrovan.android.classifieds.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserManager
{
	private static final String TAG = "UserManager";

	/**
	 * Preference keys. Renaming one leaves already stored values unread under the new key.
	 */
	private static final String USER_EMAIL = "email";

	private static final String USER_PASSWORD = "password";

	private static final String USER_GCM_REGISTRATION_ID = "gcmRegistrationId";

	private static final String USER_FACEBOOK_EMAIL = "facebookEmail";

	private static final String USER_FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";

	private static final String USER_FACEBOOK_TOKEN_EXPIRATION = "facebookTokenExpiration";

	private static final String USER_FACEBOOK_PUBLISH_PERMISSION = "facebookPublishPermission";

	private static final String USER_PHONE = "phone";

	private static final String USER_NAME = "name";

	private static final String USER_PREFERRED_ADVERT_CREATION_REGION = "preferredAdvertCreationRegion";

	private static final String USER_LOGIN_USERID = "loginUserId";

	private static final String USER_LOGIN_COMMERCIAL = "isLoginCommercial";

	private static final String USER_LOGIN_NAME = "loginName";

	private static final String USER_LOGIN_IMAGE = "loginImage";

	@Deprecated
	private static final String USER_DEVICE_REGION = "deviceRegion";

	/**
	 * Flag if the users has valid login data (email and password or facebook token).
	 */
	private static final String USER_IS_LOGGED_IN = "isLoggedIn";

	/**
	 * Name of the SharedPreferences file, opened in private mode.
	 */
	private static final String USER_STORE = "marktUser";

	private final User user;

	/**
	 * When true, storeUser writes nothing. It is set during loading and during User.update
	 * batches.
	 */
	private boolean disableStorage = false;

	/**
	 * Listeners are held weakly, so registering does not keep them alive. Cleared references are
	 * pruned during both registration and notification.
	 */
	private final List<WeakReference<LoggedInUserDataChangedListener>> loggedInUserDataChangedListeners = new LinkedList<WeakReference<LoggedInUserDataChangedListener>>();

	/**
	 * The User must exist before loadUser, because loading fills it through its setters.
	 */
	public UserManager()
	{
		user = new User(this);
		loadUser();
	}

	private SharedPreferences getUserPreferences()
	{
		final SharedPreferences prefs = Application.getContext().getSharedPreferences(USER_STORE, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads every key first, with null, 0 or false defaults for missing ones, then pushes the
	 * values through the setters.
	 */
	private void loadUser()
	{
		final SharedPreferences prefs = getUserPreferences();

		final String email = prefs.getString(USER_EMAIL, null);
		final String password = prefs.getString(USER_PASSWORD, null);
		final String gcmId = prefs.getString(USER_GCM_REGISTRATION_ID, null);
		final String facebookEmail = prefs.getString(USER_FACEBOOK_EMAIL, null);
		final String facebookAccessToken = prefs.getString(USER_FACEBOOK_ACCESS_TOKEN, null);
		final long facebookTokenExpiration = prefs.getLong(USER_FACEBOOK_TOKEN_EXPIRATION, 0L);
		final boolean facebookPublishPermission = prefs.getBoolean(USER_FACEBOOK_PUBLISH_PERMISSION, false);
		final String phoneNumber = prefs.getString(USER_PHONE, null);
		final String name = prefs.getString(USER_NAME, null);
		final boolean isLoggedIn = prefs.getBoolean(USER_IS_LOGGED_IN, false);
		final long loginUserId = prefs.getLong(USER_LOGIN_USERID, 0L);
		final boolean isLoginCommercial = prefs.getBoolean(USER_LOGIN_COMMERCIAL, false);
		final String loginName = prefs.getString(USER_LOGIN_NAME, null);
		final String loginImage = prefs.getString(USER_LOGIN_IMAGE, null);

		final String preferredAdvertCreationRegion = prefs.getString(USER_PREFERRED_ADVERT_CREATION_REGION, null);

		try
		{
			// Storage is disabled so each setter's storeUser call does not write a partly loaded
			// record back. Setters still normalise, so a stored email is trimmed and lower-cased
			// again.
			disableStorage = true;
			user.setEmail(email);
			user.setPassword(password);
			user.setGcmRegistrationId(gcmId);
			user.setFacebookEmail(facebookEmail);
			user.setFacebookAccessToken(facebookAccessToken);
			// 0 marks a missing expiration. storeUser removes the key when the date is null, so
			// the getLong default of 0 maps back to null here.
			user.setFacebookTokenExpiration(facebookTokenExpiration == 0 ? null : new Date(facebookTokenExpiration));
			user.setFacebookPublishPermission(facebookPublishPermission);
			user.setPhoneNumber(phoneNumber);
			user.setName(name);
			user.setLoggedIn(isLoggedIn);
			user.setLoginUserId(loginUserId);
			user.setLoginCommercial(isLoginCommercial);
			user.setLoginName(loginName);
			user.setLoginImage(loginImage);

			// A null or blank stored region is ignored by the setter, leaving the field null.
			user.setPreferredAdvertCreationRegion(preferredAdvertCreationRegion);
		}
		finally
		{
			disableStorage = false;
		}
	}

	/**
	 * Writes every field in one editor and commits synchronously. A failed commit is only logged,
	 * and the in-memory User keeps its values.
	 */
	void storeUser()
	{
		if (!disableStorage)
		{
			final SharedPreferences prefs = getUserPreferences();

			final SharedPreferences.Editor editor = prefs.edit();

			editor.putString(USER_EMAIL, this.user.getEmail());
			editor.putString(USER_PASSWORD, this.user.getPassword());
			editor.putString(USER_GCM_REGISTRATION_ID, this.user.getGcmRegistrationId());
			editor.putString(USER_FACEBOOK_EMAIL, this.user.getFacebookEmail());
			editor.putString(USER_FACEBOOK_ACCESS_TOKEN, this.user.getFacebookAccessToken());
			if (this.user.getFacebookTokenExpiration() != null)
			{
				editor.putLong(USER_FACEBOOK_TOKEN_EXPIRATION, this.user.getFacebookTokenExpiration().getTime());
			}
			else
			{
				editor.remove(USER_FACEBOOK_TOKEN_EXPIRATION);
			}
			editor.putBoolean(USER_FACEBOOK_PUBLISH_PERMISSION, this.user.hasFacebookPublishPermission()); 
			editor.putString(USER_PHONE, this.user.getPhoneNumber());
			editor.putString(USER_NAME, this.user.getName());
			// Stores the computed login state, not the raw flag. A raw flag of true without
			// complete password or Facebook credentials is saved as false and loads as logged out.
			editor.putBoolean(USER_IS_LOGGED_IN, this.user.isLoggedIn());
			editor.putLong(USER_LOGIN_USERID, this.user.getLoginUserId());
			editor.putBoolean(USER_LOGIN_COMMERCIAL, this.user.isLoginCommercial());
			editor.putString(USER_LOGIN_NAME, this.user.getLoginName());
			editor.putString(USER_LOGIN_IMAGE, this.user.getLoginImage());

			editor.putString(USER_PREFERRED_ADVERT_CREATION_REGION, this.user.getPreferredAdvertCreationRegion());

			if (!editor.commit())
			{
				Log.w(TAG, "Error saving user data.");
			}
		}
	}

	public User getUser()
	{
		return user;
	}

	final boolean isDisableStorage()
	{
		return disableStorage;
	}

	final void setDisableStorage(final boolean disableStorage)
	{
		this.disableStorage = disableStorage;
	}

	public final void updateUser(final User.UpdateCallback updateCallback)
	{
		user.update(updateCallback);
	}

	/**
	 * Called once per accepted profile update with that user id. A listener whose referent was
	 * collected is removed instead of called.
	 */
	private final void notifyLoggedInUserDataChangedListeners(final long userId)
	{
		for (final Iterator<WeakReference<LoggedInUserDataChangedListener>> iterator = this.loggedInUserDataChangedListeners.iterator(); iterator.hasNext();)
		{
			final WeakReference<LoggedInUserDataChangedListener> listenerReference = iterator.next();
			final LoggedInUserDataChangedListener listener = listenerReference.get();
			if (listener == null)
			{
				iterator.remove();
				continue;
			}
			listener.onLoggedInUserDataChanged(userId);
		}
	}

	/**
	 * Does not check for duplicates, so registering the same listener twice means it is notified
	 * twice.
	 */
	public final void registerLoggedInUserDataChangedListeners(final LoggedInUserDataChangedListener listener)
	{
		Assert.assertNotNull(listener);

		for (final Iterator<WeakReference<LoggedInUserDataChangedListener>> iterator = this.loggedInUserDataChangedListeners.iterator(); iterator.hasNext();)
		{
			final WeakReference<LoggedInUserDataChangedListener> listenerReference = iterator.next();
			if (listenerReference.get() == null)
			{
				iterator.remove();
			}
		}
		loggedInUserDataChangedListeners.add(new WeakReference<LoggedInUserDataChangedListener>(listener));
	}

	/**
	 * Listeners are notified only when User accepted the data, that is, when its user id equals
	 * the stored login id.
	 */
	public final void updateLoggedInUserData(final LoggedInUser loggedInUserData)
	{
		final boolean loggedInUserDataUpdated = getUser().updateLoggedInUserData(loggedInUserData);
		if (loggedInUserDataUpdated)
		{
			notifyLoggedInUserDataChangedListeners(loggedInUserData.getUserId());
		}
	}
}
