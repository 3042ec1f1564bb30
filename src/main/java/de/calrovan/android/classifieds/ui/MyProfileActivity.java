package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.content.Intent;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;

public class MyProfileActivity extends UserProfileActivity {

	/**
	 * Creates an {@link android.content.Intent} that starts a UserProfileActivity fetching the user's own
	 * profile based on the logged in {@link User} by {@link de.calrovan.android.classifieds.persistence.UserManager#getUser()}.
	 */
	public static Intent createNewMyProfileIntent(final Context context) {
		final User user = PulseFactory.getUserManager().getUser();

		final Intent intent = new Intent(context, MyProfileActivity.class);
		// Brings an existing instance to the front instead of stacking a second profile screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("UserProfileActivity_IntentExtras", new UserProfileActivity.IntentExtras(user.getLoginUserId()));
		return intent;
	}

	@Override
	protected void onProfileNotFound() {
		MyProfilelessAccountActivity.startActivity(this);
		finish();
	}

}
