/*
 * Robolectric tests that drive the app's launch and start page through AppDriver, then check what
 * the code exposes: started activities, dialogs, rendered texts, and the state in PulseFactory's
 * configuration manager and persistent search params. Most tests call AppDriver.start for a full
 * launch. The failure test instead launches each activity itself and passes results back by hand.
 * Device location is fed through the shadowed LocationManager before starting. The local Backend
 * is stopped for the failure case and restarted in a finally block, so later tests find it
 * running.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.InitializingActivity;
import de.calrovan.android.classifieds.ui.StartPageActivity;
import standin.Backend;

/** Jobs A1 (start and initialize) and B1 (start page). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void a1_launcherInitializesAndOpensTheStartPage() {
		final Activity shown = AppDriver.start();
		assertTrue(shown instanceof StartPageActivity);
		assertTrue(PulseFactory.getConfigurationManager().isConfigurationAvailable());
		// Without a device location no region is stored, and the start page searches everywhere.
		assertNull(PulseFactory.getPersistentSearchParams().getLastSearchedRegion());
		assertTrue(AppDriver.texts(shown).contains("everywhere in Germany"));
	}

	@Test
	public void a1_deviceLocationBecomesTheSearchRegion() {
		final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// A fresh GPS fix with 20 m accuracy and the current time, so the position is recent and
		// precise when the app reads it at start.
		final Location potsdam = new Location(LocationManager.GPS_PROVIDER);
		potsdam.setLatitude(52.401);
		potsdam.setLongitude(13.059);
		potsdam.setAccuracy(20);
		potsdam.setTime(System.currentTimeMillis());
		// The provider is enabled before the location is simulated, so the fix comes from an
		// active provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(potsdam);

		final Activity shown = AppDriver.start();
		final String region = PulseFactory.getPersistentSearchParams().getLastSearchedRegion();
		// The stored region must contain postal code 14467 for these coordinates; the region
		// string also serves as the failure message.
		assertTrue(region, region.contains("14467"));
		assertEquals(Integer.valueOf(100), PulseFactory.getPersistentSearchParams().getLastSearchedRadius());
		// The start page joins region and radius, for example "in <region> + 100 km" for the 100
		// asserted above.
		assertTrue(AppDriver.texts(shown).toString(), AppDriver.texts(shown).contains("in " + region + " + 100 km"));
	}

	@Test
	public void a1_storedConfigurationGoesStraightToTheStartPage() {
		AppDriver.start();
		// Drains every activity the first start queued, so the checks below see only what the
		// second launch starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget the first start's activities
		}
		final Activity start = AppDriver.launch(AppDriver.launcherIntent());
		// With configuration already stored, the launcher finishes at once, hands over to the
		// start page and starts nothing else.
		assertTrue(start.isFinishing());
		assertTrue(AppDriver.next(start) instanceof StartPageActivity);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void a1_backendDownShowsRetryAndCancelClosesTheApp() {
		// Stopping the backend makes fetching the configuration fail.
		Backend.stop();
		try {
			final Activity start = AppDriver.launch(AppDriver.launcherIntent());
			// The launcher asks InitializingActivity for a result, and the test launches that
			// intent itself.
			final ShadowActivity.IntentForResult init = shadowOf(start).getNextStartedActivityForResult();
			assertEquals(InitializingActivity.class.getName(), init.intent.getComponent().getClassName());
			final Activity initializing = AppDriver.launch(init.intent);
			// Polls until the retry dialog is showing; the negative button then cancels the retry.
			AppDriver.await("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppDriver.await("initialization to give up", initializing::isFinishing);
			assertEquals(InitializingActivity.RESULT_CODE_CONFIGURATION_FAILED, shadowOf(initializing).getResultCode());

			// Robolectric does not route results between these activities, so the initializer's
			// result code is delivered to the launcher by hand.
			shadowOf(start).receiveResult(init.intent, shadowOf(initializing).getResultCode(), null);
			assertTrue(start.isFinishing());
			assertEquals(43, shadowOf(start).getResultCode());
			Intent started;
			// Any activity the launcher started must be InitializingActivity, never the start
			// page.
			while ((started = shadowOf(start).getNextStartedActivity()) != null) {
				assertEquals(InitializingActivity.class.getName(), started.getComponent().getClassName());
			}
			assertFalse(PulseFactory.getConfigurationManager().isConfigurationAvailable());
		} finally {
			Backend.start();
		}
	}

	@Test
	public void b1_startPageShowsTheServerButtonsSearchAndDrawer() {
		final StartPageActivity page = (StartPageActivity) AppDriver.start();
		final List<String> texts = AppDriver.texts(page);
		for (final String label : Arrays.asList("All adverts", "Categories", "Bicycles", "New near me",
				"Sell something", "About")) {
			assertTrue(label + " in " + texts, texts.contains(label));
		}

		// Submitting the query through the menu's SearchView should start the search results
		// activity with the keywords in its serialized extras.
		final SearchView search = (SearchView) MenuItemCompat.getActionView(
				shadowOf(page).getOptionsMenu().findItem(R.id.startPage_menuItem_search));
		search.setQuery("bike", true);
		final Intent results = shadowOf(page).getNextStartedActivity();
		assertEquals(AdvertSearchResultsActivity.class.getName(), results.getComponent().getClassName());
		final AdvertSearchResultsActivity.IntentExtrasSearch extras = (AdvertSearchResultsActivity.IntentExtrasSearch)
				results.getSerializableExtra("AdvertSearchResultsActivity_IntentExtras");
		assertEquals("bike", extras.getKeywords());

		final View drawer = page.findViewById(R.id.markt_navigationMenu);
		// The navigation drawer starts closed.
		assertFalse(drawer.isShown());
		final ViewGroup toolbar = (ViewGroup) page.findViewById(R.id.markt_toolbar);
		// Clicks every ImageButton in the toolbar, which includes the navigation toggle that opens
		// the drawer.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		final DrawerLayout drawerLayout = (DrawerLayout) page.findViewById(R.id.markt_drawerLayout);
		// Waits, drawing the page on each check, until the drawer reports open, before reading its
		// menu texts.
		AppDriver.await("the drawer", () -> AppDriver.draw(page) != null && drawerLayout.isDrawerOpen(drawer));
		assertTrue(AppDriver.texts(page).toString(), AppDriver.texts(page).containsAll(Arrays.asList("Log in", "My favorites", "Messages")));
	}
}
