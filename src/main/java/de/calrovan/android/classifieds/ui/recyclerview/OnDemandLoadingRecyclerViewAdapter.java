/*
 * Starts loading when an item near the end is read: getItem calls loadMore if more data may exist
 * and the position lies within the threshold.
 */
package de.calrovan.android.classifieds.ui.recyclerview;

import android.support.v7.widget.RecyclerView;

public abstract class OnDemandLoadingRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends FooterableRecyclerViewAdapter<T, VH> {

    private final int mLoadMoreThreshold;

    public OnDemandLoadingRecyclerViewAdapter(int loadMoreThreshold) {
        // A threshold below 1 becomes 1.
        mLoadMoreThreshold = Math.max(loadMoreThreshold, 1);
    }

    protected abstract void loadMore();

    protected abstract boolean mayHaveMore();

    public final T getItem(int position) {
        checkLoadMore(position);
        return getItems().get(position);
    }

    protected final void checkLoadMore(int position) {
        // getItemCount includes the footer, so with 30 items and a threshold of 5, positions 26
        // and above trigger loadMore.
        if (mayHaveMore() && position >= getItemCount() - mLoadMoreThreshold)
            loadMore();
    }
}
