/*
 * Shows the favourites screen and, each time it becomes visible, may first send the user to a
 * bookmark migration screen. onStart launches that migration for a result unless local preferences
 * say it was cancelled or the advert storage reports no marked adverts. If the user leaves the
 * migration with back, this screen finishes too. The options menu with the manual migrate entry
 * exists only while the storage might still hold marked adverts, and it is rebuilt on every resume
 * so that state is checked again.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.LocalPreferences;

import java.io.Serializable;

public class MyFavoritesActivity extends MarktActivity {

	public static final String INTENT_EXTRAS = "MyFavoritesActivity_IntentExtras";

	/**
	 * Read in onStart to skip the automatic migration prompt once the migration has been
	 * cancelled.
	 */
	private final LocalPreferences localPreferences;

	public MyFavoritesActivity() {
		super(R.layout.my_bookmarked_adverts, R.layout.decorator_main_fixed);
		localPreferences = PulseFactory.getLocalPreferences();
	}

	@Override
	protected void onContentSet(final Bundle savedInstanceState) {
		super.onContentSet(savedInstanceState);
		setActivityTitle(R.string.myFavorites_title);
	}

	@SuppressWarnings("unused")
	private final IntentExtras getIntentExtras() {
		return getIntentExtras(getIntent());
	}

	private final IntentExtras getIntentExtras(final Intent intent) {
		IntentExtras intentExtras;

		final Bundle extrasBundle = intent.getExtras();
		if (extrasBundle == null) {
			intentExtras = IntentExtras.EMPTY;
		} else {
			intentExtras = (IntentExtras) extrasBundle.getSerializable(MyFavoritesActivity.INTENT_EXTRAS);
			if (intentExtras == null) {
				intentExtras = IntentExtras.EMPTY;
			}
		}

		return intentExtras;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, including the return from the migration screen, so the prompt
		// reappears as long as migration is not cancelled and marked adverts may remain.
		if (!localPreferences.isOnDeviceBookmarkMigrationCancelled() && mightHaveBookmarks()) {
			final Intent intent = new Intent(this, MigrateOnDeviceBookmarksActivity.class);
			startActivityForResult(intent, MigrateOnDeviceBookmarksActivity.REQUEST_CODE_MIGRATE_ON_DEVICE_BOOKMARKS);
		}
	}

	public final boolean mightHaveBookmarks() {
		return PulseFactory.getAdvertStorage().mightHaveMarkedAdverts();
	}

	@Override
	protected boolean onCreateOptionsMenuInternal(final Menu menu) {
		final boolean shown;

		// Nothing is inflated when no marked adverts can remain, so the migrate entry is absent.
		if (!mightHaveBookmarks()) {
			shown = false;
		} else {
			getMenuInflater().inflate(R.menu.my_favorites, menu);
			shown = true;
		}

		return shown;
	}

	@Override
	protected boolean onPrepareOptionsMenuInternal(final Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;

		final int itemId = item.getItemId();
		if (itemId == R.id.myFavorites_menuItem_migrate) {
			// Started without a request code, so its result never reaches
			// onActivityResultInternal, and backing out from here does not close this screen.
			final Intent intent = new Intent(this, MigrateOnDeviceBookmarksActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected boolean onActivityResultInternal(final int requestCode, final int resultCode, final Intent data) {
		final boolean onActivityResultInternal;

		if (requestCode == MigrateOnDeviceBookmarksActivity.REQUEST_CODE_MIGRATE_ON_DEVICE_BOOKMARKS) {
			// Backing out of the automatic migration closes favourites as well; any other result
			// code is just reported as handled.
			if (resultCode == MigrateOnDeviceBookmarksActivity.RESULT_BACK_PRESSED) {
				finish();
			}
			onActivityResultInternal = true;
		} else {
			onActivityResultInternal = super.onActivityResultInternal(requestCode, resultCode, data);
		}

		return onActivityResultInternal;
	}

	@Override
	protected void onResumeInternal() {
		super.onResumeInternal();

		// Forces the menu to be recreated, so mightHaveBookmarks is evaluated again after a
		// migration may have changed the storage.
		supportInvalidateOptionsMenu();
	}

	@SuppressWarnings("unused")
	public static final class IntentExtras implements Serializable {

		private static final long serialVersionUID = 4936489751780608667L;
		private static final IntentExtras EMPTY = new IntentExtras();
	}
}
