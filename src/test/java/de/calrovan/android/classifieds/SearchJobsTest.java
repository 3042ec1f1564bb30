/*
 * Drives the app's search screens under Robolectric: keyword search and its side menu, category
 * browsing, the extended and refine search forms, the region and radius map screen, and the "new
 * near me" search. Each test adds adverts of owner 3 through addAdvert, which records their ids in
 * ADDED. restoreSearchState runs before and after every test. It removes those adverts and resets
 * the stored region, sorting, detail level, column and image preferences, as well as two
 * PulseFactory location fields. Screens are worked through clicks, menu items and reflective calls
 * on private listeners. Results are read back from the result list's adapter and from the visible
 * texts.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.persistence.SearchResultDetailLevel;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.MapSupportingActivity;
import de.calrovan.android.classifieds.ui.RefineSearchActivity;
import de.calrovan.android.classifieds.ui.SearchNearActivity;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.recyclerview.AdvertRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.widget.LoadingButton;
import standin.Backend;

/** Jobs B2-B6: keyword search and results, categories, extended and refine search, region and radius, new near me. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest {

	/**
	 * Category ids stored on added adverts. The category tests expect BICYCLES and CARS under
	 * "Vehicles", and the GARDEN adverts show "Home & Garden » Garden" at high detail.
	 */
	private static final long CARS = 1010000000L, BICYCLES = 1020000000L, GARDEN = 1120000000L;

	/**
	 * The one-column preference as found before each test. restoreSearchState writes it back
	 * instead of forcing a fixed value.
	 */
	private boolean oneColumn;

	/** The adverts a test put into the backend; they go again after it. */
	private static final List<String> ADDED = new ArrayList<String>();

	/**
	 * Clears what these jobs keep beyond a test (PulseFactory's objects and the backend live as long as the JVM):
	 * the adverts put in, the stored region, radius, sorting and result display, and the location source, which
	 * binds to the application's LocationManager when it is first made.
	 */
	@Before
	public void clearSearchState() {
		// Read before restoreSearchState runs, because that method writes oneColumn back into the
		// preferences.
		oneColumn = PulseFactory.getPersistentSearchParams().isOneColumnPreferred();
		restoreSearchState();
	}

	@After
	public void restoreSearchState() {
		final Backend backend = AppDriver.backend();
		// Removal happens under the backend's lock, the same lock addAdvert holds while it puts
		// adverts in and records their ids.
		synchronized (backend) {
			backend.adverts.keySet().removeAll(ADDED);
			ADDED.clear();
		}
		final PersistentSearchParams params = PulseFactory.getPersistentSearchParams();
		params.setLastSearchedRegionAndRadius(null, null);
		params.setPreferredSorting(RuntimeEnvironment.getApplication().getString(R.string.REST_SEARCH_PARAMVALUE_SORTING_BY_DATE));
		params.setResultDetailLevel(SearchResultDetailLevel.DEFAULT);
		params.setOneColumnPreferred(oneColumn);
		params.setLoadResultImages(true);
		try {
			// Both static fields are set to null, so PulseFactory makes them again and the
			// location source binds to the current LocationManager. A renamed field makes every
			// test fail through the AssertionError.
			for (final String name : new String[] {"locationSource", "lastLocationStore"}) {
				final Field field = PulseFactory.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void b2_keywordSearchListsTheMatchingAdvertsWithTheirCount() {
		// Prices are in cents, so 4500 shows as "45 €". The airship poster shares zipcode and
		// price with the first advert but lacks "zeppelin", so only three adverts are expected.
		// They come from two categories, and the word appears in upper and lower case and at
		// different positions.
		addAdvert("Zeppelin poster", BICYCLES, "10115", "po", 2000, 1, null);
		addAdvert("Zeppelin model kit", GARDEN, "20095", "co", 4500, 2, null);
		addAdvert("Book about a zeppelin", GARDEN, "80331", "po", 900, 3, null);
		addAdvert("Airship poster", GARDEN, "10115", "po", 2000, 1, null);
		final Activity start = AppDriver.start();
		submitSearch(start, "zeppelin");
		final Activity results = AppDriver.next(start);
		awaitText(results, "Book about a zeppelin");
		final List<String> texts = AppDriver.texts(results);
		assertTrue(texts.containsAll(Arrays.asList("Zeppelin poster", "Zeppelin model kit", "20095 Hamburg", "45 €")));
		assertFalse(texts.contains("Airship poster"));
		// the side menu tells the count and the criteria
		menu(results, R.id.advertSearch_menu_toggleSearchMenu);
		awaitText(results, "3 results for:");
		assertTrue(AppDriver.texts(results).contains("zeppelin"));
	}

	@Test
	public void b2_anAdvertIdQueryOpensThatAdvertAndOtherTextIsSearched() {
		final String id = addAdvert("Brass telescope", GARDEN, "10115", "po", 12000, 1, null).id;
		final Activity start = AppDriver.start();
		submitSearch(start, "telescope");
		final Activity results = AppDriver.next(start);
		awaitText(results, "Brass telescope");
		// The spaces around the id are expected to be ignored. An exact advert id opens that
		// advert's details directly instead of a result list.
		submitSearch(results, " " + id + " ");
		final Activity details = AppDriver.next(results);
		assertTrue(details instanceof AdvertDetailsActivity);
		awaitText(details, "Brass telescope, see for yourself.");
		// upper case is no advert id: it is searched for as text
		submitSearch(results, id.toUpperCase(Locale.ROOT) + "X");
		final Activity search = AppDriver.next(results);
		assertTrue(search instanceof AdvertSearchResultsActivity);
		awaitText(search, "No adverts found.");
	}

	@Test
	public void b2_sideMenuRemovesACriterionChangesTheSortingAndResets() {
		addAdvert("Canoe in Berlin centre", GARDEN, "10178", "po", 30000, 3, null);
		addAdvert("Canoe near Potsdam", GARDEN, "14467", "po", 25000, 1, null);
		addAdvert("Canoe at the harbour", GARDEN, "20095", "po", 28000, 2, null);
		// A stored region 10115 with a 50 km radius applies to the keyword search. The harbour
		// canoe in 20095 is expected to fall outside it.
		PulseFactory.getPersistentSearchParams().setLastSearchedRegionAndRadius("10115", 50);
		final Activity start = AppDriver.start();
		submitSearch(start, "canoe");
		final Activity results = AppDriver.next(start);
		awaitText(results, "Canoe in Berlin centre");
		assertFalse(AppDriver.texts(results).contains("Canoe at the harbour"));
		menu(results, R.id.advertSearch_menu_toggleSearchMenu);
		awaitText(results, "2 results for:");
		// The default sorting is by date, newest first. The Potsdam canoe (1 day old) therefore
		// comes before the Berlin centre canoe (3 days old).
		assertEquals(Arrays.asList("Canoe near Potsdam", "Canoe in Berlin centre"), subjects(results));

		// nearest first
		final Spinner sorting = (Spinner) ((ViewGroup) results.findViewById(R.id.searchResultsSideMenu_currentSortingBox))
				.getChildAt(((ViewGroup) results.findViewById(R.id.searchResultsSideMenu_currentSortingBox)).getChildCount() - 1);
		sorting.setSelection(1);
		AppDriver.settle(200);
		// Changing the sorting opens a new results screen rather than reordering the current one.
		final Activity nearest = AppDriver.next(results);
		awaitText(nearest, "Canoe near Potsdam");
		assertEquals(Arrays.asList("Canoe in Berlin centre", "Canoe near Potsdam"), subjects(nearest));
		assertEquals("distance", PulseFactory.getPersistentSearchParams().getPreferredSorting());

		// remove the radius: only the town itself
		menu(nearest, R.id.advertSearch_menu_toggleSearchMenu);
		awaitText(nearest, "50 km");
		((View) find(nearest.getWindow().getDecorView(), "50 km").getParent().getParent()).findViewById(R.id.resetButton).performClick();
		final Activity inTown = AppDriver.next(nearest);
		awaitText(inTown, "Canoe in Berlin centre");
		assertEquals(Arrays.asList("Canoe in Berlin centre"), subjects(inTown));

		// reset: every criterion goes
		menu(inTown, R.id.advertSearch_menu_toggleSearchMenu);
		// "1 results for:" is the screen's own wording and does not switch to the singular.
		awaitText(inTown, "1 results for:");
		inTown.findViewById(R.id.searchResultsSideMenu_currentCriteriaReset).performClick();
		final AdvertSearchResultsActivity all = AppDriver.next(inTown);
		// More than two adverts shows that both the keyword and the region are gone, because the
		// canoes alone would never exceed that.
		AppDriver.await("all adverts", () -> adverts(all).size() > 2);
		final AdvertSearchResultsActivity.IntentExtrasSearch reset = (AdvertSearchResultsActivity.IntentExtrasSearch) all.getIntent()
				.getSerializableExtra(AdvertSearchResultsActivity.INTENT_EXTRAS);
		assertNull(reset.getKeywords());
		assertNull(reset.getGeoName());
		assertNull(PulseFactory.getPersistentSearchParams().getLastSearchedRegion());
		// Masking with FLAG_ACTIVITY_CLEAR_TOP isolates that bit, so the check holds whatever
		// other flags the reset intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, all.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void b2_resultsPageOnScrollRefreshOnPullAndFollowTheDisplayOptions() {
		// Twenty adverts priced from 100 to 2000 cents. Each reuses the first image of the backend
		// advert "a1000001", which must exist and have at least one image.
		for (int i = 1; i <= 20; i++) {
			addAdvert("Lantern no. " + i, GARDEN, "10115", "po", 100 * i, 1, "a1000001");
		}
		final Activity start = AppDriver.start();
		submitSearch(start, "lantern");
		final AdvertSearchResultsActivity results = AppDriver.next(start);
		// The first page holds 15 adverts. Scrolling to the last item loads the remaining 5, and a
		// further scroll shows the end marker.
		AppDriver.await("the first page", () -> adverts(results).size() == 15);
		final RecyclerView list = (RecyclerView) results.findViewById(R.id.advertSearchResult_recyclerView);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		AppDriver.await("the second page", () -> adverts(results).size() == 20);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		awaitText(results, "No more adverts.");

		// display options of the side menu
		menu(results, R.id.advertSearch_menu_toggleSearchMenu);
		awaitText(results, "20 results for:");
		list.scrollToPosition(0);
		AppDriver.settle(200);
		// Scrolls back to the top and settles before checking, because imageShown only looks at
		// rows that are currently attached to the list.
		assertTrue(imageShown(list));
		((CheckBox) results.findViewById(R.id.searchResultsSideMenu_loadImagesCheckbox)).setChecked(false);
		AppDriver.settle(200);
		assertFalse(imageShown(list));
		assertFalse(PulseFactory.getPersistentSearchParams().isLoadResultImages());
		final CheckBox oneColumnBox = (CheckBox) results.findViewById(R.id.searchResultsSideMenu_oneColumnCheckbox);
		// Flips whichever state the checkbox has. One span is then expected when it is checked and
		// two when it is not.
		oneColumnBox.setChecked(!oneColumnBox.isChecked());
		AppDriver.settle(200);
		assertEquals(oneColumnBox.isChecked() ? 1 : 2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
		results.findViewById(R.id.detailLevelSelector_iconLarge).performClick();
		AppDriver.settle(500);
		assertEquals(SearchResultDetailLevel.HIGH, PulseFactory.getPersistentSearchParams().getResultDetailLevel());
		// With the HIGH detail level, each result card is expected to show its category path.
		awaitText(results, "Home & Garden » Garden");

		// pull to refresh searches again with the same criteria
		try {
			final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(results.findViewById(R.id.advertSearchResults_results))).onRefresh();
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		final Activity refreshed = AppDriver.next(results);
		AppDriver.await("the refreshed results", () -> adverts(refreshed).size() == 15);
		// Only the first refreshed subject's prefix is checked, so the order within the page does
		// not matter. The query field must still hold "lantern".
		assertTrue(subjects(refreshed).get(0).startsWith("Lantern no. "));
		assertEquals("lantern", ((SearchView) refreshed.findViewById(R.id.customSearchToolbar_searchView)).getQuery().toString());
	}

	@Test
	public void b3_browseCategoriesDownToALeafOpensItsResults() {
		// Activated 0 days ago, so both adverts are among the newest.
		addAdvert("Folding bike, just in", BICYCLES, "10115", "po", 9000, 0, null);
		addAdvert("Camper van, just in", CARS, "20095", "co", 1900000, 0, null);
		final Activity start = AppDriver.start();
		tap(start, "Categories");
		final Activity roots = AppDriver.next(start);
		awaitText(roots, "Electronics");
		assertTrue(AppDriver.texts(roots).containsAll(Arrays.asList("Search all categories", "Vehicles", "Home & Garden")));
		// The arrow opens the sub categories, whereas tapping a category name opens its results,
		// as tap(vehicles, "Bicycles") does next.
		openSubCategories(roots, "Vehicles");
		final Activity vehicles = AppDriver.next(roots);
		awaitText(vehicles, "Bicycles");
		assertTrue(AppDriver.texts(vehicles).containsAll(Arrays.asList("Vehicles »", "Search all of Vehicles", "Cars")));
		tap(vehicles, "Bicycles");
		final Activity results = AppDriver.next(vehicles);
		awaitText(results, "Folding bike, just in");
		assertFalse(subjects(results).contains("Camper van, just in"));
		// "search all of Vehicles" takes the whole category with its sub categories
		tap(vehicles, "Search all of Vehicles");
		final Activity allVehicles = AppDriver.next(vehicles);
		awaitText(allVehicles, "Camper van, just in");
		assertTrue(subjects(allVehicles).contains("Folding bike, just in"));
	}

	@Test
	public void b4_extendedSearchCountsLiveAndShowsItsResults() {
		// Must come before the map screen opens, because the map screens check the OpenGL ES
		// version.
		withOpenGl();
		// Six tandem adverts whose count narrows step by step. The keyword matches 6. Bicycles
		// drops the garden bench, leaving 5. Berlin + 50 km drops the shop in 20095, leaving 4.
		// "All offers" drops the wanted one, leaving 3. 100–200 € drops the 50 € bargain, leaving
		// 2. Frame size 50–60 drops the 40 cm family tandem, leaving 1.
		addAdvert("Tandem for two", BICYCLES, "10115", "po", 15000, 1, null).attributes.put("frameSize", "55");
		addAdvert("Tandem for a family", BICYCLES, "10178", "po", 17000, 1, null).attributes.put("frameSize", "40");
		addAdvert("Tandem from the shop", BICYCLES, "20095", "co", 12000, 1, null).attributes.put("frameSize", "55");
		addAdvert("Tandem wanted", BICYCLES, "10115", "w", null, 1, null);
		addAdvert("Tandem bargain", BICYCLES, "10115", "po", 5000, 1, null).attributes.put("frameSize", "55");
		addAdvert("Tandem garden bench", GARDEN, "10115", "po", 15000, 1, null);
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemExtendedSearch).performClick();
		final Activity form = AppDriver.next(start);
		awaitText(form, "Extended search");
		((TextView) form.findViewById(R.id.extendedSearch_input_keywords)).setText("tandem");
		awaitText(form, "Show 6 results");

		// category: Vehicles » Bicycles, picked in the category browser
		form.findViewById(R.id.extendedSearch_input_category).performClick();
		// Each nested screen is launched from its intent-for-result. returnResult then hands the
		// results back innermost first: Bicycles to the root list, then the root list to the form.
		final IntentForResult browse = shadowOf(form).getNextStartedActivityForResult();
		final Activity roots = AppDriver.launch(browse.intent);
		openSubCategories(roots, "Vehicles");
		final IntentForResult sub = shadowOf(roots).getNextStartedActivityForResult();
		final Activity vehicles = AppDriver.launch(sub.intent);
		tap(vehicles, "Bicycles");
		returnResult(roots, sub, vehicles);
		returnResult(form, browse, roots);
		awaitText(form, "Show 5 results");

		// region and radius: Berlin + 50 km
		form.findViewById(R.id.extendedSearch_input_geoAndRadius).performClick();
		final IntentForResult geo = shadowOf(form).getNextStartedActivityForResult();
		final Activity map = AppDriver.launch(geo.intent);
		chooseRegion(map, "Berl", "Berlin");
		((TextView) map.findViewById(R.id.numberSlider_editText)).setText("50");
		// Pressing back on the map screen finishes it with the chosen region and radius as its
		// result.
		map.onBackPressed();
		returnResult(form, geo, map);
		awaitText(form, "Berlin + 50 km");
		awaitText(form, "Show 4 results");

		chooseFromDropdown(form.findViewById(R.id.extendedSearch_input_advertType), "All offers");
		awaitText(form, "Show 3 results");
		form.findViewById(R.id.priceRangeInfo_priceRange).performClick();
		final Dialog range = ShadowDialog.getLatestDialog();
		((TextView) range.findViewById(R.id.numberPickerDialog_minNumberInput)).setText("100");
		((TextView) range.findViewById(R.id.numberPickerDialog_maxNumberInput)).setText("200");
		((AlertDialog) range).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitText(form, "100 € – 200 €");
		awaitText(form, "Show 2 results");

		// a generic attribute of bicycles: the frame size
		awaitText(form, "FRAME SIZE (CM)");
		final ViewGroup attributes = (ViewGroup) form.findViewById(R.id.genericAttributesInput_list);
		// The value control follows its label in the attributes list, and its first child opens
		// the range picker dialog.
		final View frameSize = attributes.getChildAt(attributes.indexOfChild(find(attributes, "FRAME SIZE (CM)")) + 1);
		((ViewGroup) frameSize).getChildAt(0).performClick();
		final Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPickerDialog_minNumberPicker)).setValue(50);
		((NumberPicker) picker.findViewById(R.id.numberPickerDialog_maxNumberPicker)).setValue(60);
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitText(form, "Show 1 results");

		((LoadingButton) form.findViewById(R.id.extendedSearch_button_search)).getButton().performClick();
		final Activity results = AppDriver.next(form);
		awaitText(results, "Tandem for two");
		assertEquals(Arrays.asList("Tandem for two"), subjects(results));
	}

	@Test
	public void b4_refineSearchIsPrefilledAndUpAppliesIt() {
		addAdvert("Hammock for one", GARDEN, "10115", "po", 3000, 1, null);
		addAdvert("Hammock wanted", GARDEN, "20095", "w", null, 2, null);
		final Activity start = AppDriver.start();
		submitSearch(start, "hammock");
		final Activity results = AppDriver.next(start);
		awaitText(results, "Hammock wanted");
		menu(results, R.id.advertSearch_menu_filterSearch);
		final Activity refine = AppDriver.next(results);
		assertTrue(refine instanceof RefineSearchActivity);
		awaitText(refine, "Refine search");
		// The refine screen is expected to start with the current query's keyword already filled
		// in.
		assertEquals("hammock", ((TextView) refine.findViewById(R.id.extendedSearch_input_keywords)).getText().toString());
		chooseFromDropdown(refine.findViewById(R.id.extendedSearch_input_advertType), "Wanted");
		awaitText(refine, "Show 1 results");
		// Up is expected to apply the refined criteria, finish the form and open new results.
		up(refine);
		assertTrue(refine.isFinishing());
		final Activity refined = AppDriver.next(refine);
		awaitText(refined, "Hammock wanted");
		assertEquals(Arrays.asList("Hammock wanted"), subjects(refined));
	}

	@Test
	public void b5_theRadiusNeedsAConfirmedRegionAndTheFormsRegionCannotBeCleared() {
		withOpenGl();
		final Activity start = AppDriver.start();
		start.findViewById(R.id.navigationMenu_itemExtendedSearch).performClick();
		final Activity form = AppDriver.next(start);
		final TextView field = (TextView) form.findViewById(R.id.extendedSearch_input_geoAndRadius);
		// typed without picking a suggestion: no region is confirmed, the radius slider stays off
		Activity map = openRegion(form);
		((TextView) map.findViewById(R.id.geoInput_input)).setText("Atlantis");
		AppDriver.settle(500);
		assertFalse(map.findViewById(R.id.numberSlider_seekBar).isEnabled());
		closeRegion(form, map);
		// An unconfirmed region leaves the form's field empty rather than showing "Atlantis".
		assertEquals("", field.getText().toString());

		map = openRegion(form);
		chooseRegion(map, "Pots", "Potsdam");
		assertTrue(map.findViewById(R.id.numberSlider_seekBar).isEnabled());
		((TextView) map.findViewById(R.id.numberSlider_editText)).setText("20");
		closeRegion(form, map);
		assertEquals("Potsdam + 20 km", field.getText().toString());

		// a radius of 0 is no radius; the form's region is not clearable
		map = openRegion(form);
		awaitText(map, "Potsdam");
		((TextView) map.findViewById(R.id.numberSlider_editText)).setText("0");
		tapClearIcon(map.findViewById(R.id.geoInput_input));
		assertEquals("Potsdam", ((TextView) map.findViewById(R.id.geoInput_input)).getText().toString());
		closeRegion(form, map);
		assertEquals("Potsdam", field.getText().toString());
	}

	@Test
	public void b5_regionAndRadiusChosenOnTheMapShowOnTheStartPage() {
		withOpenGl();
		final Activity start = AppDriver.start();
		assertTrue(AppDriver.texts(start).contains("everywhere in Germany"));
		menu(start, R.id.startPage_menuItem_regionSelection);
		final IntentForResult geo = shadowOf(start).getNextStartedActivityForResult();
		final Activity map = AppDriver.launch(geo.intent);
		chooseRegion(map, "Ham", "Hamburg");
		assertTrue(map.findViewById(R.id.numberSlider_editText).isEnabled());
		// a long tap on the map near Potsdam looks that place up
		longClickMap(map, 52.39, 13.05);
		AppDriver.await("the tapped place", () -> "Potsdam".equals(((TextView) map.findViewById(R.id.geoInput_input)).getText().toString()));
		// the radius slider moved half way
		final SeekBar slider = (SeekBar) map.findViewById(R.id.numberSlider_seekBar);
		// Half of the slider's maximum. The resulting radius is read back from the text field,
		// because the mapping from slider steps to km is the screen's own.
		slider.setProgress(slider.getMax() / 2);
		final String radius = ((TextView) map.findViewById(R.id.numberSlider_editText)).getText().toString();
		assertTrue(Integer.parseInt(radius) > 0);
		map.onBackPressed();
		returnResult(start, geo, map);
		// The start page is paused and resumed by hand so that it shows the region returned to it.
		resume(start);
		assertTrue(AppDriver.texts(start).contains("in Potsdam + " + radius + " km"));
		assertEquals("Potsdam", PulseFactory.getPersistentSearchParams().getLastSearchedRegion());

		// the start page allows an empty region: clearing it means everywhere
		menu(start, R.id.startPage_menuItem_regionSelection);
		final IntentForResult again = shadowOf(start).getNextStartedActivityForResult();
		final Activity map2 = AppDriver.launch(again.intent);
		awaitText(map2, "Potsdam");
		// Unlike the form, the start page lets the clear icon empty the region, which means
		// everywhere.
		tapClearIcon(map2.findViewById(R.id.geoInput_input));
		assertEquals("", ((TextView) map2.findViewById(R.id.geoInput_input)).getText().toString());
		map2.onBackPressed();
		returnResult(start, again, map2);
		resume(start);
		assertTrue(AppDriver.texts(start).contains("everywhere in Germany"));
	}

	@Test
	public void b6_newNearMeSearchesNewestAroundTheDeviceLocationByDistance() {
		final Activity start = AppDriver.start();
		// Berlin (10178, 1 day), Potsdam (14467, 2 days) and Potsdam (14467, 9 days). The device
		// is placed near Potsdam below.
		addAdvert("Kayak from Berlin", GARDEN, "10178", "po", 20000, 1, null);
		addAdvert("Kayak paddle", GARDEN, "14467", "po", 3000, 2, null);
		addAdvert("Old kayak", GARDEN, "14467", "po", 9000, 9, null);
		setDeviceLocation(52.4010, 13.0600);
		tap(start, "New near me");
		final Activity near = AppDriver.next(start);
		assertTrue(near instanceof SearchNearActivity);
		awaitText(near, "Region: 14467 Potsdam");
		// SearchNearActivity is expected to show the found region and then finish as it forwards
		// to the results.
		AppDriver.await("the forward to the results", near::isFinishing);
		final Activity results = AppDriver.next(near);
		awaitText(results, "Kayak paddle");
		// newest first would put the Berlin kayak first; the nearest come first, none older than 5 days
		final List<Advert> adverts = adverts(results);
		// The first advert lies in the device's region, at distance 0.0, and distances never
		// decrease after it.
		assertEquals(0.0, adverts.get(0).getDistance(), 0.0);
		for (int i = 1; i < adverts.size(); i++) {
			assertTrue(adverts.get(i - 1).getDistance() <= adverts.get(i).getDistance());
		}
		assertFalse(subjects(results).contains("Old kayak"));
		// the device region is known now: the results open at once
		tap(start, "New near me");
		assertTrue(AppDriver.next(start) instanceof AdvertSearchResultsActivity);
	}

	@Test
	public void b6_withoutALocationTheRetryDialogShowsAndCancelCloses() {
		// the GPS is on but finds no fix
		final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled, but no location is ever simulated, so no fix arrives.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Activity start = AppDriver.start();
		tap(start, "New near me");
		final Activity near = AppDriver.next(start);
		AppDriver.await("the retry dialog", () -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog())
				.contains("Your location could not be found. Please turn on location services and try again."));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(100);
		assertTrue(near.isFinishing());
		// and is no longer asked for one
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	/** Puts an active advert of the third user (whose adverts no other job counts) into the stand-in backend's state. */
	private static Backend.Advert addAdvert(final String subject, final long category, final String zipcode,
			final String type, final Integer cents, final int daysAgo, final String imageOf) {
		final Backend backend = AppDriver.backend();
		final Backend.Advert advert = new Backend.Advert();
		synchronized (backend) {
			// A random 32-bit value is formatted as eight hex digits, for example -1 as ffffffff.
			// It is drawn again until unused, under the backend lock, so no other caller can take
			// the same id in between.
			final Random random = new Random();
			do {
				advert.id = String.format(Locale.ROOT, "%08x", random.nextInt());
			} while (backend.adverts.containsKey(advert.id));
			advert.ownerId = 3L;
			advert.email = "social.user@example.com";
			advert.subject = subject;
			advert.body = subject + ", see for yourself.";
			advert.categoryId = category;
			// If no region has the zipcode, none is assigned here. If several match, the last one
			// wins.
			for (final Backend.Region region : backend.regions) {
				if (zipcode.equals(region.zipcode)) {
					advert.region = region;
				}
			}
			advert.advertType = type;
			advert.price = cents;
			advert.priceType = cents == null ? "f" : "e";
			advert.status = "ACTIVE";
			// createdOn and activatedOn share one timestamp. daysAgo * 86400000L is computed as a
			// long, and the advert expires 60 days after activation.
			advert.createdOn = advert.activatedOn = System.currentTimeMillis() - daysAgo * 86400000L;
			advert.expiresOn = advert.activatedOn + 60 * 86400000L;
			if (imageOf != null) {
				// Adds the same image object that the source advert holds, not a copy, so both
				// adverts refer to one image.
				advert.images.add(backend.adverts.get(imageOf).images.get(0));
			}
			backend.adverts.put(advert.id, advert);
			ADDED.add(advert.id);
		}
		return advert;
	}

	/** Submits a query in the toolbar search field of the start page or the results. */
	private static void submitSearch(final Activity activity, final String query) {
		// Results screens have the search view in their toolbar. The start page has it behind a
		// menu item, which is expanded to reach its view.
		SearchView view = (SearchView) activity.findViewById(R.id.customSearchToolbar_searchView);
		if (view == null) {
			final MenuItem item = ((ToolbarActivity) activity).getToolbar().getMenu().findItem(R.id.startPage_menuItem_search);
			MenuItemCompat.expandActionView(item);
			view = (SearchView) MenuItemCompat.getActionView(item);
		}
		// The second argument submits the query, as pressing enter would.
		view.setQuery(query, true);
		AppDriver.settle(100);
	}

	/** Opens the region screen from the form's region field. */
	private static Activity openRegion(final Activity form) {
		form.findViewById(R.id.extendedSearch_input_geoAndRadius).performClick();
		// peek leaves the intent queued so that closeRegion can take it with get afterwards.
		final IntentForResult geo = shadowOf(form).peekNextStartedActivityForResult();
		return AppDriver.launch(geo.intent);
	}

	/** Goes back from the region screen, which hands its choice to the form. */
	private static void closeRegion(final Activity form, final Activity map) {
		map.onBackPressed();
		// Takes the queued intent-for-result from openRegion, so each openRegion must be followed
		// by exactly one closeRegion.
		returnResult(form, shadowOf(form).getNextStartedActivityForResult(), map);
	}

	/** Taps the clear icon at the right end of a text field. */
	private static void tapClearIcon(final View field) {
		// The point lies 2 px inside the right padding at half height. A down at 0 ms and an up at
		// 10 ms form a tap there.
		final float x = field.getWidth() - field.getPaddingRight() - 2, y = field.getHeight() / 2f;
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.settle(100);
	}

	/** The texts a dialog shows. */
	private static List<String> texts(final Dialog dialog) {
		final List<String> texts = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(final View view, final List<String> texts) {
		// Unlike the helpers in MyAdvertsJobsTest, this one also collects hidden views' texts and
		// does not trim them.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps a toolbar menu item. */
	private static void menu(final Activity activity, final int itemId) {
		((ToolbarActivity) activity).getToolbar().getMenu().performIdentifierAction(itemId, 0);
		AppDriver.settle(300);
	}

	/** Taps the toolbar's navigation (Up) button. */
	private static void up(final Activity activity) {
		final ViewGroup toolbar = ((ToolbarActivity) activity).getToolbar();
		// The first ImageButton child of the toolbar is taken as the navigation button.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
				AppDriver.settle(100);
				return;
			}
		}
		throw new AssertionError("No Up button");
	}

	/** Returns to an activity, as when the one above it closes. */
	private static void resume(final Activity activity) {
		// Pausing and then resuming the activity replays what happens when the activity above it
		// closes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		AppDriver.settle(100);
	}

	/** The adverts the result list has loaded, in the order shown. */
	private static List<Advert> adverts(final Activity results) {
		return ((AdvertRecyclerViewAdapter<?>) ((RecyclerView) results.findViewById(R.id.advertSearchResult_recyclerView))
				.getAdapter()).getLoadedAdverts();
	}

	private static List<String> subjects(final Activity results) {
		final List<String> subjects = new ArrayList<String>();
		for (final Advert advert : adverts(results)) {
			subjects.add(advert.getSubject());
		}
		return subjects;
	}

	private static boolean imageShown(final RecyclerView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			final View image = list.getChildAt(i).findViewById(R.id.advertCard_image);
			if (image != null && image.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** The shown text view with exactly this text, or null. */
	private static TextView find(final View view, final String text) {
		// The text is trimmed before it is compared, so padding spaces in the view do not matter.
		// The result is null if nothing matches.
		return (TextView) AppDriver.find(view, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim()));
	}

	/** Taps the shown text, or its nearest clickable ancestor. */
	private static void tap(final Activity activity, final String text) {
		awaitText(activity, text);
		View view = find(activity.getWindow().getDecorView(), text);
		// Climbs the parents until it reaches a clickable view or the root. A label inside a
		// clickable row therefore clicks the row.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppDriver.settle(100);
	}

	/** Taps the arrow beside a category to open its sub categories. */
	private static void openSubCategories(final Activity activity, final String category) {
		awaitText(activity, category);
		((View) find(activity.getWindow().getDecorView(), category).getParent())
				.findViewById(R.id.categoryListItem_arrow).performClick();
		AppDriver.settle(100);
	}

	/** Waits for the text to show; drawing the window lets drawers and other animations go on. */
	private static void awaitText(final Activity activity, final String text) {
		final View decor = activity.getWindow().getDecorView();
		// At least 1 x 1 pixel, because Bitmap.createBitmap rejects a width or height of zero, as
		// in a decor view that has not been laid out yet.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888));
		AppDriver.await("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> {
			// Drawing on every poll lets animations that advance during drawing run on until the
			// text appears.
			decor.draw(canvas);
			return AppDriver.texts(activity).contains(text);
		});
	}

	/** Hands the finished child's result back to the activity (or fragment) that asked for it. */
	private static void returnResult(final Activity caller, final IntentForResult started, final Activity child) {
		assertTrue(child.isFinishing());
		// The child's own result code and intent are delivered under the request code it was
		// started with.
		shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppDriver.settle(100);
	}

	/** Types into the region field and taps the suggestion with the given text. */
	private static void chooseRegion(final Activity activity, final String typed, final String suggestion) {
		final AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(R.id.geoInput_input);
		input.setText(typed);
		// Suggestions load asynchronously, so their arrival is awaited before the adapter is read.
		AppDriver.await("suggestions for " + typed, () -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
		final ListAdapter adapter = input.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (suggestion.equals(((TextView) adapter.getView(i, null, (ViewGroup) input.getParent())).getText().toString())) {
				// The item listener is called directly, with the position also passed as the id.
				// The null parent and view assume the listener only reads the position.
				input.getOnItemClickListener().onItemClick(null, null, i, i);
				AppDriver.settle(100);
				return;
			}
		}
		throw new AssertionError("No suggestion " + suggestion);
	}

	/** Opens a dropdown field and taps the entry with the given label. */
	private static void chooseFromDropdown(final View field, final String label) {
		field.performClick();
		// The dropdown's entries are read from the latest popup window that the field opened.
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				// performItemClick passes the adapter's own id for the entry, so listeners that
				// key on the id also see the right entry.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				AppDriver.settle(100);
				return;
			}
		}
		throw new AssertionError("No entry " + label);
	}

	private static ListView findList(final View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A long tap on the (stand-in) map at the given point. */
	private static void longClickMap(final Activity activity, final double latitude, final double longitude) {
		try {
			// Both fields are private and read by reflection: the activity's googleMap, then the
			// long-click listener held by that map.
			final Field mapField = MapSupportingActivity.class.getDeclaredField("googleMap");
			mapField.setAccessible(true);
			final Field listener = GoogleMap.class.getDeclaredField("onMapLongClickListener");
			listener.setAccessible(true);
			((GoogleMap.OnMapLongClickListener) listener.get(mapField.get(activity))).onMapLongClick(new LatLng(latitude, longitude));
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		AppDriver.settle(100);
	}

	/** The emulated device renders OpenGL ES 2, which the map screens check for. */
	private static void withOpenGl() {
		final ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gl);
	}

	/** A fresh, accurate GPS fix of the device. */
	private static void setDeviceLocation(final double latitude, final double longitude) {
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// An accuracy of 20 m and the current time make the fix recent and precise.
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
	}
}
