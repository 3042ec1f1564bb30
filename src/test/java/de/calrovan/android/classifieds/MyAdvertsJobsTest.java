/*
 * Drives the app's my-adverts screen and its advert activation links end to end under Robolectric.
 * Each test starts the app through AppDriver and logs in where needed. It seeds adverts straight
 * into the Backend object that AppDriver.backend() returns. It then works the screens through
 * clicks, the filter panel and the contextual action menu, and checks both the shown texts and the
 * backend's advert records. Seeded adverts are never removed, so subjects carry a tag built from
 * System.nanoTime and the keyword filter only matches the running test's adverts. The @After hook
 * drops the login, so each test begins logged out.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.MarktDate;
import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.EditAdvertActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MyAdvertsActivity;
import de.calrovan.android.classifieds.ui.StartPageActivity;
import de.calrovan.android.classifieds.ui.UrlHandlerActivity;
import de.calrovan.android.classifieds.ui.widget.MyAdvertsUnsuccessfullActionsDialog;
import standin.Backend;

/**
 * Jobs G1 (my adverts: list, filter, change several) and G2 (advert activation link).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAdvertsJobsTest {

	/**
	 * One day in milliseconds. It sets activation times in seed and gives the bound for new expiry
	 * dates, which must lie more than 59 * DAY ahead.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Static, so it keeps counting across all tests of the run. Each seeded advert therefore gets
	 * a different price: 4001, 4002 and so on.
	 */
	private static int counter;

	@After
	public void logOut() {
		// Tests run in no fixed order. Logging out here keeps the guest step of
		// loginRequiredAndAuthenticationFault from finding a login left behind by another test.
		PulseFactory.getUserManager().getUser().invalidateLogin();
	}

	/** G1: drawer -> my adverts, filter by keyword and status, select two and pause them. */
	@Test
	public void myAdvertsFilteredAndSeveralPaused() {
		final Activity start = AppDriver.start();
		AppDriver.login("anna@example.com", "secret1");
		// nanoTime % 100000 gives a suffix of at most five digits, for example Quokka4711. It
		// keeps this run's adverts apart from those seeded earlier in the same backend.
		final String tag = "Quokka" + System.nanoTime() % 100000;
		// The lamp and the chair are ACTIVE and the sofa is PAUSED, so the ACTIVE filter below is
		// expected to leave exactly two rows.
		final String lamp = seed(1, tag + " lamp", "ACTIVE", 50);
		final String chair = seed(1, tag + " chair", "ACTIVE", 1);
		seed(1, tag + " sofa", "PAUSED", 3);

		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity my = AppDriver.next(start);
		// Only the tail of the first subtitle is matched, because its count includes adverts
		// seeded by other tests.
		awaitSubtitle(my, "adverts (all)");

		filter(my, tag, MyAdvert.Status.ACTIVE);
		awaitSubtitle(my, "2 adverts (\"" + tag + "\", active)");
		// The expected expiry text is built with MarktDate from the backend's expiresOn. It
		// therefore matches whatever format getFormattedDate produces.
		final String lampExpiry = new MarktDate(new Date(advert(lamp).expiresOn)).getFormattedDate();
		assertTrue(AppDriver.texts(my).toString(), AppDriver.texts(my).containsAll(Arrays.asList(tag + " lamp", "active", lampExpiry)));

		selectById(my, lamp);
		selectById(my, chair);
		// For this pair of selected active adverts, Pause must be offered while Open and Extend
		// must be hidden.
		final Menu menu = actionMode(my).getMenu();
		assertTrue(menu.findItem(R.id.myAdverts_contextualActionMenu_itemPause).isVisible());
		assertFalse(menu.findItem(R.id.myAdverts_contextualActionMenu_itemOpen).isVisible());
		assertFalse(menu.findItem(R.id.myAdverts_contextualActionMenu_itemExtend).isVisible());
		menu.performIdentifierAction(R.id.myAdverts_contextualActionMenu_itemPause, 0);

		// String.valueOf turns a missing toast into the text "null" instead of throwing, so await
		// keeps polling until the right toast appears.
		AppDriver.await("pause toast", () -> "2 adverts paused".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("PAUSED", advert(lamp).status);
		assertEquals("PAUSED", advert(chair).status);
		// Both tagged active adverts are now paused, so the refreshed list for the same filter is
		// expected to count zero.
		awaitSubtitle(my, "0 adverts (\"" + tag + "\", active)");
	}

	/** G1: selecting several offers only the actions all of them allow; extend, reactivate, a failed deactivation. */
	@Test
	public void selectionOffersCommonActionsAndFailuresAreListed() {
		final Activity start = AppDriver.start();
		AppDriver.login("anna@example.com", "secret1");
		final String tag = "Wombat" + System.nanoTime() % 100000;
		final String soon = seed(1, tag + " kettle", "ACTIVE", 50);
		final String paused = seed(1, tag + " radio", "PAUSED", 3);
		// The toaster was activated 70 days ago and is seeded as ACTIVE. The list is still
		// expected to show it as "expired".
		final String expired = seed(1, tag + " toaster", "ACTIVE", 70);
		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity my = AppDriver.next(start);
		filter(my, tag, null);
		awaitSubtitle(my, "3 adverts (\"" + tag + "\")");
		assertTrue(AppDriver.texts(my).containsAll(Arrays.asList("active", "paused", "expired")));

		// Each selectById toggles one row, and the offered actions shrink to those that every
		// selected advert allows. With the kettle alone, all five actions are offered. Adding the
		// paused radio leaves only Deactivate, and adding the expired toaster leaves nothing. The
		// fourth call deselects the kettle, so for the radio and the toaster together only
		// Reactivate remains.
		selectById(my, soon);
		assertEquals(Arrays.asList("Open", "Edit", "Extend", "Pause", "Deactivate"), visibleActions(my));
		selectById(my, paused);
		assertEquals(Arrays.asList("Deactivate"), visibleActions(my));
		selectById(my, expired);
		assertEquals(Arrays.asList(), visibleActions(my));
		selectById(my, soon);
		assertEquals(Arrays.asList("Reactivate"), visibleActions(my));
		act(my, R.id.myAdverts_contextualActionMenu_itemReactivate, "2 adverts reactivated");
		assertEquals("ACTIVE", advert(paused).status);
		assertEquals("ACTIVE", advert(expired).status);
		// Reactivation must push the expiry more than 59 days past now. Using 59 rather than 60
		// leaves slack for the time the test itself takes.
		assertTrue(advert(expired).expiresOn > System.currentTimeMillis() + 59 * DAY);

		// The "1 advert extended" toast shows that only the kettle is selected, so the reactivated
		// pair is no longer part of the selection.
		selectById(my, soon);
		act(my, R.id.myAdverts_contextualActionMenu_itemExtend, "1 advert extended");
		assertTrue(advert(soon).expiresOn > System.currentTimeMillis() + 59 * DAY);

		// The radio is deactivated elsewhere meanwhile: only the kettle succeeds, the radio is listed as failed.
		selectById(my, soon);
		selectById(my, paused);
		// The backend record changes after the selection is made. The screen therefore still
		// offers Deactivate, but the backend refuses it for the radio.
		advert(paused).status = "DEACTIVATED";
		act(my, R.id.myAdverts_contextualActionMenu_itemDeactivate, "1 advert deactivated");
		assertEquals("DEACTIVATED", advert(soon).status);
		final Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed instanceof MyAdvertsUnsuccessfullActionsDialog && failed.isShowing());
		// Reads the failure dialog through this file's own texts helper. That helper only collects
		// shown, non-blank and trimmed texts, so each row can be compared with an exact string.
		final List<String> rows = texts(failed.getWindow().getDecorView());
		assertTrue(rows.toString(), rows.contains("This advert could not be deactivated:"));
		assertTrue(rows.toString(), rows.contains("\"" + tag + " radio\": this is not possible for an advert in state DEACTIVATED."));
	}

	/** G1: "open" shows the advert's details, "edit" its edit screen. */
	@Test
	public void openAndEditFromSelection() {
		final Activity start = AppDriver.start();
		AppDriver.login("anna@example.com", "secret1");
		final String tag = "Ibex" + System.nanoTime() % 100000;
		final String id = seed(1, tag + " bookshelf", "PAUSED", 2);
		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity my = AppDriver.next(start);
		// Filters by the advert id rather than the subject. The subtitle then quotes the id and
		// uses the singular "1 advert".
		filter(my, id, null);
		awaitSubtitle(my, "1 advert (\"" + id + "\")");

		selectById(my, id);
		actionMode(my).getMenu().performIdentifierAction(R.id.myAdverts_contextualActionMenu_itemOpen, 0);
		final Activity details = AppDriver.next(my);
		AppDriver.await("details of " + id, () -> AppDriver.texts(details).toString().contains(tag + " bookshelf"));

		// "open" keeps the selection, so "edit" is offered for the same advert.
		actionMode(my).getMenu().performIdentifierAction(R.id.myAdverts_contextualActionMenu_itemEdit, 0);
		// Edit starts the edit screen for a result with request code 50. peek, unlike get, leaves
		// that intent queued for the AppDriver.next call that follows.
		assertEquals(50, shadowOf(my).peekNextStartedActivityForResult().requestCode);
		final Activity edit = AppDriver.next(my);
		assertTrue(edit instanceof EditAdvertActivity);
		AppDriver.await("edit form of " + id, () -> {
			final EditText subject = (EditText) edit.findViewById(R.id.createAdvert_input_subject);
			return subject != null && (tag + " bookshelf").equals(subject.getText().toString());
		});
	}

	/** G1 rules: login first (cancelled login closes the screen); an authentication fault shows "login failed" and the login. */
	@Test
	public void loginRequiredAndAuthenticationFault() {
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity guest = AppDriver.next(start);
		// Without a login, the screen starts LoginActivity for a result. Answering RESULT_CANCELED
		// must finish the my-adverts screen.
		final ShadowActivity.IntentForResult prompt = shadowOf(guest).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), prompt.intent.getComponent().getClassName());
		shadowOf(guest).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		assertTrue(guest.isFinishing());

		AppDriver.login("anna@example.com", "secret1");
		start.findViewById(R.id.navigationMenu_itemMyAdverts).performClick();
		final MyAdvertsActivity my = AppDriver.next(start);
		awaitSubtitle(my, "adverts (all)");
		// Changing the stored password in the backend makes the app's next request fail
		// authentication. The finally block restores "secret1" even when the wait fails, so later
		// tests can still log in.
		final Backend.User anna = AppDriver.backend().usersByEmail.get("anna@example.com");
		anna.password = "changed-elsewhere";
		try {
			pullToRefresh(my);
			AppDriver.await("login failed", () -> "Login failed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		} finally {
			anna.password = "secret1";
		}
		assertFalse(PulseFactory.getUserManager().getUser().isLoggedIn());
		// After the authentication fault, LoginActivity is expected as a plain started activity,
		// not one started for a result.
		final Intent again = shadowOf(my).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
	}

	/** G2: the activation link activates the advert; "manage" shows it in my adverts. */
	@Test
	public void activationLinkActivatesAdvertAndManageShowsIt() {
		AppDriver.start();
		AppDriver.login("anna@example.com", "secret1");
		// A MAIL_SENT advert seeded 0 days ago gets the activation code "code-" + id from seed.
		// The link below carries that code.
		final String id = seed(1, "Garden bench " + System.nanoTime() % 100000, "MAIL_SENT", 0);
		final Activity activated = openLink("aktivieren.htm?code=" + activationCode(id));
		AppDriver.await("activation", () -> AppDriver.texts(activated).contains("Your advert is now online."));
		assertEquals("ACTIVE", advert(id).status);

		activated.findViewById(R.id.advertActivated_button_manage).performClick();
		assertTrue(activated.isFinishing());
		final MyAdvertsActivity my = AppDriver.next(activated);
		// Besides the my-adverts screen, the activation screen is also expected to start
		// StartPageActivity.
		assertEquals(StartPageActivity.class.getName(), shadowOf(activated).getNextStartedActivity().getComponent().getClassName());
		awaitSubtitle(my, "1 advert (\"" + id + "\")");
		assertTrue(AppDriver.texts(my).containsAll(Arrays.asList(id, advert(id).subject, "active")));
	}

	/** G2 rules: a link needing review says so and "show advert" opens it; a bad link shows "activation failed". */
	@Test
	public void activationDelayedShowsAdvertAndBadLinkFails() {
		AppDriver.start();
		// No login here. A subject containing a web address is expected to end in status DELAYED
		// rather than ACTIVE on activation.
		final String id = seed(1, "Bicycle pump, see www.example.com", "MAIL_SENT", 0);
		final Activity delayed = openLink("aktivieren.htm?code=" + activationCode(id));
		AppDriver.await("delayed activation",
				() -> AppDriver.texts(delayed).contains("Your advert is activated and will be online after a short review."));
		assertEquals("DELAYED", advert(id).status);
		delayed.findViewById(R.id.advertActivated_button_expose).performClick();
		assertEquals(AdvertDetailsActivity.class.getName(), shadowOf(delayed).getNextStartedActivity().getComponent().getClassName());
		assertEquals(StartPageActivity.class.getName(), shadowOf(delayed).getNextStartedActivity().getComponent().getClassName());

		// The same code is used a second time and is now expected to be refused with a fault
		// dialog.
		final Activity failed = openLink("aktivieren.htm?code=" + activationCode(id));
		AppDriver.await("fault dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final AlertDialog fault = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(fault.getWindow().getDecorView()).contains("This activation link is invalid or has already been used."));
		fault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(failed).contains("Your advert could not be activated."));
		// After the fault, the screen's button row is expected to be hidden or gone.
		assertTrue(failed.findViewById(R.id.advertActivated_buttons).getVisibility() != View.VISIBLE);
	}

	// ---------------------------------------------------------------- helpers

	/** Puts an advert of the given user into the stand-in backend, activated the given days ago. */
	private static String seed(final long owner, final String subject, final String status, final int daysAgo) {
		// daysAgo * DAY is computed as a long because DAY is long, so large day counts cannot
		// overflow an int.
		final Backend.Advert a = AppDriver.seedAdvert("g", owner, subject, status, System.currentTimeMillis() - daysAgo * DAY);
		// Uses the counter so that every seeded advert gets its own price.
		a.price = 4000 + (++counter);
		a.body = subject + ", good condition.";
		// Only MAIL_SENT adverts get an activation code. All others get null, so openLink can only
		// activate adverts seeded in that state.
		a.activationCode = "MAIL_SENT".equals(status) ? activationCode(a.id) : null;
		return a.id;
	}

	/**
	 * seed and the link tests both build the code here, so the code stored in the backend and the
	 * code sent in the link always agree.
	 */
	private static String activationCode(final String advertId) {
		return "code-" + advertId;
	}

	/** Opens a website link as the browser hands it over: resolved through the manifest to the URL handler. */
	private static Activity openLink(final String path) {
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://classifieds.example.com/" + path))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity matches the intent against the manifest's intent filters. The assertion
		// therefore fails if UrlHandlerActivity no longer handles such browsable links.
		final ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(UrlHandlerActivity.class.getName(), handler.activityInfo.name);
		// Setting the class name makes the intent explicit, so launch starts exactly the activity
		// that was resolved.
		view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		return AppDriver.next(AppDriver.launch(view));
	}

	/**
	 * Walks the view tree depth first and collects the trimmed texts of shown, non-blank
	 * TextViews, for example a dialog's title and its message rows. It accepts any view, not just
	 * an activity.
	 */
	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Taps the list row that shows the given advert id. */
	private static void selectById(final Activity my, final String advertId) {
		final RecyclerView list = (RecyclerView) my.findViewById(R.id.myAdverts_listView);
		// Rows are recycled, so each position is scrolled into view and waited for before its
		// holder is read. The row is matched by its advert-id text, and an AssertionError follows
		// if no row matches.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			final int position = i;
			list.scrollToPosition(position);
			AppDriver.await("list item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
			final View row = list.findViewHolderForAdapterPosition(position).itemView;
			if (advertId.equals(((TextView) row.findViewById(R.id.myAdvertsListItem_advertIdValue)).getText().toString())) {
				row.performClick();
				AppDriver.settle(100);
				return;
			}
		}
		throw new AssertionError("No row for " + advertId);
	}

	/** The titles of the contextual actions on offer, in menu order. */
	private static List<String> visibleActions(final MyAdvertsActivity my) {
		final List<String> titles = new ArrayList<>();
		final ActionMode mode = actionMode(my);
		// The mode != null check turns an absent action mode into an empty list instead of a
		// NullPointerException.
		for (int i = 0; mode != null && i < mode.getMenu().size(); i++) {
			if (mode.getMenu().getItem(i).isVisible()) {
				titles.add(mode.getMenu().getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/** Picks a contextual action and waits for its toast. */
	private static void act(final MyAdvertsActivity my, final int itemId, final String toast) {
		actionMode(my).getMenu().performIdentifierAction(itemId, 0);
		AppDriver.await("toast " + toast, () -> toast.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Pulls to refresh: the listener that the screen registered on its swipe layout is told, as the layout does
	 * when its spinner animation ends (which Robolectric does not run).
	 */
	private static void pullToRefresh(final Activity activity) {
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.markt_swipeRefreshLayout);
		try {
			// mListener is a private field of SwipeRefreshLayout, so it is read by reflection.
			// setRefreshing(true) first puts the layout into the refreshing state that a real pull
			// leaves it in.
			final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			swipe.setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Backend.Advert advert(final String id) {
		return AppDriver.backend().adverts.get(id);
	}

	private static void awaitSubtitle(final AppCompatActivity activity, final String text) {
		// Polls the action bar subtitle, which may still be null while the list loads. It matches
		// by substring, so callers pass only the stable part of the subtitle.
		AppDriver.await("subtitle " + text, () -> {
			final CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
			return subtitle != null && subtitle.toString().contains(text);
		});
	}

	/** Opens the filter from the menu, enters keyword and status and submits. */
	private static void filter(final MyAdvertsActivity my, final String keyword, final MyAdvert.Status status) {
		// The filter panel is opened from the menu only when its keyword input is missing. When
		// the panel is already open, it is reused.
		if (my.findViewById(R.id.myAdvertsFilter_keywordInput) == null) {
			shadowOf(my).clickMenuItem(R.id.myAdverts_menuItem_filter);
			AppDriver.settle(200);
		}
		((EditText) my.findViewById(R.id.myAdvertsFilter_keywordInput)).setText(keyword);
		((Spinner) my.findViewById(R.id.myAdvertsFilter_statesInput)).setSelection(status == null ? 0 : status.ordinal() + 1);
		my.findViewById(R.id.myAdvertsFilter_submitButton).performClick();
	}

	private static ActionMode actionMode(final MyAdvertsActivity my) {
		try {
			// actionMode is a private field of MyAdvertsActivity and is read by reflection. The
			// menu calls on the result assume that a row was selected first.
			final Field field = MyAdvertsActivity.class.getDeclaredField("actionMode");
			field.setAccessible(true);
			return (ActionMode) field.get(my);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
