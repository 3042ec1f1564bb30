/*
 * Exercises the app's favorites features under Robolectric. Each test seeds adverts into the
 * Backend, drives the screens through AppDriver with clicks, menu actions and searches, waits for
 * toasts, texts and dialogs, and then checks the Backend's bookmark sets and the on-device advert
 * storage. The helpers share the static counter and the Backend's global state, and every test
 * that calls Backend.stop restarts it in a finally block. The migration tests first write the
 * on-device table, then open favorites and take the migration request it started for a result.
 * They launch that request themselves and hand the outcome back with returnTo.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.MigrateOnDeviceBookmarksActivity;
import de.calrovan.android.classifieds.ui.MyFavoritesActivity;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import standin.Backend;

/** Jobs D1 (bookmark an advert) and D2 (favorites list, removal, moving on-device bookmarks). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesJobsTest {

	/**
	 * Raised by every seed call and never reset here, so the adverts get prices 2001, 2002 and so
	 * on.
	 */
	private static int counter;

	/** D1: the card's menu marks, the details menu unmarks, a long press on the seller's list marks another. */
	@Test
	public void d1_bookmarkFromResultCardDetailsAndSellerList() {
		// The subjects carry this tag, so the search keyword matches the adverts this test seeds.
		final String tag = tag();
		// The lamp goes live one hour ago and the chair two, and the test expects the newer lamp
		// as card index 0.
		final String lamp = seed(tag + " lamp", 1);
		final String chair = seed(tag + " chair", 2);
		final Activity results = search(AppDriver.start(), tag);

		final View card = card(results, 0);
		final Toolbar bar = (Toolbar) card.findViewById(R.id.advertCard_toolbar);
		assertEquals("Add to favorites", bar.getMenu().findItem(R.id.advertCardToolbar_menu_bookmark).getTitle());
		// Runs the menu item as a tap would; with flags 0 the menu takes its default handling.
		bar.getMenu().performIdentifierAction(R.id.advertCardToolbar_menu_bookmark, 0);
		awaitToast("Added to favorites");
		// Only the two given ids are checked, so bookmarks other tests left in the Backend don't
		// change the result.
		assertEquals(Collections.singleton(lamp), bookmarked(lamp, chair));
		assertTrue(card.findViewById(R.id.advertCard_isStarred).isShown());
		assertEquals("Remove from favorites", bar.getMenu().findItem(R.id.advertCardToolbar_menu_bookmark).getTitle());

		card.performClick();
		// next returns the activity that the results screen started from the card click.
		final Activity details = AppDriver.next(results);
		AppDriver.await("details", () -> AppDriver.texts(details).contains("Advert ID: " + lamp));
		// The same Menu object is read again after the toggle, so the title must change on this
		// item itself.
		final Menu menu = shadowOf(details).getOptionsMenu();
		assertEquals("Remove from favorites", menu.findItem(R.id.advertDetails_menu_markToggle).getTitle());
		shadowOf(details).clickMenuItem(R.id.advertDetails_menu_markToggle);
		awaitToast("Removed from favorites");
		assertEquals(Collections.emptySet(), bookmarked(lamp, chair));
		assertEquals("Add to favorites", menu.findItem(R.id.advertDetails_menu_markToggle).getTitle());

		// Opens the seller's other adverts; the test takes the first row as the chair, the
		// seller's other seeded advert.
		details.findViewById(R.id.advertDetails_furtherAdverts_handle).performClick();
		final ViewGroup further = (ViewGroup) details.findViewById(R.id.advertDetails_furtherAdverts_list);
		AppDriver.await("the seller's further adverts", () -> further.getChildCount() > 0);
		final View chairItem = further.getChildAt(0);
		assertTrue(AppDriver.texts(details).contains(tag + " chair"));
		assertFalse(chairItem.findViewById(R.id.advertListItem_marked).isShown());
		// A long press on a row bookmarks it, and the row's marked flag becomes visible.
		chairItem.performLongClick();
		awaitToast("Added to favorites");
		assertEquals(Collections.singleton(chair), bookmarked(lamp, chair));
		assertTrue(chairItem.findViewById(R.id.advertListItem_marked).isShown());
	}

	/** D1 failures: an advert gone from the server, and no connection; the flag stays as it was. */
	@Test
	public void d1_failureShowsErrorToastAndKeepsTheFlag() {
		final String tag = tag();
		final String gone = seed(tag + " vase", 1);
		seed(tag + " rug", 2);
		final Activity results = search(AppDriver.start(), tag);
		// The vase is the newer advert, so it is card 0, and the rug is card 1.
		final View goneCard = card(results, 0);
		final View keptCard = card(results, 1);

		// The card stays on screen, but the Backend no longer knows the advert, so adding it
		// fails.
		AppDriver.backend().adverts.remove(gone);
		toggle(goneCard);
		awaitToast("The advert could not be added to favorites.");
		assertFalse(goneCard.findViewById(R.id.advertCard_isStarred).isShown());
		assertEquals("Add to favorites", title(goneCard));

		// Bookmarking the kept card first makes the failing action below a removal.
		toggle(keptCard);
		awaitToast("Added to favorites");
		// With the Backend stopped the app gets no answer; finally restarts it so later tests find
		// it running.
		Backend.stop();
		try {
			toggle(keptCard);
			awaitToast("The advert could not be removed from favorites.");
			assertTrue(keptCard.findViewById(R.id.advertCard_isStarred).isShown());
			assertEquals("Remove from favorites", title(keptCard));
		} finally {
			Backend.start();
		}
	}

	/**
	 * D2: bookmarks left in the old on-device database move to the backend when favorites opens; two of
	 * the listed three are selected and removed; a tap opens the remaining one.
	 */
	@Test
	public void d2_movedBookmarksListedSeveralRemovedAndOneOpened() {
		final String tag = tag();
		final String lamp = seed(tag + " lamp", 1);
		final String chair = seed(tag + " chair", 2);
		final String desk = seed(tag + " desk", 3);
		// Written before AppDriver.start, so the app finds the three ids in its on-device table.
		legacyBookmarks(lamp, chair, desk);

		final MyFavoritesActivity favorites = openFavorites(AppDriver.start());
		// Robolectric only records the start for a result, so the test fetches the intent and
		// launches it itself.
		final ShadowActivity.IntentForResult request = migrationStarted(favorites);
		final Activity migrate = AppDriver.launch(request.intent);
		AppDriver.await("the migration to end", migrate::isFinishing);
		assertEquals(new HashSet<String>(Arrays.asList(lamp, chair, desk)), bookmarked(lamp, chair, desk));
		// After a full migration the on-device storage holds no adverts.
		assertEquals(Collections.emptyList(), PulseFactory.getAdvertStorage().getAllAdverts());
		// Delivers the migration result to favorites, which then lists the moved bookmarks.
		returnTo(favorites, request.intent, migrate);

		final RecyclerView list = (RecyclerView) favorites.findViewById(R.id.myFavorites_markedAdverts_recyclerView);
		AppDriver.await("the three favorites", () -> AppDriver.texts(favorites).containsAll(
				Arrays.asList(tag + " lamp", tag + " chair", tag + " desk")));
		// The long press starts selecting with row 0 and the click adds row 1. Rows 0 and 1 are
		// deleted and the lamp is kept, so the lamp must be listed third.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// Lets the selection title update before its text is read.
		AppDriver.settle(200);
		assertTrue(AppDriver.texts(favorites).toString(), AppDriver.texts(favorites).contains("2 selected"));
		// A long press while selecting adds the row and keeps the others.
		list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		AppDriver.settle(200);
		assertTrue(AppDriver.texts(favorites).toString(), AppDriver.texts(favorites).contains("3 selected"));
		// A click on a row that is already selected drops it while selecting, so the count goes
		// from 3 to 2.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		AppDriver.settle(200);
		assertTrue(AppDriver.texts(favorites).toString(), AppDriver.texts(favorites).contains("2 selected"));
		AppDriver.click(favorites, "Delete");
		// The progress dialog is shown while the removal is running.
		assertEquals("Removing favorites…", String.valueOf(
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		AppDriver.await("the list to reload", () -> AppDriver.texts(favorites).contains(tag + " lamp")
				&& !AppDriver.texts(favorites).contains(tag + " desk"));
		assertFalse(AppDriver.texts(favorites).contains(tag + " chair"));
		// The progress dialog is gone once the list has reloaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Collections.singleton(lamp), bookmarked(lamp, chair, desk));

		// After the reload the lamp is the only row, so it is at position 0.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		final Activity details = AppDriver.next(favorites);
		assertTrue(details instanceof AdvertDetailsActivity);
		AppDriver.await("details", () -> AppDriver.texts(details).contains("Advert ID: " + lamp));
	}

	/**
	 * D2 migration bookkeeping: Back from the automatic migration closes favorites without recording a
	 * cancellation; Abort records it, so favorites no longer starts the migration by itself; its menu
	 * item still offers it, and once the backend answers the bookmarks move and the item goes.
	 */
	@Test
	public void d2_backClosesFavoritesAbortIsRememberedMenuMigrates() {
		final String lamp = seed(tag() + " lamp", 1);
		final String chair = seed(tag() + " chair", 2);
		legacyBookmarks(lamp, chair);
		final Activity start = AppDriver.start();
		final LocalPreferences preferences = PulseFactory.getLocalPreferences();
		// The two adverts are kept before the stop and put back by the loop after the restart, so
		// the final migration and the list can find them.
		final Backend.Advert[] adverts = {AppDriver.backend().adverts.get(lamp), AppDriver.backend().adverts.get(chair)};
		// Declared outside the try, because the menu migration after the finally block still uses
		// it.
		final MyFavoritesActivity favorites;
		Backend.stop();
		try {
			final MyFavoritesActivity backed = openFavorites(start);
			final ShadowActivity.IntentForResult first = migrationStarted(backed);
			final Activity migrate = AppDriver.launch(first.intent);
			awaitRetryDialog(migrate);
			// Back ends the migration with RESULT_BACK_PRESSED, and favorites closes on that
			// result.
			migrate.onBackPressed();
			assertEquals(MigrateOnDeviceBookmarksActivity.RESULT_BACK_PRESSED, shadowOf(migrate).getResultCode());
			returnTo(backed, first.intent, migrate);
			assertTrue(backed.isFinishing());
			// (its onStart, which comes before the result, asked for the migration once more)
			migrationStarted(backed);
			// Back leaves the cancellation flag unset, so favorites will start the migration
			// again.
			assertFalse(preferences.isOnDeviceBookmarkMigrationCancelled());

			favorites = openFavorites(start);
			final ShadowActivity.IntentForResult second = migrationStarted(favorites);
			final Activity aborted = AppDriver.launch(second.intent);
			awaitRetryDialog(aborted);
			// Abort finishes the migration at once and records the cancellation in the
			// preferences.
			aborted.findViewById(R.id.migrateOnDeviceBookmarks_abortButton).performClick();
			assertTrue(aborted.isFinishing());
			assertTrue(preferences.isOnDeviceBookmarkMigrationCancelled());
			returnTo(favorites, second.intent, aborted);
			assertFalse(favorites.isFinishing());
			// The onStart in returnTo found the flag set, so no new migration request was queued.
			assertNull(migrationStarted(favorites));
			// Neither attempt moved anything, so both bookmarks are still on the device.
			assertEquals(2, PulseFactory.getAdvertStorage().getAllAdverts().size());
		} finally {
			Backend.start();
		}
		for (final Backend.Advert advert : adverts) {
			AppDriver.backend().adverts.put(advert.id, advert);
		}
		final Menu menu = ((ToolbarActivity) favorites).getToolbar().getMenu();
		assertEquals("Import bookmarks from this device", menu.findItem(R.id.myFavorites_menuItem_migrate).getTitle());
		// The menu item starts the migration with a plain start, so the activity is picked up with
		// next.
		menu.performIdentifierAction(R.id.myFavorites_menuItem_migrate, 0);
		final Activity migrated = AppDriver.next(favorites);
		AppDriver.await("the migration to end", migrated::isFinishing);
		assertEquals(Collections.emptyList(), PulseFactory.getAdvertStorage().getAllAdverts());
		assertEquals(new HashSet<String>(Arrays.asList(lamp, chair)), bookmarked(lamp, chair));
		// With a null request only the lifecycle runs again; no result is delivered.
		returnTo(favorites, null, migrated);
		// With nothing left on the device, favorites drops the import item.
		assertNull(menu.findItem(R.id.myFavorites_menuItem_migrate));
		// The subjects come from the saved adverts, because the two tag() calls above were not
		// kept.
		AppDriver.await("the moved favorites", () -> AppDriver.texts(favorites).containsAll(
				Arrays.asList(adverts[0].subject, adverts[1].subject)));
	}

	/** D2: declining to retry the migration without a connection is remembered as a cancellation. */
	@Test
	public void d2_cancellingTheRetryIsRemembered() {
		legacyBookmarks(seed(tag() + " lamp", 1));
		final Activity start = AppDriver.start();
		Backend.stop();
		try {
			final MyFavoritesActivity favorites = openFavorites(start);
			final Activity migrate = AppDriver.launch(migrationStarted(favorites).intent);
			// The negative button declines the retry, and the migration closes with the
			// cancellation recorded.
			awaitRetryDialog(migrate).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppDriver.await("the migration to close", migrate::isFinishing);
			assertTrue(PulseFactory.getLocalPreferences().isOnDeviceBookmarkMigrationCancelled());
			// Declining moved nothing, so the one bookmark stays in on-device storage.
			assertEquals(1, PulseFactory.getAdvertStorage().getAllAdverts().size());
		} finally {
			Backend.start();
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String tag() {
		// The suffix is nanoTime modulo 100000, from 0 to 99999, giving for example Wombat4211.
		return "Wombat" + (System.nanoTime() % 100000);
	}

	/** Puts an active advert of anna, activated the given hours ago, into the stand-in backend. */
	private static String seed(final String subject, final int hoursAgo) {
		// Activation time is now minus hoursAgo hours, at 3600000 ms an hour; for example, 2 gives
		// 7200000 ms earlier.
		final Backend.Advert a = AppDriver.seedAdvert("f", 1L, subject, "ACTIVE",
				System.currentTimeMillis() - 3600000L * hoursAgo);
		// The first seed in a run gives price 2001.
		a.price = 2000 + (++counter);
		a.body = subject + ", as new.";
		return a.id;
	}

	/** Which of the given adverts the backend holds as bookmarked (for any visitor or user). */
	private static Set<String> bookmarked(final String... advertIds) {
		// Unions over every set in the bookmark map, whatever key it is filed under.
		final Set<String> result = new HashSet<String>();
		final Backend backend = AppDriver.backend();
		// Holds the Backend's monitor while iterating, so code that locks the same object can't
		// change the map mid-loop.
		synchronized (backend) {
			for (final Set<String> set : backend.bookmarks.values()) {
				for (final String id : advertIds) {
					if (set.contains(id)) {
						result.add(id);
					}
				}
			}
		}
		return result;
	}

	/** Searches the keyword from the start page's search field; returns the results once listed. */
	private static Activity search(final Activity start, final String keyword) {
		// The search field is the action view of the start page's search menu item.
		final SearchView view = (SearchView) MenuItemCompat.getActionView(
				shadowOf(start).getOptionsMenu().findItem(R.id.startPage_menuItem_search));
		// Submitting the query with true starts the results activity that next picks up.
		view.setQuery(keyword, true);
		final Activity results = AppDriver.next(start);
		// The end marker shows that the whole list has loaded.
		AppDriver.await("results for " + keyword, () -> AppDriver.texts(results).contains("No more adverts."));
		return results;
	}

	/** The result card at the given advert index (the list starts with a spacer row). */
	private static View card(final Activity results, final int index) {
		// index + 1 skips the spacer row. getChildAt sees only attached views, so the card must be
		// laid out.
		return ((RecyclerView) results.findViewById(R.id.advertSearchResult_recyclerView)).getChildAt(index + 1);
	}

	/**
	 * Taps the card's bookmark item, which adds or removes depending on the current state.
	 */
	private static void toggle(final View card) {
		((Toolbar) card.findViewById(R.id.advertCard_toolbar)).getMenu()
				.performIdentifierAction(R.id.advertCardToolbar_menu_bookmark, 0);
	}

	/**
	 * String.valueOf turns a missing title into the text "null", so the assert fails with a
	 * readable value.
	 */
	private static String title(final View card) {
		return String.valueOf(((Toolbar) card.findViewById(R.id.advertCard_toolbar)).getMenu()
				.findItem(R.id.advertCardToolbar_menu_bookmark).getTitle());
	}

	private static void awaitToast(final String text) {
		// Waits until the latest toast has this exact text.
		AppDriver.await("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Reset after the match, so a later wait for the same text can't pass on this old toast.
		ShadowToast.reset();
	}

	private static MyFavoritesActivity openFavorites(final Activity from) {
		// Uses the navigation menu's favorites item, and next returns the screen it opens.
		from.findViewById(R.id.navigationMenu_itemMyFavorites).performClick();
		return AppDriver.next(from);
	}

	/** The migration that the activity has started for its result since the last look, or null. */
	private static ShadowActivity.IntentForResult migrationStarted(final Activity activity) {
		ShadowActivity.IntentForResult started;
		do {
			// Consumes queued starts until one matches both the migration request code and the
			// migration class. It returns null once the queue is empty, so each call only sees
			// what came after the last look.
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started != null && !(started.requestCode == MigrateOnDeviceBookmarksActivity.REQUEST_CODE_MIGRATE_ON_DEVICE_BOOKMARKS
				&& MigrateOnDeviceBookmarksActivity.class.getName().equals(started.intent.getComponent().getClassName())));
		return started;
	}

	/** The retry dialog that the given activity shows, once it shows. */
	private static AlertDialog awaitRetryDialog(final Activity activity) {
		final AlertDialog[] found = new AlertDialog[1];
		AppDriver.await("a retry dialog on " + activity.getClass().getSimpleName(), () -> {
			for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
				Context context = dialog.getContext();
				// Unwraps nested context wrappers until it reaches the activity or a context that
				// is not a wrapper.
				while (context instanceof ContextWrapper && context != activity) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				// Keeps the last showing alert dialog that belongs to the activity, and the wait
				// ends once one is found.
				if (context == activity && dialog.isShowing() && dialog instanceof AlertDialog) {
					found[0] = (AlertDialog) dialog;
				}
			}
			return found[0] != null;
		});
		// Checks that the dialog found is the no-connection prompt and not some other alert.
		assertEquals("No internet connection. Please check your connection and try again.",
				((TextView) found[0].findViewById(android.R.id.message)).getText().toString());
		return found[0];
	}

	/** Writes the old on-device bookmark table as an earlier version of the app left it. */
	private static void legacyBookmarks(final String... advertIds) {
		// Opens or creates this database file in the application's database directory.
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("marktde-classifieds"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS marked_adverts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " advertid VARCHAR(8) NOT NULL UNIQUE)");
		// Stores version 1 in the file's user_version, the value SQLiteOpenHelper reads when the
		// app opens the file.
		db.setVersion(1);
		for (final String id : advertIds) {
			final ContentValues values = new ContentValues();
			values.put("advertid", id);
			// The UNIQUE column makes insertOrThrow throw on a repeated id.
			db.insertOrThrow("marked_adverts", null, values);
		}
		// Closed before the app opens the same file.
		db.close();
	}

	/**
	 * Brings the caller back to the front once the activity it started (for the result of the given
	 * request, or null) has finished, as the system does.
	 */
	private static void returnTo(final Activity caller, final Intent request, final Activity finished) {
		final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Runs the steps in Android's order: pause, stop, restart and start, then the result, then
		// resume. A test relies on onStart running before the result.
		instrumentation.callActivityOnPause(caller);
		instrumentation.callActivityOnStop(caller);
		instrumentation.callActivityOnRestart(caller);
		instrumentation.callActivityOnStart(caller);
		if (request != null) {
			shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		instrumentation.callActivityOnResume(caller);
		// Runs the work the lifecycle calls posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
