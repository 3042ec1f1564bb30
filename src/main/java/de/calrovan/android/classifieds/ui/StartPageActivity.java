/*
 * Shows a grid of start-page buttons loaded from a web service and turns each tap into a search,
 * category browser, advert creation, feedback screen, message dialog or external URL. Each onStart
 * submits a GetStartPageConfigurationRequest. Its result replaces the RecyclerView adapter, and
 * that adapter's ViewHolders pass clicks to handleOnClick, which dispatches on the button's
 * action. The subtitle and the region menu entry both read the last searched region and radius
 * from the shared PersistentSearchParams. This activity writes a new region and radius back when
 * the selection screen returns. The toolbar SearchView starts a plain keyword search.
 */
package de.calrovan.android.classifieds.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.GeoObjectOrName;
import de.calrovan.android.classifieds.model.StartPageAction;
import de.calrovan.android.classifieds.model.StartPageButton;
import de.calrovan.android.classifieds.model.StartPageConfiguration;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.recyclerview.SpacingItemDecoration;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.DialogUtils;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetStartPageConfigurationRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StartPageActivity extends MarktActivity {

    private static final String TAG = StartPageActivity.class.getSimpleName();

    /**
     * Computed once, when the class loads. A display must be in landscape and wider than this many
     * pixels to get three grid columns.
     */
    private static final int MIN_3COL_WIDTH = Application.pxFromDps(500);

    private final PersistentSearchParams persistentSearchParams = PulseFactory.getPersistentSearchParams();

    private RecyclerView gridView;
    private MenuItem searchItem;
    private LoadingIndicator loadingIndicator;

    public StartPageActivity() {
        super(R.layout.start_page, R.layout.decorator_main_fixed);
        PulseFactory.getInterstitialManager();
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        setActivityTitle(R.string.startPage_title);
        loadingIndicator = (LoadingIndicator) findViewById(R.id.startPage_loadingIndicator);

        gridView = (RecyclerView) findViewById(R.id.startPage_grid);
        // The spacing is given as 2dp and converted to pixels, so it looks the same on every
        // screen density.
        gridView.addItemDecoration(new SpacingItemDecoration(Application.pxFromDps(2)));
        // The column count is fixed here, from the display size at the time the content is set.
        gridView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
    }

    /**
     * Returns 3 only when the display is landscape (width > height) and its width exceeds
     * MIN_3COL_WIDTH. Otherwise it returns 2. For example, if the threshold works out to 1000px, a
     * 1280x720 display gets 3 columns, while the same display in portrait (720x1280) gets 2.
     */
    private int getSpanCount() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;

        if (width > height && width > MIN_3COL_WIDTH) {
            return 3;
        }
        return 2;
    }

    /**
     * With no remembered region it uses the nationwide text and ignores any stored radius. With a
     * region it formats the region part, then appends the radius part only when a radius is
     * stored, so a region without a radius gives just the region text.
     */
    private String prepareActivitySubtitle() {
        final String region = persistentSearchParams.getLastSearchedRegion();

        String subTitle;
        if (Assert.isEmpty(region)) {
            subTitle = getString(R.string.startPage_subTitle_inGermany);
        } else {
            final Resources res = getResources();
            subTitle = String.format(
                    res.getString(R.string.startPage_subTitle_regionPart),
                    region);

            final Integer radius = persistentSearchParams.getLastSearchedRadius();
            if (radius != null) {
                subTitle += String.format(
                        res.getString(R.string.startPage_subTitle_radiusPart),
                        radius);
            }
        }
        return subTitle;
    }

    /**
     * The button name is tracked before the dispatch, so every tap is recorded, including actions
     * that fall to the default branch and do nothing else. SHOW_MESSAGE can re-enter this method
     * through the dialog's sub-action button.
     */
    private void handleOnClick(final StartPageButton startPageButton) {
        getTracker().trackEvent(
            TrackingEvent.UIEvent.StartPage,
            startPageButton.getName());

        switch (startPageButton.getOnAction()) {

            // All three category-browser variants are handled the same way; the variant itself is
            // not passed on.
            case CATEGORY_BROWSER:
            case CATEGORY_BROWSER_FOR_SEARCH_GALLERY:
            case CATEGORY_BROWSER_FOR_SEARCH_LIST:
                openCategoryBrowser(startPageButton);
                break;

            case SEARCH_NEW_NEAR:
                openNewNearSearch(startPageButton.getSearchCriteria());
                break;

            // The three search variants share one handler.
            case SEARCH:
            case SEARCH_GALLERY:
            case SEARCH_LIST:
                openSearch(startPageButton.getSearchCriteria(), startPageButton.getOnAction());
                break;

            case CREATE_ADVERT:
                openCreateAdvert();
                break;

            case SHOW_MESSAGE:
                showMessage(startPageButton.getMessage(), startPageButton.getSubAction());
                break;

            case OPEN_FEEDBACK:
                openFeedback();
                break;

            case OPEN_URL:
                // The button message, if there is one, is shown as a toast before the URL viewer
                // starts.
                showToast(startPageButton.getMessage());
                openUrl(startPageButton.getUrl());
                break;

            default:
                break;
        }
    }

    /**
     * Empty messages are skipped. Messages longer than 100 characters stay up longer: 101
     * characters gives LENGTH_LONG, while exactly 100 gives LENGTH_SHORT.
     */
    private void showToast(final String message) {
        if (!Assert.isEmpty(message)) {
            final boolean showLong = message.length() > 100;
            Toast.makeText(
                    this,
                    message,
                    !showLong ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * Reads the category id from the button's search criteria, under the key held in a string
     * resource, and builds a minimal Category named after the button. If the id is missing or not
     * a number, the browser opens with a null category. Advert counts are hidden in both cases.
     */
    private void openCategoryBrowser(final StartPageButton startPageButton) {
        final String categoryId = startPageButton.getSearchCriteria()
                .get(getString(R.string.REST_SEARCH_PARAM_CATEGORYID));

        Category category = null;

        if (Assert.isNotEmpty(categoryId)) {
            try {
                category = new Category();
                category.setCategoryId(Long.parseLong(categoryId));
                category.setName(startPageButton.getName());
                category.setFullName(Collections.singletonList(startPageButton.getName()));
            } catch (final NumberFormatException e) {
                Log.w(TAG, "Could not parse categoryId = " + categoryId);
                // The Category object was already created before the parse failed, so it has to be
                // reset here; otherwise a category with no valid id would be passed on.
                category = null;
            }
        }

        final BrowseCategoriesActivity.IntentExtras browseCategoriesExtras =
                new BrowseCategoriesActivity.IntentExtras();

        browseCategoriesExtras.setCategory(category);
        browseCategoriesExtras.setHideAdvertCount(true);

        final Intent intent = new Intent(getApplicationContext(), BrowseCategoriesActivity.class);
        intent.putExtra(
                "BrowseCategoriesActivity_IntentExtras",
                browseCategoriesExtras);

        startActivity(intent);
    }

    private void openNewNearSearch(final Map<String, String> searchParams) {
        final Intent intent = SearchNearActivity.getNewNearSearchIntent(
                getApplicationContext(),
                searchParams);
        startActivity(intent);
    }

    /**
     * Starts from the persisted search parameters and adds the button's criteria on top. The
     * result is kept out of the recent-searches list because it came from a start-page button, not
     * from the user.
     */
    private void openSearch(
            final Map<String, String> searchParams,
            final StartPageAction onAction) {

        final AdvertSearchResultsActivity.IntentExtrasSearch intentExtras = AdvertSearchResultsActivity.IntentExtrasSearch
            .forSearchWithPersistentParams();

        intentExtras.appendSearchParams(searchParams);
        intentExtras.setAddToRecentSearches(false);

        final Intent intent = new Intent(this, AdvertSearchResultsActivity.class);
        intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
        startActivity(intent);
    }

    private void openCreateAdvert() {
        final Intent intent = new Intent(this, CreateAdvertActivity.class);
        // REORDER_TO_FRONT brings an existing CreateAdvertActivity in the task to the front
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * OK only dismisses the dialog. When a sub-action exists, a neutral button labelled with its
     * name runs it through handleOnClick, so the sub-action can be any start-page action,
     * including another message.
     */
    private void showMessage(final String message, final StartPageButton subAction) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(message)
            .setPositiveButton(
                R.string.dialog_infoDialog_okButton,
                DialogUtils.DISMISS_ON_CLICK);

        if (subAction != null) {
            alertDialog.setNeutralButton(
                subAction.getName(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handleOnClick(subAction);
                    }

                });
        }

        alertDialog.create().show();
    }

    private void openFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    private void openUrl(final Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // searchItem stays null until the options menu has been created. Collapsing the search
        // view here means it is not still expanded when the user comes back.
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    @Override
    protected void onResumeInternal() {
        super.onResumeInternal();

        setActivitySubtitle(prepareActivitySubtitle());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The configuration is fetched again each time the activity becomes visible. The loading
        // indicator is handed to the request so it can show progress, and this activity is passed
        // to the result handler.
        new GetStartPageConfigurationRequest().submit(new DefaultRequestResultHandler<StartPageConfiguration>(this) {
            @Override
            public void handleResult(final StartPageConfiguration result) {
                onConfigurationReceive(result);
            }
        }, loadingIndicator);
    }

    /**
     * Each result gets a new adapter that wraps the returned button list. Passing false to
     * swapAdapter keeps the existing item views for reuse instead of removing and recycling them
     * all.
     */
    public void onConfigurationReceive(final StartPageConfiguration startPageConfiguration) {
        final StartPageButtonListAdapter adapter = new StartPageButtonListAdapter(startPageConfiguration.getButtons());
        gridView.swapAdapter(adapter, false);
    }

    @Override
    protected boolean onCreateOptionsMenuInternal(final Menu menu) {
        getMenuInflater().inflate(R.menu.start_page, menu);

        searchItem = menu.findItem(R.id.startPage_menuItem_search);
        // The menu item's action view must be the support SearchView for this cast to succeed.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.startPage_search_queryHint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String keywords) {

                final AdvertSearchResultsActivity.IntentExtrasSearch intentExtras = AdvertSearchResultsActivity.IntentExtrasSearch
                    .forSearchWithPersistentParams();
                intentExtras.setKeywords(keywords);

                final Intent intent = new Intent(StartPageActivity.this, AdvertSearchResultsActivity.class);
                intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
                startActivity(intent);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    protected boolean onPrepareOptionsMenuInternal(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // The selection screen opens preset with the remembered region and radius and accepts an
        // empty location, so the user can clear the region.
        if (item.getItemId() == R.id.startPage_menuItem_regionSelection) {
            final Intent intent = new Intent(this, GeoAndRadiusSelectionActivity.class);
            intent.putExtra(
                    "GeoAndRadiusSelectionActivity_IntentExtras",
                    new GeoAndRadiusSelectionActivity.IntentExtras()
                        .setGeoObjectOrName(GeoObjectOrName.fromName(persistentSearchParams.getLastSearchedRegion()))
                        .setRadius(persistentSearchParams.getLastSearchedRadius())
                        .setAllowEmptyGeo(true));
            // The request code is matched again in onActivityResultInternal.
            startActivityForResult(intent, GeoAndRadiusSelectionActivity.REQUEST_CODE_GEO_SELECTION);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean onActivityResultInternal(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        boolean handled = false;

        // Only an OK result for the region request is applied. Everything else returns false and
        // counts as not handled.
        if (requestCode == GeoAndRadiusSelectionActivity.REQUEST_CODE_GEO_SELECTION
            && resultCode == RESULT_OK) {

            final GeoAndRadiusSelectionActivity.IntentExtras extras = (GeoAndRadiusSelectionActivity.IntentExtras) data
                    .getSerializableExtra("GeoAndRadiusSelectionActivity_IntentExtras");

            if (extras != null) {
                // The new region name and radius are persisted here. The subtitle shows them the
                // next time onResumeInternal rebuilds it.
                persistentSearchParams.setLastSearchedRegionAndRadius(
                        extras.getGeoObjectOrName().getName(),
                        extras.getRadius());
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Holds the configuration's button list by reference, so the list size is the item count and
     * positions index straight into it.
     */
    private final class StartPageButtonListAdapter extends RecyclerView.Adapter<StartPageActivity.ViewHolder> {

        private final List<StartPageButton> startPageItems;

        public StartPageButtonListAdapter(final List<StartPageButton> startPageItems) {
            this.startPageItems = startPageItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.start_page_button_item, null, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.setStartPageButton(startPageItems.get(position));
        }

        @Override
        public int getItemCount() {
            return startPageItems.size();
        }

    }

    /**
     * An inner, non-static class so clicks can reach handleOnClick. It remembers the bound button,
     * and rebinding a recycled holder replaces it, so a tap always acts on the button currently
     * shown.
     */
    private class ViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        private MarktImageView image;
        private TextView label;

        private StartPageButton startPageButton;

        public ViewHolder(final View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.startPageButtonItem_label);
            image = (MarktImageView) itemView.findViewById(R.id.startPageButtonItem_image);

            itemView.setOnClickListener(this);
        }

        public final void setStartPageButton(final StartPageButton startPageButton) {
            this.startPageButton = startPageButton;

            image.setImageOriginalFormat(startPageButton.getImage());

            // When there is no name the label is set to GONE, so an image-only button takes up no
            // label space.
            if (startPageButton.getName() != null) {
                label.setVisibility(View.VISIBLE);
                label.setText(startPageButton.getName());
            } else {
                label.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(final View v) {
            handleOnClick(startPageButton);
        }

    }

}
