/*
 * End-to-end Robolectric tests that drive the app's screens for website links, launcher shortcuts
 * and saved or recent searches, checking what is shown and what ends up in the backend and
 * preferences. Each test seeds adverts or a user through AppDriver's backend under a fresh tag,
 * starts the app, then acts only through views, menus, intents and touch events. The private
 * helpers wait for texts to appear or let the main looper settle after every action, so assertions
 * see finished screens. A static counter is shared by all seeds in the JVM, so ages, prices and
 * user ids keep changing between tests.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.ui.AdvertActivatedActivity;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.SelectShortcutActivity;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.UrlHandlerActivity;
import de.calrovan.android.classifieds.ui.UserActivatedActivity;
import standin.Backend;

/** Jobs B7 (website links), B8 (home-screen shortcut) and E1 (saved and recent searches). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksAndSavedSearchesJobsTest {

	/**
	 * Base address of the links the tests follow; b7_unsupportedPagesAreRefused shows that the
	 * bare base resolves to no activity, so only the pages beneath it are handled.
	 */
	private static final String SITE = "http://classifieds.example.com/";

	/**
	 * Static, so it keeps counting across every test in this JVM; seed and inactiveUser increment
	 * it before use, which keeps creation times, prices and user ids distinct.
	 */
	private static int counter;

	/** B7: the site's search, gallery, advert and activation links open their screens and leave no handler behind. */
	@Test
	public void b7_siteLinksOpenResultsAdvertAndActivations() {
		// Every subject and search starts with this tag, so assertions can tell this test's
		// adverts apart from any others the backend holds.
		final String tag = tag();
		final String lamp = seed(tag + " lamp", "ACTIVE");
		seed(tag + " chair", "ACTIVE");
		AppDriver.start();

		// Both seeded subjects contain the tag, so the keyword search must list the lamp and the
		// chair.
		final Activity results = follow(SITE + "suche.htm?keywords=" + tag);
		assertTrue(results instanceof AdvertSearchResultsActivity);
		awaitTexts(results, tag + " lamp", tag + " chair");
		// The "+" in the query stands for a space, so the keywords are the tag and "chair"; only
		// the chair advert matches.
		final Activity gallery = follow("https://classifieds.example.com/markt/galeriesuche.htm?keywords="
				+ tag + "+chair");
		// "No more adverts." appears once the list is complete, so waiting for it makes the lamp's
		// absence on the next line meaningful rather than a not-yet-loaded row.
		awaitTexts(gallery, tag + " chair", "No more adverts.");
		assertFalse(AppDriver.texts(gallery).contains(tag + " lamp"));

		final Activity details = follow(SITE + "anzeigen/moebel/expose.htm?advertId=" + lamp);
		assertTrue(details instanceof AdvertDetailsActivity);
		awaitTexts(details, "Advert ID: " + lamp);

		// A MAIL_SENT advert waits for activation; its code is written straight into the backend
		// record so the link below can carry it.
		final String pending = seed(tag + " shelf", "MAIL_SENT");
		advert(pending).activationCode = "act" + tag;
		final Activity activated = follow(SITE + "aktivieren.htm?code=act" + tag);
		assertTrue(activated instanceof AdvertActivatedActivity);
		awaitTexts(activated, "Your advert is now online.");
		// The status is read back from the backend record, proving the link's screen did the
		// activation rather than only showing the text.
		assertEquals("ACTIVE", advert(pending).status);

		// The user's code is "usr" + tag, matching the link that follows.
		final Backend.User user = inactiveUser(tag);
		final Activity userActivated = follow(SITE + "benutzeraktivieren.htm?code=usr" + tag);
		assertTrue(userActivated instanceof UserActivatedActivity);
		awaitTexts(userActivated, "Your account is now active. You can log in.");
		assertTrue(user.active);
	}

	/** B7: another page of the site answers with the toast and closes; other addresses are not the app's. */
	@Test
	public void b7_unsupportedPagesAreRefused() {
		AppDriver.start();
		// open itself asserts that the link resolves to the URL handler; the toast and cancelled
		// result come from the handler refusing this page.
		final Activity handler = open(SITE + "hilfe/impressum.htm");
		assertEquals("This link cannot be opened in the app.", ShadowToast.getTextOfLatestToast());
		assertTrue(handler.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(handler).getResultCode());
		// Each of these resolves to no activity at all: the bare base, an image path and another
		// host.
		for (final String url : Arrays.asList(SITE, SITE + "bilder/1.jpg", "http://elsewhere.example.com/suche.htm")) {
			assertNull(url, resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)));
		}
	}

	/** B8: the launcher's shortcut picker offers the recent searches; the shortcut it gets runs the search. */
	@Test
	public void b8_shortcutForARecentSearchOpensItsResults() {
		final String tag = tag();
		seed(tag + " lamp", "ACTIVE");
		seed(tag + " chair", "ACTIVE");
		final Activity start = AppDriver.start();
		// Two searches, so the picker should list them newest first: the longer one above the
		// plain tag.
		search(start, tag);
		search(start, tag + " lamp");

		final Activity picker = createShortcut();
		final ListView list = (ListView) picker.findViewById(R.id.select_shortcut_savedsearches);
		// rows collects every shown text, so the section header "Recent searches" is the first
		// entry and each label carries quotes.
		assertEquals(Arrays.asList("Recent searches", "\"" + tag + " lamp\"", "\"" + tag + "\""), rows(list));
		// Tapping the older search opens the name dialog, which shows the search's keywords.
		tap(list, "\"" + tag + "\"");
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Keywords: " + tag));
		name(dialog, "Lamps and chairs");

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		final Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Lamps and chairs", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		final Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is given as package name, ":drawable/" and the resource name.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ":drawable/icon_launcher_saved_search",
				icon.resourceName);
		final Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Launching the returned intent directly is what the launcher does when the shortcut is
		// tapped.
		final Activity results = AppDriver.launch(shortcut);
		assertTrue(results instanceof AdvertSearchResultsActivity);
		awaitTexts(results, tag + " lamp", tag + " chair");
	}

	/** B8 rules: with no searches the picker says so; a blank name keeps the search's own label. */
	@Test
	public void b8_emptyPickerAndBlankShortcutName() {
		// Relies on this test having made no search yet, so the picker has nothing to list.
		final Activity start = AppDriver.start();
		final Activity empty = createShortcut();
		assertTrue(AppDriver.texts(empty).contains("No saved or recent searches."));

		final String tag = tag();
		seed(tag + " vase", "ACTIVE");
		search(start, tag);
		final Activity picker = createShortcut();
		tap((ListView) picker.findViewById(R.id.select_shortcut_savedsearches), "\"" + tag + "\"");
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Three spaces count as blank, so the shortcut keeps the quoted keyword as its name.
		name(dialog, "   ");
		assertEquals("\"" + tag + "\"", shadowOf(picker).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	/**
	 * E1: a search saved from the side menu under a name is listed with the recent searches, opens its
	 * results, is renamed; several recent searches are deleted at once.
	 */
	@Test
	public void e1_saveOpenRenameAndDeleteSearches() {
		final String tag = tag();
		seed(tag + " lamp", "ACTIVE");
		seed(tag + " chair", "ACTIVE");
		final Activity start = AppDriver.start();
		final Activity results = search(start, tag);
		// The save button sits in the side menu, so the drawer must be fully open before it is
		// clicked.
		openSideMenu(results);
		results.findViewById(R.id.searchResultsSideMenu_button_saveSearch).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Save search", "\"" + tag + "\"", "Keywords: " + tag, "Cancel", "Save"),
				texts(dialog.getWindow().getDecorView()));
		name(dialog, "Lamps and chairs");
		assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.texts(results).contains("Saved search: Lamps and chairs"));
		// Once saved, the button is disabled so the same search cannot be saved twice from this
		// screen.
		assertFalse(results.findViewById(R.id.searchResultsSideMenu_button_saveSearch).isEnabled());
		final SearchView field = (SearchView) results.findViewById(R.id.customSearchToolbar_searchView);
		// Submitting a new query from the results toolbar opens another results screen and records
		// "tag lamp" as a recent search.
		field.setQuery(tag + " lamp", true);
		awaitTexts(AppDriver.next(results), "No more adverts.");

		final Activity saved = savedSearches(start);
		final ListView list = (ListView) saved.findViewById(R.id.myFavorites_savedSearches_listView);
		// The plain tag still shows under recent searches because it was searched before it was
		// saved.
		assertEquals(Arrays.asList("Saved searches", "Lamps and chairs", "Recent searches", "\"" + tag + " lamp\"",
				"\"" + tag + "\""), rows(list));
		tap(list, "Lamps and chairs");
		final Activity reopened = AppDriver.next(saved);
		awaitTexts(reopened, tag + " lamp", tag + " chair");
		openSideMenu(reopened);
		// The reopened results know they came from the saved search, so the side menu names it.
		assertTrue(AppDriver.texts(reopened).toString(), AppDriver.texts(reopened).contains("Saved search: Lamps and chairs"));

		// A long press on the saved row offers Rename.
		longPress(list, "Lamps and chairs");
		AppDriver.click(saved, "Rename");
		final AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		name(rename, "Furniture");
		AppDriver.settle(100);
		assertEquals(Arrays.asList("Saved searches", "Furniture", "Recent searches", "\"" + tag + " lamp\"",
				"\"" + tag + "\""), rows(list));

		tap(list, "Furniture");
		longPress(list, "\"" + tag + " lamp\"");
		tap(list, "\"" + tag + "\"");
		// The long press starts selection with the lamp row and the tap on the plain tag row adds
		// it, giving two selected.
		assertTrue(AppDriver.texts(saved).toString(), AppDriver.texts(saved).contains("2 selected"));
		AppDriver.click(saved, "Delete");
		AppDriver.settle(100);
		// With both recent searches gone, both section headers disappear and only the saved
		// search's row is left.
		assertEquals(Arrays.asList("Furniture"), rows(list));
		// The saved searches persist in this preferences file, so the rename and deletion are
		// checked where they are stored, not only on screen.
		final String stored = RuntimeEnvironment.getApplication().getSharedPreferences("marktSavedSearches",
				Context.MODE_PRIVATE).getString("savedSearches", "");
		assertTrue(stored, stored.contains("Furniture") && !stored.contains("Lamps and chairs"));
	}

	/**
	 * E1 rules: a blank name keeps the generated label; a search that is saved already is not added to
	 * the recent ones; with "save recent searches" off no search is recorded.
	 */
	@Test
	public void e1_blankNameSavedSearchAndRecentSavingOff() {
		final String tag = tag();
		seed(tag + " lamp", "ACTIVE");
		final Activity start = AppDriver.start();
		final Activity results = search(start, tag);
		openSideMenu(results);
		results.findViewById(R.id.searchResultsSideMenu_button_saveSearch).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two spaces count as blank, so the saved label is the quoted keyword, as the side menu
		// shows.
		name(dialog, "  ");
		assertTrue(AppDriver.texts(results).contains("Saved search: \"" + tag + "\""));

		Activity saved = savedSearches(start);
		ListView list = (ListView) saved.findViewById(R.id.myFavorites_savedSearches_listView);
		assertEquals(Arrays.asList("Saved searches", "\"" + tag + "\"", "Recent searches", "\"" + tag + "\""), rows(list));
		// The plain tag label appears twice; occurrence 2 picks the row under recent searches,
		// leaving the saved one.
		longPress(list, "\"" + tag + "\"", 2);
		AppDriver.click(saved, "Delete");
		AppDriver.settle(100);
		assertEquals(Arrays.asList("\"" + tag + "\""), rows(list));

		// Searching a saved search again must not add it back to the recent ones.
		search(start, tag);
		saved = savedSearches(start);
		list = (ListView) saved.findViewById(R.id.myFavorites_savedSearches_listView);
		assertEquals(Arrays.asList("\"" + tag + "\""), rows(list));
		final Menu menu = ((ToolbarActivity) saved).getToolbar().getMenu();
		assertTrue(menu.findItem(R.id.mySavedSearches_menuItem_saveRecentSearches).isChecked());
		// Toggling the menu item turns recent-search saving off, which both the check mark and the
		// local preferences reflect.
		menu.performIdentifierAction(R.id.mySavedSearches_menuItem_saveRecentSearches, 0);
		assertFalse(menu.findItem(R.id.mySavedSearches_menuItem_saveRecentSearches).isChecked());
		assertFalse(PulseFactory.getLocalPreferences().isSaveRecentSearches());

		// With saving off, this new search is not recorded and the list stays unchanged.
		search(start, tag + " lamp");
		list = (ListView) savedSearches(start).findViewById(R.id.myFavorites_savedSearches_listView);
		assertEquals(Arrays.asList("\"" + tag + "\""), rows(list));
	}

	// ---------------------------------------------------------------- helpers

	private static String tag() {
		// The remainder keeps at most five digits, e.g. a nanoTime ending in 1234567 gives
		// "Quoll34567".
		return "Quoll" + (System.nanoTime() % 100000);
	}

	/** Puts an advert of anna with the given status into the stand-in backend. */
	private static String seed(final String subject, final String status) {
		// Incremented before use, so the first seed in the JVM gets counter 1.
		++counter;
		final Backend.Advert a = AppDriver.seedAdvert("l", 1L, subject, status,
				System.currentTimeMillis() - 3600000L * counter);
		a.price = 3000 + counter;
		a.body = subject + ", barely used.";
		return a.id;
	}

	private static Backend.Advert advert(final String id) {
		return AppDriver.backend().adverts.get(id);
	}

	/** A registered user who has not yet opened the activation link of the mail (code "usr" + tag). */
	private static Backend.User inactiveUser(final String tag) {
		final Backend backend = AppDriver.backend();
		final Backend.User user = new Backend.User();
		// The backend's monitor is held while the user goes into both maps, so code that locks the
		// backend sees the user in both or in neither.
		synchronized (backend) {
			user.id = 700000 + (++counter);
			user.email = tag.toLowerCase() + "@example.com";
			user.password = "secret9";
			user.profileName = tag;
			user.memberSince = System.currentTimeMillis();
			user.active = false;
			user.activationCode = "usr" + tag;
			backend.usersByEmail.put(user.email, user);
			backend.usersById.put(user.id, user);
		}
		return user;
	}

	private static ComponentName resolve(final Intent intent) {
		// Null when no activity in the package manager handles the intent; otherwise the match
		// becomes an explicit component.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Opens a link as a browser hands it on: a VIEW intent resolved through the package manager. */
	private static Activity open(final String url) {
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		final ComponentName component = resolve(view);
		// The URL is the assertion message, so a failing link names itself.
		assertEquals(url, UrlHandlerActivity.class.getName(), component == null ? null : component.getClassName());
		// Setting the resolved component makes the launch explicit, as the system does after
		// resolving a browser's intent.
		return AppDriver.launch(view.setComponent(component));
	}

	/**
	 * Opens a link and follows it to the screen it starts. Once that screen covers the handler, the system finishes
	 * the handler if it keeps no history; else Back from the screen would land on the handler's invisible window.
	 */
	private static Activity follow(final String url) {
		final Activity handler = open(url);
		final Activity screen = AppDriver.next(handler);
		final ActivityInfo info;
		try {
			// The handler's manifest entry tells whether it keeps no history.
			info = handler.getPackageManager().getActivityInfo(handler.getComponentName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		assertTrue(url + " leaves the link handler behind its screen",
				handler.isFinishing() || (info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		return screen;
	}

	/** Starts the shortcut picker as the home screen does for "add shortcut". */
	private static Activity createShortcut() {
		final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		final ComponentName component = resolve(intent);
		// Checks that the create-shortcut action resolves to the app's picker before launching it.
		assertEquals(SelectShortcutActivity.class.getName(), component.getClassName());
		return AppDriver.launch(intent.setComponent(component));
	}

	/** Searches the keyword from the start page's search field; returns the results once listed. */
	private static Activity search(final Activity start, final String keyword) {
		// The search field is the action view of the start page's menu item; submitting the query
		// with true opens the results.
		final SearchView view = (SearchView) MenuItemCompat.getActionView(
				shadowOf(start).getOptionsMenu().findItem(R.id.startPage_menuItem_search));
		view.setQuery(keyword, true);
		final Activity results = AppDriver.next(start);
		// Waiting for the list's end text means the returned results are fully loaded.
		awaitTexts(results, "No more adverts.");
		return results;
	}

	private static Activity savedSearches(final Activity start) {
		start.findViewById(R.id.navigationMenu_itemSavedSearches).performClick();
		final Activity saved = AppDriver.next(start);
		// Lets the saved-searches list load before callers read its rows.
		AppDriver.settle(100);
		return saved;
	}

	/**
	 * Opens the results' side menu with the toolbar item. The drawer slides in as the screen is drawn,
	 * so frames are drawn here as the display would.
	 */
	private static void openSideMenu(final Activity results) {
		((ToolbarActivity) results).getToolbar().getMenu().performIdentifierAction(R.id.advertSearch_menu_toggleSearchMenu, 0);
		final DrawerLayout drawers = (DrawerLayout) results.findViewById(R.id.markt_drawerLayout);
		final View menu = results.findViewById(R.id.advertSearchResults_searchMenu);
		final View decor = results.getWindow().getDecorView();
		// One bitmap the size of the window is reused for every frame drawn while polling.
		final Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		AppDriver.await("the side menu", () -> {
			// Each poll draws a frame, which lets the drawer's slide advance until it reports
			// open.
			decor.draw(new Canvas(frame));
			return drawers.isDrawerOpen(menu);
		});
	}

	/** Types the name into the search's name dialog and saves. */
	private static void name(final AlertDialog dialog, final String name) {
		((EditText) dialog.findViewById(R.id.savedSearchEdit_nameInput)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(50);
	}

	private static void awaitTexts(final Activity activity, final String... texts) {
		// The message names the awaited texts and the screen, so a timeout shows what was missing
		// where.
		AppDriver.await(Arrays.toString(texts) + " on " + activity.getClass().getSimpleName(),
				() -> AppDriver.texts(activity).containsAll(Arrays.asList(texts)));
	}

	/** The texts of the list's rows, top to bottom. */
	private static List<String> rows(final ListView list) {
		// Settling first lets pending list updates reach the views before they are read.
		AppDriver.settle(50);
		return texts(list);
	}

	/** The list's child showing the given occurrence of the row's text (1 = the first). */
	private static View row(final ListView list, final String row, final int occurrence) {
		// Only the children currently laid out are scanned, so a row scrolled out of view is not
		// found.
		int found = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The count rises only for matching rows because of the short-circuit, e.g. occurrence
			// 2 returns the second child whose texts contain the row.
			if (texts(list.getChildAt(i)).contains(row) && ++found == occurrence) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + row + " in " + texts(list));
	}

	private static void tap(final ListView list, final String row) {
		final View child = row(list, row, 1);
		// The adapter position comes from the view, as child index and position differ once the
		// list is scrolled.
		final int position = list.getPositionForView(child);
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
		AppDriver.settle(50);
	}

	private static void longPress(final ListView list, final String row) {
		longPress(list, row, 1);
	}

	/** Holds a finger on the row until the long-press timeout passes. */
	private static void longPress(final ListView list, final String row, final int occurrence) {
		final View child = row(list, row, occurrence);
		// The touch lands at the middle of the row, in the list's coordinates.
		final float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper's clock past the long-press timeout lets the pending
		// long-press callback run before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		final long up = SystemClock.uptimeMillis();
		// The up event keeps the down time, so it belongs to the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.settle(50);
	}

	/**
	 * Walks the view tree depth first, each parent before its children, collecting shown non-empty
	 * TextViews, so headers and buttons come out in layout order.
	 */
	private static List<String> texts(final View view) {
		final List<String> texts = new java.util.ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
