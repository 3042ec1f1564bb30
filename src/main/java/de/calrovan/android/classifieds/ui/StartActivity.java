/*
 * Entry activity that either goes straight to StartPageActivity or first runs InitializingActivity
 * for a result. It runs InitializingActivity when no configuration is available or when stored
 * marked adverts might need migrating. onActivityResult passes a configuration failure back to its
 * caller and finishes, and any other result continues to the start page. Both paths end by
 * finishing this activity.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;

import de.calrovan.android.classifieds.factory.PulseFactory;

public class StartActivity extends TrackingActivity {

	/**
	 * Only request this activity issues, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_INITIALIZE = 42;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PulseFactory.getConfigurationManager().isConfigurationAvailable() && !mightHaveBookmarksToMigrate()) {
			forwardStartActivity();
		} else {
			final Intent initializeIntent = new Intent(this, InitializingActivity.class);
			// NO_HISTORY keeps the initializer off the back stack once it returns its result.
			initializeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(initializeIntent, REQUEST_CODE_INITIALIZE);
		}
	}

	private boolean mightHaveBookmarksToMigrate() {
		return PulseFactory.getAdvertStorage().mightHaveMarkedAdverts();
	}

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_INITIALIZE:
			// initialization failed: pass the result on and close
			if (resultCode == InitializingActivity.RESULT_CODE_CONFIGURATION_FAILED) {
				setResult(InitializingActivity.RESULT_CODE_CONFIGURATION_FAILED);
				finish();
			} else {
				forwardStartActivity();
			}
			break;
		// Only REQUEST_CODE_INITIALIZE is ever started, so any other code is treated as a broken
		// state.
		default:
			throw new IllegalStateException("Illegal request code " + requestCode + ".");
		}
	}

	/**
	 * Finishing here means pressing back on the start page does not return to this routing
	 * activity.
	 */
	private final void forwardStartActivity() {
		final Intent startPageIntent = new Intent(this, StartPageActivity.class);
		startPageIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(startPageIntent);
		finish();
	}

}
