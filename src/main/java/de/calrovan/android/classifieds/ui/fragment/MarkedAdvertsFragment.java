/*
 * Shows the user's bookmarked adverts in a list, lets them open an advert's details with a tap,
 * and lets them select several rows by long-press and remove their bookmarks. Each onResume, and
 * each swipe-to-refresh, builds a fresh MarkedAdvertsAdapter, swaps it into the RecyclerView and
 * asks it to load bookmarks. A long-press starts a support action mode whose callback shares one
 * MultiSelector with every row holder. The delete action collects the selected advert ids, sends
 * them to the bookmark manager and reloads the list when it reports success. onCreateView must run
 * before onResume, because loading needs the list view and the empty view it sets.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.RefreshableFragment;
import de.calrovan.android.classifieds.ui.ToolbarActivity;
import de.calrovan.android.classifieds.ui.recyclerview.AdvertRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.recyclerview.DividerItemDecoration;
import de.calrovan.android.classifieds.ui.recyclerview.FooterableRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;
import de.calrovan.android.classifieds.ui.util.SwappingHolderUtils;
import de.calrovan.android.classifieds.ui.widget.LoadingDialog;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.ui.widget.MarktImageView;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.BookmarkAdvertManager;
import de.calrovan.android.classifieds.utils.MainThreadHelper;
import de.calrovan.android.classifieds.utils.RequestChain;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetBookmarksRequestParams;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fragment delivering the adverts that have been marked.
 */
public class MarkedAdvertsFragment extends RefreshableFragment {

    private static final MainThreadHelper<NumberFormat> DISTANCE_FORMATTER;

    static {
        // Formats with the locale from PulseFactory and keeps at most one fraction digit, so 2.36
        // becomes 2.4, written with that locale's decimal separator.
        NumberFormat distanceFormat = DecimalFormat.getNumberInstance(PulseFactory.getLocale());
        distanceFormat.setMaximumFractionDigits(1);
        DISTANCE_FORMATTER = MainThreadHelper.create(distanceFormat);
    }

    /**
     * The action mode that is active over the marked adverts elements.
     */
    private ActionMode actionMode;
    
    /**
     * The callback used for the {@linkplain #actionMode}.
     */
    private ActionMode.Callback actionModeCallback;

    /**
     * Fetched once, when the fragment instance is constructed, and used for every delete request.
     */
    private final BookmarkAdvertManager bookmarkAdvertManager = PulseFactory.getBookmarkAdvertManager();
    /**
     * Replaced by a new instance on every load, so code must read this field at use time and not
     * keep an old reference.
     */
    private MarkedAdvertsAdapter adapter;

    /**
     * Handed to each new adapter, which receives it as a constructor argument; it is set in
     * onCreateView before any adapter is built.
     */
    private View emptyView;
    private RecyclerView markedAdvertsList;

    /**
     * One selector is shared by the action mode callback and every ViewHolder, so selection state
     * and selection mode are the same for all rows.
     */
    private MultiSelector multiSelector;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        
        // The adapter is not attached here. onResume attaches it later, which is why
        // markedAdvertsList has to be assigned in this method first.
        View result = inflater.inflate(R.layout.myfavorites_marked_adverts, container, false);
        emptyView = result.findViewById(R.id.myFavorites_markedAdverts_label_noAdverts);
        RecyclerView recyclerView = (RecyclerView) result.findViewById(R.id.myFavorites_markedAdverts_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        this.markedAdvertsList = recyclerView;
        multiSelector = new MultiSelector();
        // Built once per view. Its menu items act on whatever rows the shared multiSelector has
        // selected at the moment of the click.
        actionModeCallback = new ModalMultiSelectorCallback(multiSelector) {
            
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Calling the library's base implementation first keeps its own setup of the
                // selector before the menu is inflated.
                super.onCreateActionMode(actionMode, menu);
                getActivity().getMenuInflater().inflate(R.menu.marked_adverts_action_menu, menu);
                return true;
            }
            
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                super.onDestroyActionMode(actionMode);
                // Clearing the selection and nulling the field lets the next long-press start a
                // fresh action mode, because the long-press handler only starts one when
                // actionMode is null.
                multiSelector.clearSelections();
                MarkedAdvertsFragment.this.actionMode = null;
            }
            
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled;
                switch (menuItem.getItemId()) {
                case R.id.markedAdverts_actionMode_delete:
                    // Selections are matched against loaded adverts by list index, with item id 0
                    // passed for every row. A selected row at position 3 therefore yields the id
                    // of the fourth loaded advert.
                    ArrayList<String> selectedAdvertIds = new ArrayList<String>();
                    List<Advert> adverts = adapter.getLoadedAdverts();
                    for (int i = 0; i < adverts.size(); i++) {
                        if (multiSelector.isSelected(i, 0l)) {
                            selectedAdvertIds.add(adverts.get(i).getAdvertId());
                        }
                    }
                    // The request runs with a loading dialog. Only its success handler reloads the
                    // list, so the removed rows stay visible until the new adapter has loaded.
                    bookmarkAdvertManager.deleteBookmarks(selectedAdvertIds, getActivity(),
                            new RequestChain.ResultHandler<Void>() {
                        
                        @Override
                        public void handleResult(Void result) {
                            loadMarkedAdverts();
                        }
                    }, new LoadingDialog(getActivity(),
                            getString(R.string.myFavorites_markedAdverts_loadingDialog_removingBookmarks)));
                    // Clearing the selection right away means updateActionModeTitle counts zero
                    // selections and finishes the action mode. That in turn calls
                    // onDestroyActionMode.
                    multiSelector.clearSelections();
                    updateActionModeTitle();
                    handled = true;
                    break;
                default:
                    handled = false;
                }
                return handled;
            }
        };
        return result;
    }

    /**
     * Footer row of the adapter. It holds the indicator that onBindFooter shows or hides from the
     * loading state.
     */
    private final class LoadingFooterViewHolder extends FooterableRecyclerViewAdapter.FooterViewHolder {

        private final LoadingIndicator loadingIndicator;

        LoadingFooterViewHolder(View itemView) {
            super(itemView);

            this.loadingIndicator = (LoadingIndicator) itemView.findViewById(R.id.loadingIndicator);
        }
    }

    /**
     * Row for one bookmarked advert. It is bound to the shared multiSelector so that its selection
     * state and background follow the selector.
     */
    private final class ViewHolder extends SwappingHolder {
        private final MarktImageView image;
        private final TextView title;
        private final TextView date;
        private final TextView location;
        private final TextView price;

        /**
         * Set on each bind and cleared in recycle.
         */
        private Advert mAdvert;

        ViewHolder(View itemView) {
            super(itemView, multiSelector);
            this.image = (MarktImageView) itemView.findViewById(R.id.markedAdvert_image);
            this.title = (TextView) itemView.findViewById(R.id.markedAdvert_title);
            this.date = (TextView) itemView.findViewById(R.id.markedAdvert_date);
            this.location = (TextView) itemView.findViewById(R.id.markedAdvert_location);
            this.price = (TextView) itemView.findViewById(R.id.markedAdvert_price);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While selection mode is on, tapSelection toggles this row and returns true,
                    // so a tap changes the selection. Otherwise the tap opens the advert details.
                    if (multiSelector.tapSelection(ViewHolder.this)) {
                        updateActionModeTitle();
                    } else {
                        dispatchOnResultItemSelected();
                    }
                }
            });
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    // Only the first long-press starts the action mode. Later long-presses just
                    // add their row to the existing selection.
                    if (actionMode == null) {
                        ToolbarActivity activity = (ToolbarActivity) getActivity();
                        // The cast requires the host activity to be a ToolbarActivity.
                        actionMode = activity.startSupportActionMode(actionModeCallback);
                    }
                    multiSelector.setSelected(ViewHolder.this, true);
                    updateActionModeTitle();
                    return true;
                }
            });
            SwappingHolderUtils.setBackgrounds(this);
        }

        /**
         * Does nothing if the fragment is detached. Otherwise it stores the whole loaded list,
         * this row's position and the request source under a UUID, and puts only that UUID in the
         * intent extras.
         */
        private void dispatchOnResultItemSelected() {
            Activity activity = getActivity();
            if(activity != null){
                UUID shortcutId = PulseFactory.getAdvertsSourceShortcut().set(adapter.getLoadedAdverts(),
                        getPosition(), adapter.getSearchRequestSource());
    
                Intent startDetailsActivityIntent = new Intent(activity.getApplicationContext(),
                        AdvertDetailsActivity.class);
                
                startDetailsActivityIntent.putExtra("AdvertDetailsActivity_IntentExtras",
                        new AdvertDetailsActivity.IntentExtras(shortcutId));
                
                // The request is started on the activity, so the result is delivered to the
                // activity and not to this fragment.
                activity.startActivityForResult(startDetailsActivityIntent, AdvertDetailsActivity.REQUEST_CODE_ADVERT_DETAILS);
            }
        }

        void setAdvert(Advert advert) {
            mAdvert = advert;

            // Only the first image is shown. An advert without images gets a cleared image so that
            // a recycled row shows no old picture.
            if (advert.hasImages()) {
                this.image.setImageOriginalFormat(advert.getImages().get(0));
            } else {
                this.image.setImage(null);
            }
            this.title.setText(advert.getSubject());
            this.date.setText(advert.getActivatedOn().getFormattedDate());
            // A null city is replaced with an empty string, so zipcode 10115 with no city shows as
            // "10115 " with a trailing space.
            this.location.setText(advert.getZipcode() + " " + (advert.getCity() == null ? "" : advert.getCity()));

            String priceString = advert.getPriceInfo().toFormattedString();
            // An empty price string hides the view with GONE, which collapses its space instead of
            // leaving a blank gap.
            if (Assert.isEmpty(priceString)) {
                this.price.setText(null);
                this.price.setVisibility(View.GONE);
            } else {
                this.price.setText(priceString);
                this.price.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Drops the advert reference and the image when RecyclerView recycles the row.
         */
        void recycle() {
            mAdvert = null;
            this.image.setImage(null);
        }
    }

    /**
     * Loads the user's bookmarks through GetBookmarksRequestParams. Its result handler only ends
     * the refresh indicator, and emptyView must already be set when it is constructed.
     */
    private class MarkedAdvertsAdapter extends AdvertRecyclerViewAdapter<ViewHolder> {

        public MarkedAdvertsAdapter(Activity context) {
            super(new GetBookmarksRequestParams(), null, new DefaultRequestResultHandler<IAdvertSearchResult>(context) {
                @Override
                public void handleResult(IAdvertSearchResult result) {
                    setRefreshing(false);
                }
            }, 5, emptyView);
            
        }

        @Override
        public ViewHolder onCreateViewHolderInternal(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.markedadvert_result_item, parent,
                    false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolderInternal(ViewHolder holder, int position) {
            Advert advert = getItem(position);
            holder.setAdvert(advert);
        }

        @Override
        protected FooterableRecyclerViewAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            View loadingFooter = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.myfavorites_marked_adverts_loadingfooter, parent, false);
            return new LoadingFooterViewHolder(loadingFooter);
        }

        @Override
        protected void onBindFooter(FooterableRecyclerViewAdapter.FooterViewHolder footerViewHolder) {
            // The loading indicator is visible only while the adapter reports a load in progress,
            // and gone otherwise.
            AdvertRecyclerViewAdapter.ResultLoadingState loadingState = getLoadingState();

            LoadingFooterViewHolder loadingFooter = (LoadingFooterViewHolder) footerViewHolder;
            loadingFooter.loadingIndicator
            .setVisibility(loadingState.isLoading() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onViewRecycledInternal(ViewHolder holder) {
            holder.recycle();
        }

        /**
         * Removes the row from the adapter's items and animates the removal. It sends no request
         * to the bookmark manager.
         */
        public void unbookmarkAdvert(int i) {
            getItems().remove(i);
            notifyItemRemoved(i);
        }
    }

    @Override
    protected boolean onRefreshRequested(SwipeToRefreshIndicator refreshTriggerView) {
        super.onRefreshRequested(refreshTriggerView);
        // A refresh throws away the current adapter and starts loading from scratch.
        loadMarkedAdverts();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means bookmark changes made elsewhere, for example on the
        // details screen, appear when the user comes back.
        loadMarkedAdverts();
    }

    private void loadMarkedAdverts() {
        adapter = new MarkedAdvertsAdapter(getActivity());
        // Passing true tells RecyclerView to remove and recycle the views of the old adapter, so
        // each of their holders has recycle called through onViewRecycledInternal.
        markedAdvertsList.swapAdapter(adapter, true);
        adapter.loadMoreAdverts();
    }
    
    /**
     * Does nothing outside action mode. For example, going from two selected rows to one sets a
     * title for count 1, and going down to zero also finishes the mode.
     */
    private void updateActionModeTitle() {
        if (actionMode != null) {
            int selectionCount = multiSelector.getSelectedPositions().size();
            actionMode.setTitle(getResources().getQuantityString(
                    R.plurals.myFavorites_markedAdverts_actionModeTitle_selected, selectionCount,
                    selectionCount));
            if (selectionCount == 0) {
                // Nothing selected anymore, so leave the action mode.
                actionMode.finish();
            }
        }
    }

}
