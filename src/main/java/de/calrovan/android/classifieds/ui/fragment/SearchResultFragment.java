/*
 * Shows advert search results in a staggered-grid RecyclerView and routes taps, bookmark toggles
 * and paging results back to the host. onCreateView builds the list. initWithAdvertsSource then
 * attaches an AdvertResultAdapter that draws from a SearchRequestSource and reports results
 * through the handler created in onAttach. That handler passes each result to the
 * OnSearchResultListener as either a new search or a load-more page. The adapter puts a
 * toolbar-height spacer at position 0 and, when setSearchKeywords has built a search ad view, that
 * ad at position 1. Advert indices are shifted by however many of these leading rows are present
 * at the moment of the call.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.RefreshableFragment;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.recyclerview.AdvertRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.recyclerview.FooterableRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.recyclerview.SpacingItemDecoration;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.ui.widget.SearchResultsLoadingFooter;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.BookmarkAdvertManager;
import de.calrovan.android.classifieds.utils.MainThreadHelper;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.UUID;

public class SearchResultFragment extends RefreshableFragment {

    /**
     * Uses the PulseFactory locale with at most one fraction digit, so 12.34 formats as "12.3" and
     * 3.0 as "3". setAdvert fetches it through get() each time it is used.
     */
    private static final MainThreadHelper<NumberFormat> DISTANCE_FORMATTER;
    static {
        NumberFormat distanceFormatter = DecimalFormat.getNumberInstance(PulseFactory.getLocale());
        distanceFormatter.setMaximumFractionDigits(1);
        DISTANCE_FORMATTER = MainThreadHelper.create(distanceFormatter);
    }

    /**
     * Both are fetched once when the fragment instance is constructed and are shared by the
     * adapter and the view holders.
     */
    private final ConfigurationManager configurationManager = PulseFactory.getConfigurationManager();
    private final PersistentSearchParams persistentSearchParams = PulseFactory.getPersistentSearchParams();

    /**
     * Non-null only between onAttach and onDetach. initWithAdvertsSource hands whatever value it
     * holds at that moment to the adapter.
     */
    private RequestResultHandler<IAdvertSearchResult> resultHandler;
    /**
     * Null until initWithAdvertsSource runs, which is why onResume and relayoutResults check it
     * before notifying.
     */
    private AdvertResultAdapter adapter;

    /**
     * Created in onCreateView. relayoutResults uses it without a null check, so that method needs
     * the view to exist.
     */
    private StaggeredGridLayoutManager resultLayoutManager;

    /**
     * When non-null, the adapter inserts an extra full-span row at position 1 and shifts every
     * advert position by one more.
     */
    @Nullable
    private SearchAdView afsAdView;

    private OnSearchResultListener onSearchResultListener;

    private RecyclerView recyclerView;

    /**
     * Target of the fixed forwarding listener installed in onCreateView. It can be replaced or set
     * to null at any time without touching the RecyclerView.
     */
    private RecyclerView.OnScrollListener onScrollListener;

    /**
     * Kept so onDestroyView can remove exactly the listener that onActivityCreated added to the
     * shared activity toolbar.
     */
    private View.OnLayoutChangeListener toolbarLayoutChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.advert_search_result_fragment, container, false);

        // The span count is fixed here from the current preferences. Later preference changes only
        // take effect through relayoutResults.
        resultLayoutManager = new StaggeredGridLayoutManager(getColumnCount(), StaggeredGridLayoutManager.VERTICAL);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.advertSearchResult_recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(resultLayoutManager);
        // Converts 4 dp to pixels before giving it to the decoration, so the gap between cards
        // scales with screen density.
        recyclerView.addItemDecoration(new SpacingItemDecoration(Application.pxFromDps(4)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Registered once for the view's lifetime. It forwards to whatever onScrollListener holds
        // at scroll time, so setOnScrollListener works whether it is called before or after the
        // view exists.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(onScrollListener != null) {
                    onScrollListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
        // Stored for initWithAdvertsSource, which attaches the adapter later. That method
        // therefore needs onCreateView to have run first.
        this.recyclerView = recyclerView;

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // request layout, as it might be necessary to display/hide adverts marked status
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns one column only when the user prefers it. Otherwise the calculated count is raised
     * to at least 2, so a calculated 1 gives 2 and a calculated 3 stays 3.
     */
    private int getColumnCount() {
        int columnCount;
        if(persistentSearchParams.isOneColumnPreferred()) {
            columnCount = 1;
        } else {
            int calculatedColumnCount = persistentSearchParams.calculateColumnCount();
            columnCount = Math.max(2, calculatedColumnCount);
        }
        return columnCount;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses the attaching activity as its context. Only the success path is overridden here;
        // other outcomes go to DefaultRequestResultHandler.
        this.resultHandler = new DefaultRequestResultHandler<IAdvertSearchResult>(activity,
                new DefaultRequestResultHandler.DefaultHandlingOptions().setOnRetryCancelFinishActivity(false)) {
            @Override
            public void handleResult(IAdvertSearchResult results) {
                // An offset of 0 marks a fresh search, so offset 0 calls onNewSearchResult and
                // offset 20 calls onLoadMoreResult. With no listener set, the result is dropped.
                boolean newSearch = results.getOffset() == 0;

                if(onSearchResultListener != null) {
                    if(newSearch) {
                        onSearchResultListener.onNewSearchResult(results);
                    } else {
                        onSearchResultListener.onLoadMoreResult(results);
                    }
                }
            }
        };
    }

    /**
     * Uses getActivity() as the context and getResources() for colours, so it must be called while
     * the fragment is attached.
     */
    public void setSearchKeywords(String keywords) {
        prepareAfsAdView(keywords, getActivity());
    }

    /**
     * Builds an ad view only when both configuration flags are on and the keywords are non-empty.
     * In any other case afsAdView keeps whatever value it already had.
     */
    private void prepareAfsAdView(String keywords, Context context) {
        Configuration configuration = configurationManager.getConfiguration();
        if(configuration.isAdvertisingEnabled() && configuration.isSearchResultAdvertEnabled()) {
            if(!Assert.isEmpty(keywords)) {
                // Each qualifying call creates a new view, replacing the reference to any earlier
                // one.
                afsAdView = new SearchAdView(context);
                afsAdView.setAdSize(AdSize.LARGE_BANNER);
                afsAdView.setAdUnitId(context.getString(R.string.afsSearchAdvertisement_adUnitId));

                // Header, description and background colours come from the app's own colour
                // resources, so the ad row matches the result cards around it.
                SearchAdRequest afsRequest = new SearchAdRequest.Builder()
                        .setQuery(keywords)
                        .setHeaderTextColor(getResources().getColor(R.color.text_color))
                        .setDescriptionTextColor(getResources().getColor(R.color.text_color))
                        .setBackgroundColor(getResources().getColor(R.color.app_background_slightly_darker))
                        .build();
                afsAdView.loadAd(afsRequest);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any adapter created after this point receives a null handler.
        this.resultHandler = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be a ToolbarActivity.
        Toolbar toolbar = ((ToolbarActivity)getActivity()).getToolbar();
        toolbarLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses the toolbar's bottom edge as the refresh indicator's Y offset. A toolbar
                // ending at 168 px puts the indicator at 168 px, so it appears below the toolbar
                // and moves with it.
                getSwipeToRefreshIndicator().setRefreshIndicatorYOffset(bottom);
            }
        };
        // Paired with the removal in onDestroyView. Otherwise the toolbar would keep calling into
        // a fragment whose view is gone.
        toolbar.addOnLayoutChangeListener(toolbarLayoutChangeListener);
    }

    @Override
    public void onDestroyView() {
        // getActivity() can be null at this point, so removal is skipped then. The field is
        // cleared so a second call does nothing.
        if(toolbarLayoutChangeListener != null && getActivity() != null) {
            ((ToolbarActivity)getActivity()).getToolbar().removeOnLayoutChangeListener(toolbarLayoutChangeListener);
            toolbarLayoutChangeListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Replaces any earlier adapter. The 4 is passed as the loadMoreThreshold, and the current
     * resultHandler is captured at this moment.
     */
    public void initWithAdvertsSource(SearchRequestSource searchRequestSource, List<Advert> initialAdverts, OnLoadingStateChangeListener... loadingStateChangeListeners) {
        adapter = new AdvertResultAdapter(searchRequestSource, initialAdverts, resultHandler, 4, loadingStateChangeListeners);
        recyclerView.setAdapter(adapter);

        if(Assert.isEmpty(initialAdverts)) {
            // auto-load adverts when received empty initial adverts list
            adapter.loadMoreAdverts();
        }
    }

    /**
     * Changes the span count only when it actually differs. It always rebinds, because
     * getItemViewTypeInternal picks each advert's layout from the span count and detail level, and
     * those may have changed.
     */
    public void relayoutResults() {
        int columnCount = getColumnCount();
        if(resultLayoutManager.getSpanCount() != columnCount) {
            resultLayoutManager.setSpanCount(columnCount);
        }
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnSearchResultListener(OnSearchResultListener onSearchResultListener) {
        this.onSearchResultListener = onSearchResultListener;
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * A fixed 15 that depends neither on the column count nor on any preference.
     */
    public int getPreferredAdsPerPage() {
        return 15;
    }


    /**
     * An inner class because it reads the fragment's adapter, activity and persistentSearchParams.
     */
    private final class AdvertViewHolder extends RecyclerView.ViewHolder {

        /**
         * title, titleWhenImage, titleWhenNoImage, date, location and category may be missing from
         * a layout and are null-checked in setAdvert. image, price, distance and both badge views
         * are used without checks, so every advert layout must contain them.
         */
        private final MarktImageView image;
        private final TextView title;
        private final TextView titleWhenImage;
        private final TextView titleWhenNoImage;
        private final TextView distance;
        private final TextView date;
        private final TextView location;
        private final TextView price;
        private final TextView category;
        private final View starredAdvertView;
        private final View newAdvertView;

        private final Toolbar advertCardToolbar;
        private final MenuItem bookmarkMenuItem;

        /**
         * Null while the holder is unbound, recycled or being rebound. The bookmark menu and the
         * toggle callback check it to decide whether to act.
         */
        private Advert mAdvert;

        AdvertViewHolder(View itemView) {
            super(itemView);

            this.image = (MarktImageView) itemView.findViewById(R.id.advertCard_image);
            this.title = (TextView) itemView.findViewById(R.id.advertCard_title);
            this.titleWhenImage = (TextView) itemView.findViewById(R.id.advertCard_title_when_image);
            this.titleWhenNoImage = (TextView) itemView.findViewById(R.id.advertCard_title_when_no_image);
            this.distance = (TextView) itemView.findViewById(R.id.advertCard_distance);
            this.date = (TextView) itemView.findViewById(R.id.advertCard_date);
            this.location = (TextView) itemView.findViewById(R.id.advertCard_location);
            this.price = (TextView) itemView.findViewById(R.id.advertCard_price);
            this.category = (TextView) itemView.findViewById(R.id.advertCard_category);
            this.starredAdvertView = itemView.findViewById(R.id.advertCard_isStarred);
            this.newAdvertView = itemView.findViewById(R.id.advertCard_isNew);
            this.advertCardToolbar = (Toolbar) itemView.findViewById(R.id.advertCard_toolbar);
            // Each holder inflates its own copy of the menu. The bookmark item looked up on the
            // next line must exist in that menu.
            this.advertCardToolbar.inflateMenu(R.menu.advert_card_toolbar_menu);
            this.bookmarkMenuItem = this.advertCardToolbar.getMenu().findItem(R.id.advertCardToolbar_menu_bookmark);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchOnResultItemSelected();
                }
            };
            itemView.setOnClickListener(onClickListener);
            // The item view and the inner card get the same listener, so a tap on either opens the
            // details screen.
            itemView.findViewById(R.id.advertCard_card).setOnClickListener(onClickListener);

            advertCardToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = false;
                    switch(menuItem.getItemId()) {
                        // Reports the click as handled only when an advert is bound. Otherwise it
                        // returns false and nothing is toggled.
                        case R.id.advertCardToolbar_menu_bookmark:
                            if(mAdvert != null) {
                                toggleMarkedAdvert();
                                handled = true;
                            }
                            break;
                    }
                    return handled;
                }
            });
        }

        /**
         * Does nothing without an activity or when the tapped row is not an advert. Otherwise it
         * stores the loaded adverts, the index and the source under a UUID, and the details
         * activity receives only that UUID.
         */
        private void dispatchOnResultItemSelected() {
            Activity activity = getActivity();
            if(activity != null) {
                int advertPosition = getAdvertPosition();
                if(advertPosition != AdvertResultAdapter.NO_ADVERT_POSITION) {
                    UUID shortcutId = PulseFactory.getAdvertsSourceShortcut().set(adapter.getLoadedAdverts(), advertPosition,
                            adapter.getSearchRequestSource());

                    Intent intent = new Intent(activity.getApplicationContext(), AdvertDetailsActivity.class);
                    intent.putExtra("AdvertDetailsActivity_IntentExtras", new AdvertDetailsActivity.IntentExtras(shortcutId));
                    activity.startActivityForResult(intent, AdvertDetailsActivity.REQUEST_CODE_ADVERT_DETAILS);
                }
            }
        }

        /**
         * Converts the adapter position into an advert index. With the ad row shown the offset is
         * 2, so position 5 becomes advert 3 and position 1 becomes NO_ADVERT_POSITION, as does any
         * negative position.
         */
        private int getAdvertPosition() {
            int startOffset = adapter.getAdditionalItemsCountAtStart();
            int position = getPosition();
            return position < startOffset ? AdvertResultAdapter.NO_ADVERT_POSITION : position - startOffset;
        }

        void setAdvert(Advert advert) {
            this.mAdvert = null; // ensure pending bookmark callbacks aren't applied while the new advert is bound

            // Shows only the first image, and only when the advert has images and the user has
            // image loading enabled.
            boolean loadImage = advert.hasImages() && persistentSearchParams.isLoadResultImages();

            if(loadImage) {
                image.setImageOriginalFormat(advert.getImages().get(0));
                image.setVisibility(View.VISIBLE);
            } else {
                // Clears the image so a recycled card never shows the previous advert's picture.
                image.setImage(null);
                image.setVisibility(View.GONE);
            }

            if(title != null) {
                title.setText(advert.getSubject());
            }
            if(titleWhenImage != null) {
                titleWhenImage.setText(advert.getSubject());
                // The two title variants are complementary, so exactly one of them is visible for
                // any given value of loadImage.
                titleWhenImage.setVisibility(loadImage ? View.VISIBLE : View.GONE);
            }
            if(titleWhenNoImage != null) {
                titleWhenNoImage.setText(advert.getSubject());
                titleWhenNoImage.setVisibility(loadImage ? View.GONE : View.VISIBLE);
            }
            if(date != null) {
                date.setText(advert.getActivatedOn().getFormattedDate());
            }
            if(location != null) {
                // A null city leaves a trailing space after the zipcode, so zipcode 10115 with no
                // city shows "10115 ".
                location.setText(advert.getZipcode() + " " + (advert.getCity() == null ? "" : advert.getCity()));
            }

            String priceString = advert.getPriceInfo().toFormattedString();
            // An empty formatted price hides the view entirely rather than showing a blank line.
            if(Assert.isEmpty(priceString)) {
                price.setText(null);
                price.setVisibility(View.GONE);
            } else {
                price.setText(priceString);
                price.setVisibility(View.VISIBLE);
            }

            if(category != null) {
                category.setText(advert.getCategory().getFormattedFullName());
            }

            // A null distance hides the view. 12.34 km shows "12.3 km", and 3.0 shows "3 km".
            Double distanceInKm = advert.getDistance();
            if(distanceInKm != null) {
                distance.setText(DISTANCE_FORMATTER.get().format(distanceInKm) + " km");
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }

            updateBookmarkIndicators(advert);

            // Assigned last, so bookmark clicks and callbacks only see this advert once every view
            // reflects it.
            this.mAdvert = advert;
        }

        private void updateBookmarkIndicators(Advert advert) {
            // The menu title names the action available now: a marked advert offers unbookmark, an
            // unmarked one offers bookmark.
            bookmarkMenuItem.setTitle(advert.isMarked() ? R.string.advertCard_toolbar_menuItem_unbookmarkAdvert
                    : R.string.advertCard_toolbar_menuItem_bookmarkAdvert);
            updateBadges(advert);
        }

        private void updateBadges(Advert advert) {
            // The two badges are mutually exclusive. The star wins, and "new" shows only for an
            // unmarked advert that is new.
            if(advert.isMarked()) {
                starredAdvertView.setVisibility(View.VISIBLE);
                newAdvertView.setVisibility(View.GONE);
            } else {
                starredAdvertView.setVisibility(View.GONE);
                newAdvertView.setVisibility(advert.isNew() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Called when the holder is recycled. Clearing mAdvert makes late bookmark callbacks
         * ignore this holder, and clearing the image lets the picture be dropped.
         */
        void releaseAdvert() {
            this.mAdvert = null;
            image.setImage(null);
        }

        public void toggleMarkedAdvert() {
            // The callback may arrive after the holder has been rebound. Comparing identity with
            // mAdvert skips the update unless this holder still shows the same advert object. The
            // owner's cached advert list is then invalidated, keyed by the owner id as a string.
            PulseFactory.getBookmarkAdvertManager().toggleBookmark(this.mAdvert, new BookmarkAdvertManager.OnToggleAdvertBookmarkListener() {
                @Override
                public void onToggleAdvertBookmark(Advert advert) {
                    if(advert == mAdvert) {
                        updateBookmarkIndicators(advert);
                        if(advert.getOwnerId() != null) {
                            PulseFactory.getUsersAdvertsCache().invalidate(String.valueOf(advert.getOwnerId()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the non-advert header rows. onBindViewHolderInternal never binds anything to these.
     */
    private static final class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Builds a 50 dp spacer that spans all columns, pushing the first advert row down by that
         * height.
         */
        private static RecyclerView.ViewHolder createToolbarPaddingFullSpanViewHolder(Context context) {
            int toolbarHeight = Application.pxFromDps(50);
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, toolbarHeight);
            layoutParams.setFullSpan(true);
            Space view = new Space(context);
            view.setMinimumHeight(toolbarHeight);
            view.setLayoutParams(layoutParams);
            return new SimpleViewHolder(view);
        }

        /**
         * Wraps the fragment's single ad view in a full-span row sized to the ad's content.
         */
        private static RecyclerView.ViewHolder createAfsSearchResultAdvertisementFullSpanViewHolder(View searchAdView) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            searchAdView.setLayoutParams(layoutParams);
            return new SimpleViewHolder(searchAdView);
        }
    }

    private static final class LoadingFooterFullSpanViewHolder extends FooterableRecyclerViewAdapter.FooterViewHolder {

        /**
         * The cast holds because the constructor always passes the view built by createView.
         */
        private final SearchResultsLoadingFooter loadingFooterView = (SearchResultsLoadingFooter)itemView;

        public LoadingFooterFullSpanViewHolder(Context context, AdvertRecyclerViewAdapter.ResultLoadingState resultLoadingState, View.OnClickListener refineSearchButtonClickListener) {
            super(createView(context, resultLoadingState, refineSearchButtonClickListener));
        }

        /**
         * The footer starts with the adapter's current loading state. onBindFooter keeps it up to
         * date afterwards.
         */
        private static final SearchResultsLoadingFooter createView(Context context, AdvertRecyclerViewAdapter.ResultLoadingState resultLoadingState, View.OnClickListener refineSearchButtonClickListener) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            SearchResultsLoadingFooter view = new SearchResultsLoadingFooter(context);
            view.onResultLoadingStateChanged(resultLoadingState);
            view.setRefineSearchButtonClickListener(refineSearchButtonClickListener);
            view.setLayoutParams(layoutParams);
            return view;
        }
    }

    private final class AdvertResultAdapter extends AdvertRecyclerViewAdapter<RecyclerView.ViewHolder> {

        /**
         * Returned by getAdvertPosition for rows that precede the adverts.
         */
        public static final int NO_ADVERT_POSITION = -1; // a position which doesn't refer to an advert

        public AdvertResultAdapter(SearchRequestSource searchRequestSource, List<Advert> initialAdverts,
                                   RequestResultHandler<IAdvertSearchResult> resultHandler, int loadMoreThreshold,
                                   OnLoadingStateChangeListener... changeListeners) {
            super(searchRequestSource, initialAdverts, resultHandler, loadMoreThreshold, null, changeListeners);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolderInternal(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // View types are resource ids. The two header rows use item ids, and advert rows use
            // the layout id itself, which the else branch inflates directly.
            if(viewType == R.id.markt_searchResult_toolbarPaddingFullSpanItem) {
                holder = SimpleViewHolder.createToolbarPaddingFullSpanViewHolder(parent.getContext());

            } else if(viewType == R.id.markt_searchResult_afsSearchResultAdvertisementFullSpanItem) {
                holder = SimpleViewHolder.createAfsSearchResultAdvertisementFullSpanViewHolder(afsAdView);

            } else {
                // advert list item
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                holder = new AdvertViewHolder(view);
            }

            return holder;
        }

        @Override
        public int getItemViewTypeInternal(int position) {
            int viewType;
            // Position 0 is always the spacer, and position 1 is the ad only while afsAdView
            // exists. All other rows use a layout chosen from the detail level and the current
            // span count.
            if(position == 0) {
                viewType = R.id.markt_searchResult_toolbarPaddingFullSpanItem;

            } else if(displayAfsAdvertisement() && position == 1) {
                viewType = R.id.markt_searchResult_afsSearchResultAdvertisementFullSpanItem;

            } else {
                viewType = persistentSearchParams.getResultDetailLevel().getViewTypeId(resultLayoutManager.getSpanCount());
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            // Adds the leading header rows to the count reported by the base adapter.
            return super.getItemCount() + getAdditionalItemsCount();
        }

        @Override
        public void onBindViewHolderInternal(RecyclerView.ViewHolder holder, int position) {
            if(position == 0 || (displayAfsAdvertisement() && position == 1)) {
                // nothing to bind

            } else {
                // Subtracts the 1 or 2 header rows, so with the ad shown, position 2 binds advert
                // 0.
                int advertPosition = position - getAdditionalItemsCountAtStart();
                Advert advert = getItem(advertPosition);

                ((AdvertViewHolder)holder).setAdvert(advert);
            }
        }

        @Override
        protected FooterViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            // The footer's refine button forwards to the listener and does nothing if none is set.
            return new LoadingFooterFullSpanViewHolder(parent.getContext(), getLoadingState(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onSearchResultListener != null) {
                        onSearchResultListener.onRefineSearchButtonClicked();
                    }
                }
            });
        }

        @Override
        protected void onBindFooter(FooterViewHolder footerViewHolder) {
            ((LoadingFooterFullSpanViewHolder)footerViewHolder).loadingFooterView.onResultLoadingStateChanged(getLoadingState());
        }

        @Override
        public void onViewRecycledInternal(RecyclerView.ViewHolder holder) {
            // Only advert rows hold an advert and an image that need releasing.
            if(holder instanceof AdvertViewHolder) {
                ((AdvertViewHolder)holder).releaseAdvert();
            }
        }

        @Override
        protected void notifyAdvertRangeInserted(int advertPositionStart, int count) {
            // Shifts advert indices by the header rows. With the ad shown, inserting 20 adverts
            // after 40 notifies 20 items starting at adapter position 42.
            notifyItemRangeInserted(getAdditionalItemsCountAtStart() + advertPositionStart, count);
        }

        private int getAdditionalItemsCountAtStart() {
            // One spacer, plus one more row when the ad is shown.
            return displayAfsAdvertisement() ? 2 : 1;
        }
        private int getAdditionalItemsCount() {
            // Equals the leading count, so no trailing rows are added to the count here.
            return getAdditionalItemsCountAtStart();
        }

        private boolean displayAfsAdvertisement() {
            // Evaluated on every call, so setting afsAdView changes positions straight away.
            return afsAdView != null;
        }
    }

    /**
     * Implemented by the host. It receives new-search and load-more results separately, plus taps
     * on the footer's refine button.
     */
    public interface OnSearchResultListener {
        void onNewSearchResult(IAdvertSearchResult searchResult);
        void onLoadMoreResult(IAdvertSearchResult loadMoreResult);
        void onRefineSearchButtonClicked();
    }
}
