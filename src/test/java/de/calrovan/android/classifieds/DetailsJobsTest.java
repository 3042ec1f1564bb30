/*
 * Robolectric tests that drive the classifieds app the way a user would: opening advert details
 * from a search, viewing and saving images, making price offers, reporting adverts and opening
 * seller profiles. Each test starts at the start screen from AppDriver or launches an activity
 * directly. It then clicks views found by their text and waits with AppDriver.await until the
 * expected text, dialog or toast appears. Finally it checks the records that the app left in the
 * backend returned by AppDriver.backend(). Activities started for a result are launched by hand,
 * and their result is handed back to the caller with receiveResult. The login state in
 * PulseFactory's user manager outlives a test, so each test is logged out afterwards. Helpers read
 * view text only from shown views, and reach private fields of the app and the map through
 * reflection.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ConfigurationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.RemoteMarktImage;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.AdvertImagesActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.LoginActivity;
import de.calrovan.android.classifieds.ui.MailboxMessageImagesActivity;
import de.calrovan.android.classifieds.ui.ReportAdvertActivity;
import de.calrovan.android.classifieds.ui.SendMessageActivity;
import de.calrovan.android.classifieds.ui.ShowExposeOnMapActivity;
import de.calrovan.android.classifieds.ui.SubmitAdvertOfferActivity;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.UserProfileActivity;
import de.calrovan.android.classifieds.ui.widget.AdapterViewPager;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import standin.Backend;

/** Jobs C1-C5: advert details, images, price offer, report, user profile. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {

	/**
	 * Subjects of two adverts already in the backend: the racing bike has id b2000001 and the city
	 * bike a1000001, and both are found with the keyword "bike".
	 */
	private static final String RACING = "Racing bike carbon", CITY = "City bike 28 inch";

	/**
	 * RemoteMarktImage keeps the first test's image loader in a static final field; a batch of
	 * responses that the previous test's looper reset dropped would leave it waiting for ever.
	 */
	@Before
	public void forgetDroppedImageResponses() throws Exception {
		// The field is static, which is why get is called with null; the loader's own fields are
		// read through the helper field(), which also searches superclasses.
		final Field field = RemoteMarktImage.class.getDeclaredField("imageLoader");
		field.setAccessible(true);
		final Object loader = field.get(null);
		((java.util.Map<?, ?>) field(loader, "mInFlightRequests")).clear();
		((java.util.Map<?, ?>) field(loader, "mBatchedResponses")).clear();
		// Dropping the pending runnable together with both maps lets the loader schedule a fresh
		// batch for the next response instead of relying on one that will never run.
		final Field runnable = loader.getClass().getDeclaredField("mRunnable");
		runnable.setAccessible(true);
		runnable.set(loader, null);
	}

	/**
	 * The user from PulseFactory.getUserManager() is reached through a static call and survives
	 * between tests, so a login from one test would otherwise change the screens of the next.
	 */
	@After
	public void logOut() {
		PulseFactory.getUserManager().getUser().invalidateLogin();
	}

	// ---------------------------------------------------------------- C1

	@Test
	public void detailsSwipeThroughTheResults() {
		// The seeded seller's name is used as the search keyword, because it appears in every
		// tandem's body and in no other advert's.
		final AdvertDetailsActivity details = openDetails(AppDriver.start(), seedSellerWithTandems(6), "Tandem 1");
		final AdapterViewPager pager = pager(details);
		// Six pages, one for each tandem in the results.
		assertEquals(6, pager.getAdapter().getCount());
		// pages are reused: one that showed three images comes back for an advert with one
		for (int i = 0; i < 6; i++) {
			swipeTo(details, i);
			assertEquals("Tandem " + (i + 1), details.getToolbar().getTitle().toString());
			// Tandem prices are seeded as 30000 + i * 100, shown in whole euros: Tandem 1 has
			// 30100 and shows "301 €", Tandem 6 shows "306 €".
			assertTrue(texts(page(details)).contains((300 + i + 1) + " €"));
		}
		// Swiping back to the first page reuses pages that last held adverts with two, none or one
		// image.
		for (int i = 4; i >= 0; i--) {
			swipeTo(details, i);
		}
		assertEquals("Tandem 1", details.getToolbar().getTitle().toString());
		// Tandem 1 has three images, so its indicator must be visible again after its page was
		// reused.
		assertTrue(page(details).findViewById(R.id.advertDetails_images_circleIndicator).isShown());
	}

	@Test
	public void detailsShowTheAdvertWithCallMapShareSellerMessageAndBookmark() throws Exception {
		// Distance is checked against the GPS location that openDetails sets, so this test relies
		// on it.
		final AdvertDetailsActivity details = openDetails(RACING);
		final View page = page(details);
		final Backend.Advert racing = AppDriver.backend().adverts.get("b2000001");
		final float[] meters = new float[1];
		// The same calculation the screen should show: metres from the fixed phone location to the
		// advert's region, later formatted as whole kilometres with "%.0f km away".
		Location.distanceBetween(52.52, 13.40, racing.region.latitude, racing.region.longitude, meters);
		final List<String> texts = texts(page);
		assertEquals(RACING, details.getToolbar().getTitle().toString());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1.299 €", "20095 Hamburg",
				String.format("%.0f km away", meters[0] / 1000), "Ben's Bikes", "Phone: 040 7654321", "Frame size (cm): 58",
				"Advert type: Commercial offer", "Views: " + racing.viewCount, "Category: Vehicles » Bicycles")));
		// Subject and body sit in one text separated by a blank line, so the texts are joined
		// without a separator before searching.
		assertTrue(String.join("", texts).contains(RACING + "\n\nCarbon racing bike, 22 gears"));
		assertTrue(page.findViewById(R.id.advertDetails_images_circleIndicator).isShown());

		// Robolectric records the dial intent instead of starting a dialer, and the test reads it
		// back with getNextStartedActivity.
		page.findViewById(R.id.advertDetails_button_call).performClick();
		final Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:040 7654321", dial.getData().toString());

		// the accurate location opens the map with the advert's marker; its info window hands on to a maps app
		supportOpenGlEs2(details);
		// The map needs both OpenGL ES 2 and an activity that handles geo: intents for this path;
		// the next test covers the case where both are missing.
		installMapsApp();
		page.findViewById(R.id.advertDetails_text_accurateLocation).performClick();
		final ShowExposeOnMapActivity map = AppDriver.next(details);
		// The marker appears only after the map is ready, and markers() returns an empty list
		// until then, so waiting is needed.
		AppDriver.await("marker", () -> !markers(map).isEmpty());
		final Marker marker = markers(map).get(0);
		assertEquals(Arrays.asList(RACING, "Mönckebergstr. 7, 20095 Hamburg"), Arrays.asList(marker.getTitle(), marker.getSnippet()));
		clickInfoWindow(map, marker);
		// The address in the geo query is percent-encoded: "ö" becomes %C3%B6, a space %20 and a
		// comma %2C.
		assertEquals("geo:53.5503,10.0006?q=M%C3%B6nckebergstr.%207%2C%2020095%20Hamburg",
				shadowOf(map).getNextStartedActivity().getData().toString());

		// share carries the subject and the advert's address
		final MenuItem share = details.getToolbar().getMenu().findItem(R.id.advertDetails_menu_share);
		assertTrue(share.isVisible());
		// The share intent is not on the menu item itself. It sits in the chooser model that the
		// action provider keeps under its history file name, so the model is looked up by that
		// name through reflection.
		final Object provider = MenuItemCompat.getActionProvider(share);
		final Method model = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		model.setAccessible(true);
		final Object chooser = model.invoke(null, details, field(provider, "mShareHistoryFileName"));
		final Intent send = (Intent) chooser.getClass().getMethod("getIntent").invoke(chooser);
		assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", RACING), Arrays.asList(send.getAction(), send.getType(),
				send.getStringExtra(Intent.EXTRA_SUBJECT)));
		// Only the end of the shared URL is checked, so the test does not depend on the host name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/expose.htm?advertId=b2000001"));

		// the seller card opens the seller's profile
		page.findViewById(R.id.advertDetails_profile_container).performClick();
		// The profile opens as a started activity; its content is covered in the C5 tests.
		final Activity profile = AppDriver.next(details);
		assertTrue(profile instanceof UserProfileActivity);

		// the seller's other adverts, then all of them
		final String showAll = "Show all " + activeAdvertsOf(2) + " adverts";
		click(page, "More adverts from this seller");
		AppDriver.await("further adverts", () -> find(page, showAll) != null);
		assertTrue(texts(page).containsAll(Arrays.asList("VW Golf 1.4, 2012", "Wanted: children's bike")));
		click(page, showAll);
		final Activity all = AppDriver.next(details);
		AppDriver.await("seller's adverts", () -> find(all, "VW Golf 1.4, 2012") != null);
		assertTrue(AppDriver.texts(all).containsAll(Arrays.asList(RACING, "Wanted: children's bike")));
		// The full list holds the seller's adverts only; the city bike belongs to another owner.
		assertFalse(AppDriver.texts(all).contains(CITY));

		page.findViewById(R.id.advertDetails_button_sendMessage).performClick();
		assertEquals(SendMessageActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		// bookmark, then unbookmark
		menu(details, R.id.advertDetails_menu_markToggle);
		// The bookmark request ends with a toast, so the check waits for that toast before it
		// reads the backend's bookmarks.
		AppDriver.await("bookmark", () -> "Added to favorites".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(bookmarked("b2000001"));
		assertTrue(details.getToolbar().getMenu().findItem(R.id.advertDetails_menu_markToggle).isChecked());
		menu(details, R.id.advertDetails_menu_markToggle);
		// Toggling the same menu item again removes the advert from every user's bookmarks.
		AppDriver.await("unbookmark", () -> !bookmarked("b2000001"));
	}

	@Test
	public void detailsOfAnUnknownAdvertAndDevicesWithoutDialerMapOrMapsApp() {
		// an advert id typed into the results' search field opens that advert; an unknown one is reported
		final Activity start = AppDriver.start();
		click(start, "All adverts");
		final Activity results = AppDriver.next(start);
		final SearchView search = (SearchView) results.findViewById(R.id.customSearchToolbar_searchView);
		// Submitting the query with true behaves like pressing search, which opens the details for
		// that id.
		search.setQuery("deadbeef", true);
		final AdvertDetailsActivity unknown = AppDriver.next(results);
		AppDriver.await("not found", () -> dialogTexts().contains("This advert does not exist or is no longer online."));
		// Dismissing the not-found dialog makes the details screen finish itself, which is checked
		// after settling.
		ShadowDialog.getLatestDialog().dismiss();
		AppDriver.settle(100);
		assertTrue(unknown.isFinishing());

		// without a dialer the number is offered for copying; without a maps app an error shows
		final AdvertDetailsActivity details = openDetails(start, "bike", RACING);
		// With checkActivities on, Robolectric refuses to start activities that no installed app
		// handles, which stands for a device without a dialer or a maps app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		page(details).findViewById(R.id.advertDetails_button_call).performClick();
		AppDriver.settle(100);
		assertTrue(dialogTexts().toString(), dialogTexts().contains("This device cannot make calls. Copy the number 040 7654321?"));
		// This test does not call supportOpenGlEs2, so the map screen shows its OpenGL error
		// instead of a map.
		page(details).findViewById(R.id.advertDetails_text_accurateLocation).performClick();
		final ShowExposeOnMapActivity map = AppDriver.next(details);
		AppDriver.await("map error", () -> find(map, "The map needs OpenGL ES 2.0, which this device does not support.") != null);
		map.findViewById(R.id.googleMapsError_recoverButton).performClick();
		AppDriver.settle(100);
		assertTrue(dialogTexts().toString(), dialogTexts().contains("No maps app is installed."));
	}

	// ---------------------------------------------------------------- C2

	@Test
	public void advertImagesFullScreenAndSave() {
		// Saving writes to the public Downloads folder, which needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AdvertDetailsActivity details = openDetails(RACING);
		final AdapterViewPager gallery = (AdapterViewPager) page(details).findViewById(R.id.advertDetails_images);
		gallery.getCurrentView().performClick();
		final ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
		// The gallery starts the full-screen viewer for a result, so the test launches that intent
		// itself and later passes the result back.
		assertEquals(1002, started.requestCode);
		final AdvertImagesActivity images = AppDriver.launch(started.intent);
		final AdapterViewPager pager = (AdapterViewPager) images.findViewById(R.id.images_content);
		assertEquals(3, pager.getAdapter().getCount());
		// Stepping through item 1 to reach item 2 pages like a user would, with a settle after
		// each step.
		pager.setCurrentItem(1, false);
		AppDriver.settle(100);
		pager.setCurrentItem(2, false);
		AppDriver.settle(100);

		menu(images, R.id.images_activity_menu_save);
		awaitToast("Image saved to Downloads");
		assertTrue(savedImages().length > 0);

		// back hands the shown position to the details' gallery
		images.onBackPressed();
		shadowOf(details).receiveResult(started.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
		AppDriver.settle(100);
		assertEquals(2, gallery.getCurrentItem());
	}

	@Test
	public void messageImageFullScreenAndSave() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Activity start = AppDriver.start();
		// The mailbox needs a logged-in user; this user has a thread about the racing bike.
		logIn("anna@example.com", "secret1");
		start.findViewById(R.id.navigationMenu_itemMailbox).performClick();
		final Activity mailbox = AppDriver.next(start);
		AppDriver.await("threads", () -> find(mailbox, RACING) != null);
		click(mailbox, RACING);
		final Activity thread = AppDriver.next(mailbox);
		// The failure message also shows the thread's texts and the latest toast, so a failed load
		// can be told apart from missing content.
		await("messages", () -> find(thread, "Yes, you can try it out on Saturday.") != null,
				() -> AppDriver.texts(thread) + ", toast: " + ShadowToast.getTextOfLatestToast());
		// The message image is found by its id because it has no text to search for.
		final View image = AppDriver.find(thread.getWindow().getDecorView(), v -> v.getId() == R.id.mailboxThreadDetailsMessage_messageImage);
		assertNotNull(image);
		image.performClick();
		final MailboxMessageImagesActivity images = AppDriver.next(thread);
		menu(images, R.id.images_activity_menu_save);
		awaitToast("Image saved to Downloads");
		assertTrue(savedImages().length > 0);
	}

	// ---------------------------------------------------------------- C3

	@Test
	public void priceOfferAfterLogin() {
		final AdvertDetailsActivity details = openDetails(CITY);
		// The best offer before this test, in whole euros, computed from the backend so that
		// offers from other tests do not break the checks.
		final long best = bestOffer("a1000001");
		AppDriver.await("best offer", () -> texts(page(details)).contains("Make an offer\nBest offer so far: " + best + " €"));
		final SubmitAdvertOfferActivity offer = openOfferForm(details);

		// the form asks for a login first
		final ShadowActivity.IntentForResult loginRequest = shadowOf(offer).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), loginRequest.intent.getComponent().getClassName());
		final Activity login = AppDriver.launch(loginRequest.intent);
		assertTrue(String.join("", AppDriver.texts(login)).contains("Log in to make an offer for \"City bike 28 inch\"."));
		logIn(login, "ben@example.com", "secret2");
		// The login result goes back to the offer form, which then fills in the e-mail of the user
		// who just logged in.
		shadowOf(offer).receiveResult(loginRequest.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		AppDriver.settle(100);

		assertEquals("ben@example.com", text(offer, R.id.submitAdvertOffer_email));
		// the advert's price, or one euro above the best offer
		assertEquals(best == 0 ? "150" : String.valueOf(best + 1), text(offer, R.id.submitAdvertOffer_offer));
		((EditText) offer.findViewById(R.id.submitAdvertOffer_offer)).setText(String.valueOf(best + 140));
		((EditText) offer.findViewById(R.id.submitAdvertOffer_message)).setText("I can pick it up today.");
		tap(offer, R.id.submitAdvertOffer_submit);
		AppDriver.await("offer sent", () -> dialogTexts().contains("Your offer has been sent to the seller."));
		final Backend.Offer sent = AppDriver.backend().offers.get(AppDriver.backend().offers.size() - 1);
		// The offer is sent as typed and in cents: with no earlier offer that is "140" and 14000.
		assertEquals(Arrays.asList("a1000001", String.valueOf(best + 140), (best + 140) * 100, "ben@example.com", "I can pick it up today."),
				Arrays.asList(sent.advertId, sent.offer, sent.cents, sent.email, sent.message));

		positive();
		assertTrue(offer.isFinishing());
		// The offer form's result goes back to details with no data, and the details screen then
		// reloads the best offer.
		shadowOf(details).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), null);
		AppDriver.await("new best offer", () -> texts(page(details)).contains("Make an offer\nBest offer so far: " + (best + 140) + " €"));
	}

	@Test
	public void priceOfferChecksEmailAndOffer() {
		final Activity start = AppDriver.start();
		// Logging in first skips the login request, so the form opens straight away.
		logIn("ben@example.com", "secret2");
		final AdvertDetailsActivity details = openDetails(start, "bike", CITY);
		final SubmitAdvertOfferActivity offer = openOfferForm(details);
		final int before = AppDriver.backend().offers.size();
		final EditText email = (EditText) offer.findViewById(R.id.submitAdvertOffer_email);
		final EditText amount = (EditText) offer.findViewById(R.id.submitAdvertOffer_offer);

		// Each row holds the e-mail text, the offer text, and the message the form must show for
		// that pair. Only one field is wrong in each row.
		final String[][] cases = {
				{ "", "120", "Please enter your e-mail address." },
				{ "ben(at)example", "120", "Please enter a valid e-mail address." },
				{ "ben@example.com", "", "Please enter an offer." },
				{ "ben@example.com", "a lot", "Please enter your offer in euros, e.g. 120 or 120,50." },
		};
		for (final String[] c : cases) {
			email.setText(c[0]);
			amount.setText(c[1]);
			tap(offer, R.id.submitAdvertOffer_submit);
			AppDriver.await(c[2], () -> dialogTexts().toString().contains(c[2]));
			// Each error dialog is dismissed before the next case, because dialogTexts reads only
			// the latest dialog that is still showing.
			ShadowDialog.getLatestDialog().dismiss();
			AppDriver.settle(50);
		}
		// None of the invalid inputs may reach the backend, and the form must stay open.
		assertEquals(before, AppDriver.backend().offers.size());
		assertFalse(offer.isFinishing());
	}

	// ---------------------------------------------------------------- C4

	@Test
	public void reportAdvertWithReasonAndComment() {
		final AdvertDetailsActivity details = openDetails(RACING);
		menu(details, R.id.advertDetails_menu_reportAdvert);
		final ReportAdvertActivity report = AppDriver.next(details);
		final RadioGroup reasons = (RadioGroup) report.findViewById(R.id.reportAdvert_reasons);
		// The reasons are added as radio buttons after they load, five in all, with the first
		// checked by default.
		AppDriver.await("reasons", () -> reasons.getChildCount() == 5);
		assertTrue(AppDriver.texts(report).containsAll(Arrays.asList(RACING, "b2000001", "Spam or advertising", "Fraud")));
		assertTrue(((RadioButton) reasons.getChildAt(0)).isChecked());

		((RadioButton) reasons.getChildAt(1)).performClick();
		((EditText) report.findViewById(R.id.reportAdvert_input_comment)).setText("Asks for payment in advance.");
		tap(report, R.id.reportAdvert_button_send);
		AppDriver.await("thanks", () -> dialogTexts().contains("Thank you. The advert has been reported."));
		final Backend.Report sent = AppDriver.backend().reports.get(AppDriver.backend().reports.size() - 1);
		// The second radio button is sent as the reason FRAUD, together with the comment typed
		// above.
		assertEquals(Arrays.asList("b2000001", "FRAUD", "Asks for payment in advance."), Arrays.asList(sent.advertId, sent.reason, sent.message));
		positive();
		assertTrue(report.isFinishing());

		// "other" needs a description, which the service asks for
		final ReportAdvertActivity again = AppDriver.launch(new Intent(details, ReportAdvertActivity.class)
				.putExtra(ReportAdvertActivity.INTENT_EXTRAS, new ReportAdvertActivity.IntentExtras("b2000001", RACING)));
		final RadioGroup reasons2 = (RadioGroup) again.findViewById(R.id.reportAdvert_reasons);
		AppDriver.await("reasons", () -> reasons2.getChildCount() == 5);
		((RadioButton) reasons2.getChildAt(4)).performClick();
		tap(again, R.id.reportAdvert_button_send);
		AppDriver.await("fault", () -> dialogTexts().toString().contains("Please describe the problem."));
		// The last report is still the one from above, so the refused report was not stored.
		assertEquals(sent, AppDriver.backend().reports.get(AppDriver.backend().reports.size() - 1));
	}

	// ---------------------------------------------------------------- C5

	@Test
	public void sellerProfileWithLatestAndAllAdverts() {
		final String seller = seedSellerWithTandems(6);
		final AdvertDetailsActivity details = openDetails(AppDriver.start(), seller, "Tandem 1");
		page(details).findViewById(R.id.advertDetails_profile_container).performClick();
		final UserProfileActivity profile = AppDriver.next(details);
		awaitText(profile, "Adverts by " + seller);
		assertTrue(AppDriver.texts(profile).containsAll(Arrays.asList("Profile", seller, "Tandem 1", "Tandem 2")));
		assertTrue(String.join("|", AppDriver.texts(profile)).contains("Member since "));
		final android.widget.ListView list = (android.widget.ListView) profile.findViewById(R.id.userProfile_advertsList);
		// The list has one row before and one after the adverts. Only five of the seller's six
		// adverts are listed, and the last row offers all of them.
		assertEquals(1 + 5 + 1, list.getCount());
		// A ListView only creates views for rows on screen, so the list is scrolled to its last
		// row before its text is clicked.
		list.setSelection(list.getCount() - 1);
		AppDriver.settle(100);
		click(list, "Show all 6 adverts by " + seller);
		final Activity all = AppDriver.next(profile);
		assertTrue(all instanceof AdvertSearchResultsActivity);
		awaitText(all, "Tandem 1");
		assertTrue(AppDriver.texts(all).containsAll(Arrays.asList("Tandem 1", "Tandem 2", "Tandem 3")));
		// Only the seller's adverts appear, so the racing bike must not.
		assertFalse(AppDriver.texts(all).contains(RACING));
	}

	@Test
	public void unknownUserAndOwnProfile() {
		final Activity start = AppDriver.start();
		final UserProfileActivity unknown = AppDriver.launch(new Intent(start, UserProfileActivity.class)
				.putExtra(UserProfileActivity.INTENT_EXTRAS, new UserProfileActivity.IntentExtras(999999L)));
		AppDriver.await("not found", () -> dialogTexts().contains("This user was not found."));
		positive();
		assertTrue(unknown.isFinishing());

		// the own profile offers editing and logout instead of contacting
		logIn("anna@example.com", "secret1");
		final UserProfileActivity own = AppDriver.launch(new Intent(start, UserProfileActivity.class)
				.putExtra(UserProfileActivity.INTENT_EXTRAS, new UserProfileActivity.IntentExtras(1L)));
		awaitText(own, "Adverts by Anna");
		assertEquals("My profile", own.getToolbar().getTitle().toString());
		assertTrue(own.getToolbar().getMenu().findItem(R.id.userProfile_menu_logout).isVisible());
		assertFalse(own.getToolbar().getMenu().findItem(R.id.userProfile_menu_contactUser).isVisible());
	}

	// ---------------------------------------------------------------- helpers

	/** From the start page: a keyword search (bikes by default), then a tap on the result with the subject. */
	private static AdvertDetailsActivity openDetails(final String subject) {
		// A keyword search for "bike" finds both fixed adverts.
		return openDetails(AppDriver.start(), "bike", subject);
	}

	private static AdvertDetailsActivity openDetails(final Activity start, final String keyword, final String subject) {
		final MenuItem item = ((ToolbarActivity) start).getToolbar().getMenu().findItem(R.id.startPage_menuItem_search);
		// The search view is only reachable once its menu item is expanded; submitting the query
		// opens the results screen.
		MenuItemCompat.expandActionView(item);
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(keyword, true);
		final Activity results = AppDriver.next(start);
		AppDriver.await("results", () -> find(results, subject) != null);
		// the phone knows where it is (Berlin), for the distance
		final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.40);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		click(results, subject);
		final AdvertDetailsActivity details = AppDriver.next(results);
		AppDriver.await("details of " + subject,
				() -> page(details) != null && String.join("|", texts(page(details))).contains("Views: "));
		return details;
	}

	/** Logs in through the login screen's password form. */
	private static void logIn(final String email, final String password) {
		// Launching LoginActivity directly needs no caller; the login is stored in the user
		// manager that later screens read.
		logIn(AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), email, password);
	}

	private static void logIn(final Activity login, final String email, final String password) {
		login.findViewById(R.id.login_switchToPasswordLoginButton).performClick();
		AppDriver.settle(100);
		((EditText) login.findViewById(R.id.login_emailAddress)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		tap(login, R.id.login_buttonLogin);
		// The login only counts as finished when the user is logged in and the confirmation alert
		// is showing, since positive() then taps that dialog's button.
		AppDriver.await("login of " + email, () -> PulseFactory.getUserManager().getUser().isLoggedIn()
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		positive();
	}

	private static SubmitAdvertOfferActivity openOfferForm(final AdvertDetailsActivity details) {
		page(details).findViewById(R.id.advertDetails_button_bestOffer).performClick();
		final ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
		// Opening the offer form uses request code 1004; a different code would no longer match
		// the result that details receives.
		assertEquals(1004, started.requestCode);
		return AppDriver.launch(started.intent);
	}

	private static AdapterViewPager pager(final AdvertDetailsActivity details) {
		return (AdapterViewPager) details.findViewById(R.id.advertDetails_content);
	}

	private static View page(final AdvertDetailsActivity details) {
		// The page currently shown in the details pager; its views hold the advert texts and
		// buttons.
		return pager(details).getCurrentView();
	}

	/** A finished swipe to the given page. */
	private static void swipeTo(final AdvertDetailsActivity details, final int position) {
		// Setting the item without smooth scrolling makes the page change at once; the settle lets
		// the new page fill in.
		pager(details).setCurrentItem(position, false);
		AppDriver.settle(200);
	}

	/** A tap on a loading button. */
	private static void tap(final Activity activity, final int id) {
		((LoadingButton) activity.findViewById(id)).getButton().performClick();
		AppDriver.settle(100);
	}

	private static void menu(final ToolbarActivity activity, final int id) {
		// performIdentifierAction returns false when no item has that id, so a menu item that is
		// missing fails here.
		assertTrue(activity.getToolbar().getMenu().performIdentifierAction(id, 0));
		AppDriver.settle(100);
	}

	/** The device has OpenGL ES 2, which the map asks for. */
	private static void supportOpenGlEs2(final Activity activity) {
		final ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means version
		// 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
	}

	/** An app that shows geo: places. */
	private static void installMapsApp() throws Exception {
		final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		final ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
		// The fake activity only handles geo: intents after the filter below is added; without it,
		// the map's info window would find no maps app.
		shadowOf(packages).addActivityIfNotPresent(maps);
		final IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(packages).addIntentFilterForActivity(maps, geo);
	}

	/** The stand-in map's markers. */
	@SuppressWarnings("unchecked")
	private static List<Marker> markers(final ShowExposeOnMapActivity map) {
		// The map object stays null until the map is ready, and an empty list then lets waiting
		// callers keep polling.
		final Object googleMap = field(map, "googleMap");
		return googleMap == null ? new ArrayList<Marker>() : (List<Marker>) field(googleMap, "markers");
	}

	/** A tap on the marker's info window, as the map reports it. */
	private static void clickInfoWindow(final ShowExposeOnMapActivity map, final Marker marker) {
		((GoogleMap.OnInfoWindowClickListener) field(field(map, "googleMap"), "onInfoWindowClickListener")).onInfoWindowClick(marker);
	}

	private static Object field(final Object object, final String name) {
		// getDeclaredField only sees a class's own fields, so the search climbs the superclasses
		// until one declares the name.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (final NoSuchFieldException e) {
				// look in the superclass
			} catch (final IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new AssertionError("no field " + name);
	}

	/** The advert's best offer in whole euros (0: none yet). */
	private static long bestOffer(final String advertId) {
		// Offers are stored in cents; each is cut to whole euros before taking the largest, and 0
		// stands for no offers.
		return AppDriver.backend().offers.stream().filter(o -> o.advertId.equals(advertId)).mapToLong(o -> o.cents / 100).max().orElse(0);
	}

	private static long activeAdvertsOf(final long userId) {
		// An advert counts when it belongs to the user, has status ACTIVE and has not yet expired.
		return AppDriver.backend().adverts.values().stream().filter(a -> a.ownerId != null && a.ownerId == userId
				&& "ACTIVE".equals(a.status) && a.expiresOn > System.currentTimeMillis()).count();
	}

	/**
	 * Counts the sellers created in this JVM, so each call gets a new id (9001, 9002, …) and a new
	 * name, even across tests that share the backend.
	 */
	private static int sellers;

	/** A new seller in the stand-in backend with tandem adverts (newest first; 3, 2, 0, then 1 image); returns the name. */
	private static String seedSellerWithTandems(final int count) {
		final Backend backend = AppDriver.backend();
		final long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
		// The seller and its adverts are added while holding the backend's lock, so code that
		// locks the same backend sees them together.
		synchronized (backend) {
			final Backend.User seller = new Backend.User();
			seller.id = 9000 + (++sellers);
			seller.email = "seller" + seller.id + "@example.com";
			seller.profileName = "Tina" + seller.id;
			seller.memberSince = now - 100 * day;
			backend.usersById.put(seller.id, seller);
			for (int i = 1; i <= count; i++) {
				final Backend.Advert a = new Backend.Advert();
				// Ids are derived from seller and index as 8 hex digits. For seller 9001 and
				// tandem 1, 0x7e000000 + 900101 gives "7e0dbc05".
				a.id = String.format("%08x", 0x7e000000 + seller.id * 100 + i);
				a.ownerId = seller.id;
				a.email = seller.email;
				a.categoryId = 1020000000L;
				a.advertType = "po";
				a.region = backend.regions.get(0);
				a.price = 30000 + i * 100;
				a.priceType = "n";
				a.subject = "Tandem " + i;
				a.body = "Tandem for two riders, sold by " + seller.profileName + ".";
				// The images are borrowed from the racing advert, which needs at least three. The
				// tandems get 3, 2, 0 and then 1 image each, so reused pages must switch between
				// indicator states.
				a.images.addAll(backend.adverts.get("b2000001").images.subList(0, i == 1 ? 3 : i == 2 ? 2 : i == 3 ? 0 : 1));
				a.status = "ACTIVE";
				// Tandem i is i minutes old, so Tandem 1 is the newest and comes first.
				a.createdOn = a.activatedOn = now - i * 60000L;
				a.expiresOn = now + 30 * day;
				backend.adverts.put(a.id, a);
			}
			return seller.profileName;
		}
	}

	private static boolean bookmarked(final String advertId) {
		// True if any user's bookmark set holds the advert.
		return AppDriver.backend().bookmarks.values().stream().anyMatch(ids -> ids.contains(advertId));
	}

	private static File[] savedImages() {
		final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		final File[] files = downloads.listFiles();
		// listFiles returns null when the folder does not exist, which counts here as no saved
		// files.
		return files == null ? new File[0] : files;
	}

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A tap on the latest dialog's positive button. */
	private static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
	}

	private static List<String> dialogTexts() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty list when no dialog is showing, so callers that wait on a dialog text
		// keep polling until it appears.
		return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
	}

	private static List<String> texts(final View view) {
		final List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(final View view, final List<String> texts) {
		// Hidden views are skipped together with their children, so only texts a user could see
		// are collected.
		if (view == null || !view.isShown()) {
			return;
		}
		final String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\u00A0', ' ').trim() : "";
		if (text.length() > 0) {
			texts.add(text);
		}
		if (view instanceof ViewGroup) {
			// Children are visited in order, so texts come out in view-tree order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void awaitToast(final String text) {
		// On timeout the message names the toast that was shown instead.
		await(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), ShadowToast::getTextOfLatestToast);
	}

	private static void awaitText(final Activity activity, final String text) {
		await(text, () -> find(activity, text) != null, () -> AppDriver.texts(activity));
	}

	/** Waits, and on timeout tells what showed instead. */
	private static void await(final String what, final Callable<Boolean> condition, final Supplier<Object> shown) {
		try {
			AppDriver.await(what, condition);
		} catch (final AssertionError e) {
			// The original timeout message is kept, followed by what was shown and the texts of
			// any open dialog.
			throw new AssertionError(e.getMessage() + "; shown: " + shown.get() + dialogTexts());
		}
	}

	private static TextView find(final Activity activity, final String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static TextView find(final View root, final String text) {
		// Matches the whole trimmed text exactly, not a part of it, and returns the first match
		// that AppDriver.find reports.
		return (TextView) AppDriver.find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
	}


	/** A tap on the text: its nearest clickable view gets the click. */
	private static void click(final Activity activity, final String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	private static void click(final View root, final String text) {
		// A click needs the text to exist; the error lists the shown texts to help find what
		// differs.
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("No text '" + text + "' in " + texts(root));
		}
		// The text view itself is often not clickable, so the click goes to its nearest clickable
		// ancestor, such as a list row or a card.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Settling after the click lets the activity that the click starts be created before the
		// caller picks it up with AppDriver.next.
		AppDriver.settle(100);
	}
}
