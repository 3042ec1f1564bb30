/*
 * Shows the logged-in user's email and, when set, the name, and offers logout, own adverts and
 * profile editing from the menu. The screen closes itself whenever no user is logged in. This is
 * checked both when content is set and on each resume, so logging out here or elsewhere removes
 * it.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;

@Deprecated
public class MyProfilelessAccountActivity extends MarktActivity {

	private static final String LOG_TAG = "MyProfilelessAccountActivity";

	private final UserManager userManager;

	private TextView name;

	private TextView email;

	private MarktImageView image;

	public MyProfilelessAccountActivity() {
		super(R.layout.profileless_account, R.layout.decorator_main_fixed);
		setUpIconEnabled(true);

		userManager = PulseFactory.getUserManager();
	}

	@Override
	public void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.profilelessAccount_activityTitle);

		name = (TextView) findViewById(R.id.profilelessAccount_name);
		email = (TextView) findViewById(R.id.profilelessAccount_email);
		image = (MarktImageView) findViewById(R.id.profilelessAccount_image);

		final User user = userManager.getUser();
		// finish() does not leave the method, so the else branch is what keeps the views from
		// being filled for a logged-out user.
		if (!user.isLoggedIn()) {
			Log.w(LOG_TAG, "User not logged in.");
			finish();
		} else {
			image.setImage(null);
			email.setText(user.getEmail());
			// A null name hides the view entirely rather than showing an empty line.
			if (user.getName() == null) {
				name.setVisibility(View.GONE);
			} else {
				name.setText(user.getName());
			}
		}
	}

	@Override
	protected void onResumeInternal() {
		super.onResumeInternal();

		final User user = userManager.getUser();
		// Checked again on resume because the login may have been invalidated while another screen
		// was in front.
		if (!user.isLoggedIn()) {
			finish();
		}
	}

	@Override
	protected boolean onCreateOptionsMenuInternal(final Menu menu) {
		getMenuInflater().inflate(R.menu.profileless_account, menu);
		return true;
	}

	@Override
	protected boolean onPrepareOptionsMenuInternal(final Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;

		final int itemId = item.getItemId();
		if (itemId == R.id.profilelessAccount_menu_logout) {
			// Logout clears the stored login and then closes this screen.
			userManager.getUser().invalidateLogin();
			finish();
			handled = true;
		} else if (itemId == R.id.profilelessAccount_menu_myAdverts) {
			final Intent intent = new Intent(this, MyAdvertsActivity.class);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.profilelessAccount_menu_editProfile) {
			final Intent intent = new Intent(this, EditUserProfileActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this screen forward in the
	 * task instead of stacking a second one.
	 */
	public static void startActivity(final Activity activity) {
		final Intent intent = new Intent(activity, MyProfilelessAccountActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}
}
