/*
 * Shows one page of advert search results and rebuilds the screen whenever the search changes. The
 * launching intent carries an IntentExtras, or a JSON saved search, or nothing. On the first
 * resume it is turned into a request that SearchResultFragment loads. Each new result sets
 * currentSearch and savedSearch, fills the SearchMenu drawer, may record a recent search, and
 * triggers tracking and interstitials. User edits arrive through OnNewSearchListener, which merges
 * them with currentSearch into a fresh parameter map and starts this activity again with
 * CLEAR_TOP. Because currentSearch stays null until the first result arrives, edits made before
 * that start from an empty map.
 */
package de.calrovan.android.classifieds.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.interstitial.InterstitialManager;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.AdvertType;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.PriceType;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.SearchModifier;
import de.calrovan.android.classifieds.model.SortingOption;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.persistence.SavedSearchesManager;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.fragment.SearchResultFragment;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.widget.SearchMenu;
import de.calrovan.android.classifieds.utils.AdvertUtils;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.SavedSearchUtils;
import de.calrovan.android.classifieds.webservice.AbstractGetAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.GetAdvertsForUrlRequestParams;
import de.calrovan.android.classifieds.webservice.GetAdvertsRequestParams;
import de.calrovan.android.classifieds.webservice.Parser;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the advert search results.
 * <p/>
 * The Activity may be initialized with a predefined search.
 */
public class AdvertSearchResultsActivity extends MarktActivity {
    /**
     * Slides the toolbar up as the list scrolls down and back as it scrolls up, keeping its
     * translationY between minus its height and 0, then snaps a half-shown toolbar to an end when
     * scrolling stops.
     */
    private static final class ToolbarAnimator extends RecyclerView.OnScrollListener {

        private final Toolbar toolbar;

        private ToolbarAnimator(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final int toolbarHeight = toolbar.getHeight();
            final float oldTranslateY = toolbar.getTranslationY();
            // Scrolling down hides the toolbar by dy pixels, clamped at its height; with height
            // 56, translation -10 and dy 20 the new value is max(-30, -56) = -30.
            if (dy > 0) {
                if (oldTranslateY > -toolbarHeight) {
                    float newTranslateY = Math.max(oldTranslateY - dy, -toolbarHeight);
                    toolbar.setTranslationY(newTranslateY);
                }
            } else if (dy < 0) {
                // Scrolling up reveals it by -dy, clamped at 0; with translation -30 and dy -50,
                // min(20, 0) gives 0, so the toolbar is fully shown.
                if (oldTranslateY < 0) {
                    float newTranslateY = Math.min(oldTranslateY - dy, 0);
                    toolbar.setTranslationY(newTranslateY);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            /*
             * Don't animate if the toolbar is fully shown or hidden
             */
            final int toolbarHeight = toolbar.getHeight();
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                float currentTranslateY = toolbar.getTranslationY();
                // Only a partly hidden toolbar is snapped; values at 0 or at minus its height are
                // left alone.
                if (!(currentTranslateY >= 0 || currentTranslateY <= -toolbarHeight)) {
                    float targetTranslationY;
                    // toolbarHeight / 2 is integer division, so a height of 56 gives a threshold
                    // of -28. A translation of -20 shows the toolbar fully, while -40 goes on to
                    // the first-item check.
                    if (currentTranslateY > -(toolbarHeight / 2)) {
                        targetTranslationY = 0f;
                    } else {
                        /*
                         * Keep the toolbar shown while the first item of the list is visible.
                         */
                        View view = recyclerView.getChildAt(0);
                        // getChildAt(0) is the first attached child view; unless it is adapter
                        // position 0, the list is scrolled past its top and the toolbar is hidden
                        // completely.
                        if (view == null || recyclerView.getChildPosition(view) != 0) {
                            targetTranslationY = -toolbarHeight;
                        } else {
                            targetTranslationY = 0f;
                        }
                    }
                    // Uses the view animator with its default duration, so the snap is animated
                    // rather than set at once.
                    toolbar.animate().translationY(targetTranslationY);
                }
            }
        }
    }

    /**
     * The base parameters for creating a search in the {@link AdvertSearchResultsActivity}.
     */
    public abstract static class IntentExtras implements Serializable {
        /**
         * Instances travel in the intent Bundle as Serializable under INTENT_EXTRAS, so subclasses
         * declare their own serialVersionUID as well.
         */
        private static final long serialVersionUID = 8591122982819491147L;

        /**
         * Starts true; the result listener in onContentSet reads this field directly to decide
         * whether a new result may be added to the recent searches.
         */
        private boolean addToRecentSearches = true;

        public boolean isAddToRecentSearches() {
            return addToRecentSearches;
        }

        /**
         * Returns the base type, so chaining subclass setters after this call needs a cast;
         * callers in this class call it last.
         */
        public IntentExtras setAddToRecentSearches(boolean addToRecentSearches) {
            this.addToRecentSearches = addToRecentSearches;
            return this;
        }

        /**
         * @return Intent-extras that creates an empty search
         */
        public static IntentExtrasSearch forSearch() {
            // The null map makes the constructor create an empty HashMap.
            return new IntentExtrasSearch(null);
        }

        /**
         * @return Advert-search intent-extras that populates the search with persistent
         * search-parameters (region / preferred sorting).
         */
        public static IntentExtrasSearch forSearchWithPersistentParams() {
            // Builds a search from remembered values. With no last region only the sorting is set.
            // With region X and radius 10 the map holds the geoname X, the radius "10" and the
            // preferred sorting. A null preferred sorting is simply not added, because setSorting
            // removes on null.
            PersistentSearchParams persistentSearchParams = PulseFactory.getPersistentSearchParams();
            String lastSearchedRegion = persistentSearchParams.getLastSearchedRegion();
            Integer lastSearchedRadius = persistentSearchParams.getLastSearchedRadius();
            String preferredSorting = persistentSearchParams.getPreferredSorting();
            IntentExtrasSearch intentExtras;
            if (Assert.isEmpty(lastSearchedRegion)) {
                intentExtras = new IntentExtrasSearch(null);
                intentExtras.setSorting(preferredSorting);
            } else {
                Map<String, String> searchParams = new HashMap<String, String>();
                searchParams.put(Application.getContext().getString(R.string.REST_SEARCH_PARAM_GEONAME), lastSearchedRegion);
                if (lastSearchedRadius != null) {
                    searchParams.put(Application.getContext().getString(R.string.REST_SEARCH_PARAM_RADIUS), lastSearchedRadius.toString());
                }
                intentExtras = new IntentExtrasSearch(searchParams);
                intentExtras.setSorting(preferredSorting);
            }
            return intentExtras;
        }

        /**
         * @param url URL to load adverts from.
         * @return Adverts loaded from the given URL.
         */
        public static IntentExtrasUrl forUrl(String url) {
            return new IntentExtrasUrl(url);
        }

        /**
         * @return The advert-requests to be made by the activity.
         */
        protected abstract AbstractGetAdvertsRequestParams buildRequest(int resultsPerPage);
    }

    /**
     * Search-results for a set of search-params.
     */
    public static final class IntentExtrasSearch extends AdvertSearchResultsActivity.IntentExtras {

        private static final long serialVersionUID = 6907431549447133178L;
        /**
         * Parameter map keyed by the REST_SEARCH_PARAM_* resource strings; all setters change it
         * in place, and a non-empty map given to the constructor is stored as given, not copied.
         */
        private final Map<String, String> searchParams;

        private IntentExtrasSearch(Map<String, String> searchParams) {
            // A null or empty input map is replaced by a new HashMap, so searchParams is never
            // null.
            this.searchParams = !Assert.isNotEmpty(searchParams) ? new HashMap<String, String>() : searchParams;
        }

        /**
         * Replaces the search-params by the search-params of the given saved search.
         *
         * @param savedSearch
         * @return
         */
        public IntentExtrasSearch setSavedSearch(SavedSearch savedSearch) {
            // Clearing first drops every earlier parameter, sorting included, so only what the
            // saved search builds remains.
            searchParams.clear();
            searchParams.putAll(savedSearch.buildSearchParams());
            return this;
        }

        /**
         * @return Categoryid from search-params.
         */
        public String getCategoryId() {
            // Parameter names are read from string resources through the application context on
            // every call, so these accessors need the Application context to be available.
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_CATEGORYID);
            return searchParams.get(paramName);
        }

        /**
         * Sets the category of the search.
         *
         * @param category
         * @return
         */
        public IntentExtrasSearch setCategory(Category category) {
            // A null category gives a null id, which the String overload treats as empty and
            // removes.
            String catId = category == null ? null : String.valueOf(category.getCategoryId());
            return setCategory(catId);
        }

        /**
         * Sets the category of the search.
         *
         * @param flatCategoryId the category-id. If empty or <code>null</code> then the search-params will not define a category.
         * @return
         */
        public IntentExtrasSearch setCategory(String flatCategoryId) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_CATEGORYID);
            // Unlike setGeoName and the other setters, which remove only on null, an empty string
            // also removes the category here.
            if (Assert.isEmpty(flatCategoryId)) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, flatCategoryId);
            }
            return this;
        }

        /**
         * @return Get region from search-params.
         */
        public String getGeoName() {
            return searchParams.get(Application.getContext().getString(R.string.REST_SEARCH_PARAM_GEONAME));
        }

        /**
         * Sets the location of the search.
         *
         * @param geoName The name of the location. If <code>null</code> then the location will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setGeoName(String geoName) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_GEONAME);
            if (geoName == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, geoName);
            }
            return this;
        }

        /**
         * @return The radius-search radius from search-params.
         */
        public Integer getRadius() {
            // Returns null when the radius is missing, empty or not a valid integer; "25" gives
            // 25, while "abc" is swallowed by the catch and gives null.
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_RADIUS);
            String val = searchParams.get(paramName);
            Integer intVal = null;
            if (!Assert.isEmpty(val)) {
                try {
                    intVal = Integer.parseInt(val);
                } catch (NumberFormatException ignore) {
                }
            }
            return intVal;
        }

        /**
         * Sets the radius of the radius-search
         *
         * @param radius The radius of the search. If <code>null</code> then the radius will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setRadius(Integer radius) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_RADIUS);
            if (radius == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, radius.toString());
            }
            return this;
        }

        /**
         * @return The query from search-params.
         */
        public String getKeywords() {
            return searchParams.get(Application.getContext().getString(R.string.REST_SEARCH_PARAM_KEYWORDS));
        }

        /**
         * Sets the query of the search.
         *
         * @param keywords The text-query. If <code>null</code> then the query will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setKeywords(String keywords) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_KEYWORDS);
            if (keywords == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, keywords);
            }
            return this;
        }

        /**
         * Sets the advertType of the search.
         *
         * @param advertType The advertType. If <code>null</code> then the advertType will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setAdvertType(AdvertType advertType) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_ADVERTTYPE);
            if (advertType == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, advertType.getCodeValue());
            }
            return this;
        }

        /**
         * Sets the price-type of the search.
         *
         * @param priceType The price-type. If <code>null</code> then the price-type will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setPriceType(PriceType priceType) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_PRICETYPE);
            if (priceType == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, priceType.getCodeValue());
            }
            return this;
        }

        /**
         * Sets the min-price of the search.
         *
         * @param minPriceEuro The min-price. If <code>null</code> then the min-price will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setMinPrice(Integer minPriceEuro) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MINPRICE);
            if (minPriceEuro == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, minPriceEuro.toString());
            }
            return this;
        }


        /**
         * @param userId id of the users adverts that should be shown
         * @return
         */
        public IntentExtrasSearch setUserId(String userId) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_USERID);
            if (userId == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, userId);
            }
            return this;
        }


        /**
         * @param userId id of the users adverts that should be shown
         * @return
         */
        public IntentExtrasSearch setUserId(Long userId) {
            // A null Long becomes a null String, which the String overload turns into removing the
            // user id.
            final String userIdString = userId == null ? null : Long.toString(userId);
            setUserId(userIdString);
            return this;

        }

        /**
         * Sets the max-price of the search.
         *
         * @param maxPriceEuro The max-price. If <code>null</code> then the max-price will not be defined in the search-params.
         * @return
         */
        public IntentExtrasSearch setMaxPrice(Integer maxPriceEuro) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MAXPRICE);
            if (maxPriceEuro == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, maxPriceEuro.toString());
            }
            return this;
        }

        /**
         * Adds the specified parameter to the search-parameters.
         *
         * @param name  Parameter name. Either a search-criterion like e.g. {@link
         *              R.string#REST_SEARCH_PARAM_CATEGORYID} or an arbitrary user-defined
         *              parameter.
         * @param value Parameter value. If empty or <code>null</code> then
         *              the parameter will be removed.
         * @return
         */
        public IntentExtrasSearch addGenericParameter(String name, String value) {
            // Both null and empty values remove the parameter, so an empty value is never stored
            // under any name.
            if (Assert.isEmpty(value)) {
                searchParams.remove(name);
            } else {
                searchParams.put(name, value);
            }
            return this;
        }

        /**
         * Sets the sorting of the search.
         *
         * @param sorting The sorting. If <code>null</code> then the sorting will not be defined in the search-params.
         */
        public IntentExtrasSearch setSorting(String sorting) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_SORTING);
            if (sorting == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, sorting);
            }
            return this;
        }

        /**
         * Appends all search-params in the given map to these extras.
         * The params will be added to the existing params.
         *
         * @param searchParams
         * @return
         */
        public IntentExtrasSearch appendSearchParams(Map<String, String> searchParams) {
            // Entries from the given map overwrite existing values under the same keys; a null or
            // empty map changes nothing.
            if (Assert.isNotEmpty(searchParams)) {
                this.searchParams.putAll(searchParams);
            }
            return this;
        }

        /**
         * Set a maximum age to the adverts to be loaded.
         * @param maxActiveDays maximum age of the adverts in days
         */
        public IntentExtrasSearch setMaxActiveDays(String maxActiveDays) {
            String paramName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MAXACTIVEDAYS);
            if (maxActiveDays == null) {
                searchParams.remove(paramName);
            } else {
                searchParams.put(paramName, maxActiveDays);
            }
            return this;
        }


        @Override
        protected AbstractGetAdvertsRequestParams buildRequest(int resultsPerPage) {
            // Building the request also records the current region and radius, possibly null, as
            // the last searched ones; forSearchWithPersistentParams reads them back later.
            String region = getGeoName();
            Integer radius = getRadius();
            PulseFactory.getPersistentSearchParams().setLastSearchedRegionAndRadius(region, radius);
            GetAdvertsRequestParams request = new GetAdvertsRequestParams(searchParams, resultsPerPage);
            return request;
        }
    }

    /**
     * Shows adverts loaded from the specified URL.
     */
    public static final class IntentExtrasUrl extends IntentExtras {
        private static final long serialVersionUID = -545749132666959159L;
        private final String url;

        private IntentExtrasUrl(String url) {
            this.url = url;
        }

        @Override
        protected AbstractGetAdvertsRequestParams buildRequest(int resultsPerPage) {
            // The URL goes to the request as given; no search parameters apply to this kind of
            // extras.
            return new GetAdvertsForUrlRequestParams(url, resultsPerPage);
        }
    }

    /**
     * Intent-extra holding the {@link IntentExtras} of the search.
     */
    public static final String INTENT_EXTRAS = "AdvertSearchResultsActivity_IntentExtras";
    /**
     * Intent-extra for a serialized search
     * (JSON object serialized to a string).
     */
    public static final String INTENT_EXTRA_SERIALIZED_SEARCH = "AdvertSearchResultsActivity_IntentExtra_SerializedSearch";
    private static final String TAG = AdvertSearchResultsActivity.class.getSimpleName();
    private final LocalPreferences localPreferences = PulseFactory.getLocalPreferences();
    private final OnNewSearchListener onNewSearchListener = new OnNewSearchListener();
    /**
     * Looked up in onContentSet; onResumeInternal and onChangeDetailLevel depend on it being set
     * first.
     */
    private SearchResultFragment advertResults;
    /**
     * Search-view from custom toolbar ({@link #getToolbar()}).
     */
    private SearchView searchActionInput;
    private SearchMenu searchMenu;
    /**
     * Set in onContentSet and when the request is first built; onResumeInternal hands the source
     * to the fragment only while it is true, then clears it.
     */
    private boolean viewNeedsInitialization;
    private List<Advert> initAdverts;
    /**
     * Built once per activity instance on the first resume and reused on later resumes.
     */
    private SearchRequestSource initRequestSource;
    /**
     * Search that was explicitly saved (by user via menu).
     */
    private SavedSearch savedSearch;
    /**
     * Search currently displayed / displayable by user (not necessarily saved).
     */
    private SavedSearch currentSearch;
    private InterstitialManager interstitialManager = PulseFactory.getInterstitialManager();
    private final SavedSearchesManager savedSearchesManager = PulseFactory.getSavedSearchesManager();
    private final Parser parser = PulseFactory.getParser();

    public AdvertSearchResultsActivity() {
        super(R.layout.advert_search_results, 0);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        // Read once here and captured by the result listener, which reads its addToRecentSearches
        // flag; onResumeInternal resolves the intent again on its own.
        final IntentExtras intentExtras = getIntentExtras();

        searchActionInput = (SearchView) getToolbar().findViewById(R.id.customSearchToolbar_searchView);
        if (intentExtras instanceof IntentExtrasSearch) {
            // Pre-fills the search field with the requested keywords; URL extras leave it empty
            // until the first result fills it.
            searchActionInput.setQuery(((IntentExtrasSearch) intentExtras).getKeywords(), false);
        }
        searchActionInput.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query becomes a keyword change of the current search. Returning true
                // marks the submit as handled, so the SearchView does nothing further with it.
                onNewSearchListener.onModifySearchKeywords(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        });

        searchMenu = (SearchMenu) findViewById(R.id.advertSearchResults_searchMenu);
        searchMenu.setOnNewSearchListener(onNewSearchListener);

        advertResults = (SearchResultFragment) getSupportFragmentManager()
                .findFragmentById(R.id.advertSearchResults_results);
        if (intentExtras instanceof IntentExtrasSearch) {
            advertResults.setSearchKeywords(((IntentExtrasSearch) intentExtras).getKeywords());
        }
        advertResults.setOnSearchResultListener(new SearchResultFragment.OnSearchResultListener() {
            // Last result's keyword and category, kept so that load-more tracking reports the same
            // values; both are null before the first result.
            private String keyword;
            private String categoryId;

            @Override
            public void onNewSearchResult(IAdvertSearchResult result) {
                // Each new result replaces currentSearch, and savedSearch becomes the first saved
                // search that isSameSearch matches, or null.
                currentSearch = SavedSearch.forAdvertSearchResult(result);
                savedSearch = findSavedSearch(currentSearch);
                searchMenu.initialize(result, savedSearch);
                // Records a recent search only if these extras allow it, the manager has recent
                // searches enabled, and the search is not already saved.
                if (intentExtras.addToRecentSearches) {
                    if (savedSearchesManager.isSaveRecentSearches()) {
                        if (savedSearch == null) {
                            savedSearchesManager.getRecentSearches().add(currentSearch);
                        }
                    }
                }

                keyword = result.getSearchKeywords();
                categoryId = result.getSearchCategoryId();
                // Fills the search field only when it is empty, so text the user has typed is not
                // overwritten.
                if (searchActionInput.getQuery() == null || searchActionInput.getQuery().length() == 0) {
                    searchActionInput.setQuery(keyword, false);
                }

                getTracker().trackEvent(TrackingEvent.SearchEvent.Search, categoryId, keyword);
                // Every result raises the search count, but an interstitial is offered only when
                // the result has a keyword or a category.
                interstitialManager.increaseSearchCount();
                if (Assert.isAnyNotEmpty(keyword, categoryId)) {
                    interstitialManager.showSearchInterstitial(AdvertSearchResultsActivity.this);
                }
                // Re-runs menu preparation so the options menu reflects the new search state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onLoadMoreResult(IAdvertSearchResult results) {
                getTracker().trackEvent(TrackingEvent.SearchEvent.LoadMore, categoryId, keyword);
            }

            @Override
            public void onRefineSearchButtonClicked() {
                openDrawer(searchMenu);
            }
        });
        advertResults.setOnScrollListener(new ToolbarAnimator(getToolbar()));

        /*
         * The fragment is initialized in onResumeInternal().
         */
        viewNeedsInitialization = true;
    }

    @Override
    protected boolean onCreateOptionsMenuInternal(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items from this menu are handled in onOptionsItemSelected below.
        inflater.inflate(R.menu.advert_search, menu);
        return true;
    }

    @Override
    protected boolean onPrepareOptionsMenuInternal(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The filter item opens the refine screen, the toggle item opens or closes the search
        // drawer, and all other items go to the base class.
        if (item.getItemId() == R.id.advertSearch_menu_filterSearch) {
            getTracker().trackEvent(TrackingEvent.UIEvent.ActionBar, "refineSearch");
            onNewSearchListener.onRefineSearchRequested();
        } else if (item.getItemId() == R.id.advertSearch_menu_toggleSearchMenu) {
            toggleDrawer(searchMenu);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResumeInternal() {
        super.onResumeInternal();

        // On the first resume the request is built from the intent; on later resumes the same
        // source is kept, and the fragment is only handed it again if viewNeedsInitialization was
        // set, as onContentSet does.
        if (initRequestSource == null && initAdverts == null) {
            viewNeedsInitialization = true;
            IntentExtras intentExtras = getIntentExtras();
            // The page size comes from the fragment, so the request asks for as many adverts as
            // one page shows.
            int pageSize = advertResults.getPreferredAdsPerPage();
            initRequestSource = intentExtras.buildRequest(pageSize);
        }

        if (viewNeedsInitialization) {
            viewNeedsInitialization = false;
            advertResults.initWithAdvertsSource(initRequestSource, initAdverts);
        }
    }

    @Override
    protected void onRefreshRequested(SwipeToRefreshIndicator refreshIndicator) {
        super.onRefreshRequested(refreshIndicator);
        // A refresh rebuilds the current criteria and sorting with no modifier and restarts the
        // activity with them.
        onNewSearchListener.onRefreshSearch();
    }

    /**
     * Linear scan of the saved searches; the first match wins and null means the current search is
     * not saved.
     */
    private SavedSearch findSavedSearch(SavedSearch currentSearch) {
        SavedSearch savedSearch = null;
        for (SavedSearch search : savedSearchesManager.getSavedSearches()) {
            if (search.isSameSearch(currentSearch)) {
                savedSearch = search;
                break;
            }
        }
        return savedSearch;
    }

    /**
     * Returns false when no result has been loaded yet. Otherwise it only opens the name prompt
     * and returns true at once; the save happens later, in the callback.
     */
    private final boolean saveCurrentSearch() {
        if (currentSearch == null) {
            return false;
        } else {
            final Activity activity = this;
            SavedSearchUtils.promptForEdit(this, currentSearch, new SavedSearchUtils.OnNameSelected() {
                @Override
                public void onNameSelected(String name) {
                    // Adds a renamed copy of the current search to the saved list, remembers it as
                    // savedSearch, and shows its name in the drawer.
                    SavedSearch savedSearch = currentSearch.createRenamed(name);
                    PulseFactory.getSavedSearchesManager().getSavedSearches().add(savedSearch);
                    AdvertSearchResultsActivity.this.savedSearch = savedSearch;
                    searchMenu.initializeSavedSearchName(savedSearch);
                    Toast.makeText(activity, R.string.saveSearch_dialog_message_searchSaved, Toast.LENGTH_SHORT).show();

                    supportInvalidateOptionsMenu();
                }
            });
            return true;
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes an open search drawer first and leaves the activity only when the drawer is
        // already hidden.
        if (isDrawerVisible(searchMenu)) {
            closeDrawer(searchMenu);
        } else {
            super.onBackPressed();
        }
    }

    private IntentExtras getIntentExtras() {
        return getIntentExtras(getIntent());
    }

    /**
     * Each call builds a new object. Without any extras it uses the persistent region, radius and
     * sorting and does not record a recent search. Otherwise INTENT_EXTRAS is used if present,
     * then a JSON saved search. When neither is there, or the JSON cannot be parsed, the result is
     * an empty search that is not recorded either.
     */
    private IntentExtras getIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        IntentExtras intentExtras;
        if (extras == null) {
            intentExtras = IntentExtras.forSearchWithPersistentParams().setAddToRecentSearches(false);
        } else {
            intentExtras = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
            if (intentExtras == null) {
                if (extras.containsKey(INTENT_EXTRA_SERIALIZED_SEARCH)) {
                    String val = null;
                    try {
                        val = extras.getString(INTENT_EXTRA_SERIALIZED_SEARCH);
                        SavedSearch search = parser.parseSavedSearch(new JSONObject(val));
                        // A search restored from JSON keeps the default addToRecentSearches of
                        // true.
                        intentExtras = IntentExtras.forSearch().setSavedSearch(search);
                        return intentExtras;
                    } catch (JSONException e) {
                        // Only JSONException is caught; the failure is logged and control falls
                        // through to the empty search below.
                        Log.e(TAG, "Unable to parse saved search: " + e.getMessage());
                    }
                }
                intentExtras = IntentExtras.forSearch().setAddToRecentSearches(false);
            }
        }
        return intentExtras;
    }

    @Override
    public boolean onSearchRequested() {
        // Before onContentSet the field is null and nothing happens; returning false tells the
        // framework no search UI was started.
        if (searchActionInput != null) {
            searchActionInput.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
            inputMgr.showSoftInput(searchActionInput, 1);
        }
        return false;
    }

    /**
     * Calculates the resulting search-params by applying the given
     * search-modifier to the current search-params.
     *
     * @param searchModifier
     * @return
     */
    private final Map<String, String> getSearchParams(SearchModifier searchModifier) {
        // Merges a modifier into the current search. Current criteria keywords "bike" and category
        // 5 with sorting S, plus a modifier with keywords "car" and radius "10", give keywords
        // "car", category 5, sorting S and radius "10".
        Collection<SearchCriterion> currentSearchCriteria = getCurrentSearchCriteria();

        Map<String, String> searchParams = new HashMap<String, String>();
        Map<String, String> modParams;
        if (searchModifier != null) {
            modParams = searchModifier.getSearchParams();
        } else {
            modParams = new HashMap<String, String>();
        }

        for (SearchCriterion searchCriterion : currentSearchCriteria) {
            String key = searchCriterion.getParamName();
            String val = searchCriterion.getParamValue();

            // Each modifier entry is removed once used, so only parameters unknown to the current
            // criteria are left for the final putAll. A null modifier value counts as no change
            // and keeps the current value.
            String modifiedVal = modParams.remove(key);
            if (modifiedVal != null) {
                val = modifiedVal;
            }

            searchParams.put(key, val);
        }

        // Sorting is taken from currentSearch.getSorting separately from the criteria; a sorting
        // in the modifier takes precedence over the current one.
        String sortingParamName = getString(R.string.REST_SEARCH_PARAM_SORTING);
        String modifiedSorting = modParams.remove(sortingParamName);
        if (modifiedSorting != null) {
            searchParams.put(sortingParamName, modifiedSorting);
        } else if (currentSearch != null && currentSearch.getSorting() != null) {
            searchParams.put(sortingParamName, currentSearch.getSorting().getParamValue());
        }

        searchParams.putAll(modParams);

        return searchParams;
    }

    /**
     * @return The currently loaded search criteria.
     */
    private Collection<SearchCriterion> getCurrentSearchCriteria() {
        // Before the first result there is no currentSearch, so an empty list is returned and
        // searches start from no criteria.
        return currentSearch != null ? currentSearch.getCriteria() : Collections.<SearchCriterion>emptyList();
    }

    /**
     * Updates the displayed search-results according to the user-input.
     */
    public final class OnNewSearchListener {
        public final void onRemoveSearchCriterion(SearchCriterion criterion) {
            onRemoveSearchParams(Collections.singleton(criterion.getParamName()));
        }

        /**
         * Starts a new search with the current search-params except the given ones.
         */
        private final void onRemoveSearchParams(Set<String> removeParams) {
            // Copies every current criterion except the named ones; the current sorting is kept
            // unless its parameter name is in removeParams as well.
            Collection<SearchCriterion> currentSearchCriteria = getCurrentSearchCriteria();

            Map<String, String> newParams = new HashMap<String, String>();
            for (SearchCriterion searchCriterion : currentSearchCriteria) {
                String key = searchCriterion.getParamName();
                String val = searchCriterion.getParamValue();
                if (!removeParams.contains(key)) {
                    newParams.put(key, val);
                }
            }

            String sortingParamName = getString(R.string.REST_SEARCH_PARAM_SORTING);
            if (currentSearch != null && currentSearch.getSorting() != null && !removeParams.contains(sortingParamName)) {
                newParams.put(sortingParamName, currentSearch.getSorting().getParamValue());
            }

            onNewSearchParams(newParams);
        }

        public final void onModifySearchCriteria(SearchModifier searchModifier) {
            Map<String, String> searchParams = getSearchParams(searchModifier);
            onNewSearchParams(searchParams);
        }

        /**
         * The trimmed text is used only for the advert-id check; a match opens that advert
         * directly and no search starts. Otherwise the untrimmed query becomes the keyword.
         */
        public final void onModifySearchKeywords(String query) {
            if (query != null) {
                String trimmed = query.trim();
                if (AdvertUtils.isAdvertId(trimmed)) {
                    AdvertUtils.launchExposeForAdvertId(AdvertSearchResultsActivity.this, trimmed, null);
                    return;
                }
            }

            Map<String, String> keywordParam = new HashMap<String, String>();
            // A null query is put as a null value, which getSearchParams treats as no change, so
            // the current keywords stay.
            keywordParam.put(getString(R.string.REST_SEARCH_PARAM_KEYWORDS), query);
            SearchModifier searchModifier = new SearchModifier();
            searchModifier.setSearchParams(keywordParam);
            onModifySearchCriteria(searchModifier);
        }

        public final void onChangeSorting(SortingOption sorting) {
            String sortingParam = sorting.getParamValue();
            // The sorting is stored as the preferred one before searching, so later searches built
            // with persistent params start with it.
            PulseFactory.getPersistentSearchParams().setPreferredSorting(sortingParam);

            Map<String, String> searchParams = new HashMap<String, String>();
            searchParams.put(getString(R.string.REST_SEARCH_PARAM_SORTING), sortingParam);
            SearchModifier searchModifier = new SearchModifier();
            searchModifier.setSearchParams(searchParams);
            onModifySearchCriteria(searchModifier);
        }

        /**
         * Triggers a completely new search (without any previous search results).
         */
        public final void onResetSearch() {
            // An empty map yields a search with no criteria, no sorting and no region.
            onNewSearchParams(new HashMap<String, String>());
        }

        public final void onRefreshSearch() {
            onNewSearchParams(getSearchParams(null));
        }

        /**
         * All search changes end here. A new IntentExtrasSearch takes the map without copying and
         * keeps the default addToRecentSearches of true. CLEAR_TOP, NO_ANIMATION and
         * overridePendingTransition(0, 0) let the new results replace this screen with no
         * transition.
         */
        private final void onNewSearchParams(Map<String, String> newSearchParams) {
            Intent intent;
            intent = new Intent(getApplicationContext(), AdvertSearchResultsActivity.class);
            IntentExtras intentExtras = new IntentExtrasSearch(newSearchParams);
            intent.putExtra(AdvertSearchResultsActivity.INTENT_EXTRAS, intentExtras);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            closeDrawer(searchMenu);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }

        public void onRefineSearchRequested() {
            Collection<SearchCriterion> currentSearchCriteria = getCurrentSearchCriteria();

            String sorting = null;
            if (currentSearch != null && currentSearch.getSorting() != null) {
                sorting = currentSearch.getSorting().getParamValue();
            }

            // The current criteria and sorting go to RefineSearchActivity under a literal key, not
            // one of the constants in this class.
            Intent intent = new Intent(AdvertSearchResultsActivity.this, RefineSearchActivity.class);
            ExtendedSearchAdvertsActivity.IntentExtras intentExtras = new ExtendedSearchAdvertsActivity.IntentExtras(currentSearchCriteria, sorting);
            intent.putExtra("ExtendedSearchAdvertsActivity_IntentExtras", intentExtras);
            closeDrawer(searchMenu);
            startActivity(intent);
        }

        public void onSaveSearchRequested() {
            // The returned flag is ignored; without a loaded search nothing happens.
            saveCurrentSearch();
        }

        public void onChangeDetailLevel() {
            // Only relays the results with the new detail level; no new search is started.
            advertResults.relayoutResults();
        }
    }
}
