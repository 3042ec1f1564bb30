/*
 * Backs a paged list of mailbox threads for one filter at a time. reset sets the filter, and
 * loadMore asks MailboxManager for the next page. Results come back asynchronously through
 * updateIfMatch, which drops results for other filters or stale pages and may replace the list
 * when a fresh first page arrives. A single MultiSelector, shared with every view holder, tracks
 * multi-selection, and setSelectedThreads restores it by thread id. The loading footer shows a
 * spinner according to loadingState. reset must run before updateIfMatch, loadMore or
 * onLoadingStateChanged, since these read filterParams.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.android.multiselector.MultiSelector;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.mailbox.MailboxFilterParams;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.model.MailboxThreadResult;
import de.calrovan.android.classifieds.ui.recyclerview.FooterableRecyclerViewAdapter;
import de.calrovan.android.classifieds.ui.recyclerview.OnDemandLoadingRecyclerViewArrayAdapter;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MailboxThreadsAdapter extends OnDemandLoadingRecyclerViewArrayAdapter<MailboxThreadResult, MailboxThreadsItemViewHolder> {

    /**
     * Passed to the base class constructor as its load-more threshold.
     */
    private static final int LOAD_MORE_THRESHOLD = 3;

    private final MailboxManager mailboxManager;
    private final OnItemActionListener onItemActionListener;
    private final MultiSelector multiSelector;

    private MailboxFilterParams filterParams;
    /**
     * Taken from the last accepted result. It gates both loadMore and mayHaveMore.
     */
    private boolean hasMoreResults;
    /**
     * The page number this adapter will accept next. It advances by one for each accepted page and
     * goes back to 0 on reset or replace.
     */
    private int nextPage;

    /**
     * Starts as LOADING so the footer spinner shows before the first state callback.
     */
    private OnLoadingStateChangeListener.LoadingState loadingState;

    private View emptyView;

    public enum UpdateResult {
        APPENDED, REPLACED, UNCHANGED
    }

    public interface OnItemActionListener {
        void onItemClicked(MailboxThreadResult threadResult);

        void onSelectionChanged();
    }

    /**
     * Public constructor.
     */
    public MailboxThreadsAdapter(OnItemActionListener onItemActionListener, View emptyView) {
        super(LOAD_MORE_THRESHOLD, null);
        this.mailboxManager = PulseFactory.getMailboxManager();
        this.hasMoreResults = false;
        this.nextPage = 0;
        this.loadingState = OnLoadingStateChangeListener.LoadingState.LOADING;
        // Ids come from thread ids in getItemIdInternal.
        setHasStableIds(true);
        this.onItemActionListener = onItemActionListener;
        this.emptyView = emptyView;

        // One selector is handed to every view holder created here, so selection state lives in
        // the adapter.
        this.multiSelector = new MultiSelector();
    }

    public int getThreadCount() {
        return mItems.size();
    }

    /**
     * Clears items and paging state. The empty view is not touched here; it is updated only when a
     * page is accepted.
     */
    public final void reset(MailboxFilterParams filterParams) {
        Assert.assertNotNull(filterParams);
        this.filterParams = filterParams;
        this.hasMoreResults = false;
        this.nextPage = 0;
        this.mItems.clear();
        notifyDataSetChanged();
    }

    public final boolean hasFilterParams(MailboxFilterParams filterParams) {
        return filterParams.equals(this.filterParams);
    }

    /**
     * A result for the expected page is appended. For a page 0 arriving when nextPage is 3: if it
     * differs from the current start, the list is cleared and replaced by it (REPLACED, nextPage
     * 1). If it matches, nothing is reset and the check below discards it as UNCHANGED. When
     * nextPage is 1, page 0 always replaces without comparison.
     */
    public UpdateResult updateIfMatch(MailboxResult result, MailboxFilterParams filterParams, int page) {
        if (!this.filterParams.equals(filterParams)) {
            // filter does not match
            return UpdateResult.UNCHANGED;
        }

        UpdateResult updateResult = UpdateResult.APPENDED;

        if (page == 0 && this.nextPage != 0) {
            // a first page arrives although pages were already fetched by this adapter
            if ((this.nextPage == 1) || !equalsFirstPage(result)) {
                // only one page loaded so far, or the first page differs -> refresh, no diff necessary
                this.mItems.clear();
                this.nextPage = 0;
                updateResult = UpdateResult.REPLACED;
            }
        }

        // Also drops late duplicates, for example page 1 arriving again when nextPage is already
        // 2.
        if (this.nextPage != page) {
            // request was sent earlier, but ignore because nextPage has changed in the meantime
            return UpdateResult.UNCHANGED;
        }

        this.hasMoreResults = result.getHasMoreResults();

        this.mItems.addAll(result.getThreads());
        this.nextPage++;
        notifyDataSetChanged();
        // The empty view is shown only when an accepted result leaves the list empty.
        this.emptyView.setVisibility(this.mItems.isEmpty() ? View.VISIBLE : View.GONE);
        return updateResult;
    }

    /**
     * True when the result's threads equal the first items in order. Items beyond them are
     * ignored, and an empty result counts as equal.
     */
    private final boolean equalsFirstPage(MailboxResult result) {
        List<MailboxThreadResult> threads = result.getThreads();
        if (this.mItems.size() < threads.size()) {
            return false;
        }

        for (int i = 0; i < threads.size(); i++) {
            if (!threads.get(i).equals(this.mItems.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void loadMore() {
        // After reset hasMoreResults is false, so loadMore never requests page 0 itself.
        if (this.hasMoreResults) {
            this.emptyView.setVisibility(View.GONE);
            // The page arrives later through updateIfMatch. nextPage is not advanced here, so
            // repeated calls before it arrives request the same page again.
            this.mailboxManager.fetchMailboxThreads(this.filterParams, this.nextPage);
        }
    }

    @Override
    public long getItemIdInternal(int position) {
        // The thread id serves as the stable item id.
        return mItems.get(position).getThreadInstance().getThreadId();
    }

    @Override
    protected boolean mayHaveMore() {
        return this.hasMoreResults;
    }

    @Override
    protected MailboxThreadsItemViewHolder onCreateViewHolderInternal(ViewGroup parent, int viewType) {
        return MailboxThreadsItemViewHolder.create(parent, this.multiSelector, this.onItemActionListener);
    }

    @Override
    protected void onBindViewHolderInternal(MailboxThreadsItemViewHolder holder, int position) {
        MailboxThreadResult threadResult = getItem(position);
        holder.bindMailboxThread(threadResult);
    }

    @Override
    protected void onViewRecycledInternal(MailboxThreadsItemViewHolder holder) {
        // ignore
    }

    @Override
    protected FooterableRecyclerViewAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View loadingFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.myfavorites_marked_adverts_loadingfooter, parent, false);
        return new LoadingFooterViewHolder(loadingFooter);
    }

    @Override
    protected void onBindFooter(FooterableRecyclerViewAdapter.FooterViewHolder footerViewHolder) {
        ((LoadingFooterViewHolder) footerViewHolder).loadingIndicator.setVisibility(this.loadingState.isLoading() ? View.VISIBLE : View.GONE);
    }

    /**
     * Positions index mItems directly, and the result keeps their order.
     */
    public List<MailboxThreadResult> getMailboxThreads(List<Integer> positions) {
        List<MailboxThreadResult> result = new ArrayList<>(positions.size());
        for (Integer position : positions) {
            result.add(mItems.get(position));
        }
        return result;
    }

    public List<MailboxThreadResult> getSelectedThreads() {
        List<Integer> selectedPositions = this.multiSelector.getSelectedPositions();
        return getMailboxThreads(selectedPositions);
    }

    /**
     * Also leaves selection mode.
     */
    public void clearSelections() {
        this.multiSelector.clearSelections();
        this.multiSelector.setSelectable(false);
    }

    /**
     * Matches by thread id rather than by position, so the selection follows threads whose
     * positions changed. Selection mode stays on only if at least one thread matched.
     */
    public void setSelectedThreads(List<MailboxThreadResult> selectedThreads) {
        clearSelections();

        HashSet<Long> selectedThreadIds = new HashSet<>();
        for (MailboxThreadResult selectedThread: selectedThreads) {
            selectedThreadIds.add(selectedThread.getThreadInstance().getThreadId());
        }

        boolean hasSelection = false;

        for (int i = 0; i < this.mItems.size(); i++) {
            if (selectedThreadIds.contains(this.mItems.get(i).getThreadInstance().getThreadId())) {
                hasSelection = true;
                this.multiSelector.setSelected(i, 0L, true);
            }
        }
        this.multiSelector.setSelectable(hasSelection);
    }

    /**
     * Events for any other filter are ignored. new Handler() binds to the calling thread's Looper,
     * and the footer refresh runs on a later pass of that loop, not inside this call.
     */
    public void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState, MailboxFilterParams filterParams) {
        if (this.filterParams.equals(filterParams)) {
            this.loadingState = loadingState;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MailboxThreadsAdapter.this.notifyFooterChanged();
                }
            });
        }
    }

    private final class LoadingFooterViewHolder extends FooterableRecyclerViewAdapter.FooterViewHolder {
        /**
         * Shown or hidden in onBindFooter according to loadingState.isLoading().
         */
        private final LoadingIndicator loadingIndicator;

        LoadingFooterViewHolder(View itemView) {
            super(itemView);
            this.loadingIndicator = (LoadingIndicator) itemView.findViewById(R.id.loadingIndicator);
        }
    }
}
