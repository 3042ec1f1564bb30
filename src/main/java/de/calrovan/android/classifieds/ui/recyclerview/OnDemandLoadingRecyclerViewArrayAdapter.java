/*
 * Holds the items in its own ArrayList, copied from the initial list or empty when that list is
 * null, and exposes it as mItems so subclasses can append to it.
 */
package de.calrovan.android.classifieds.ui.recyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class OnDemandLoadingRecyclerViewArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends OnDemandLoadingRecyclerViewAdapter<T, VH> {

    protected final ArrayList<T> mItems;

    public OnDemandLoadingRecyclerViewArrayAdapter(int loadMoreThreshold, List<T> initialItems) {
        super(loadMoreThreshold);
        this.mItems = initialItems == null ? new ArrayList<T>() : new ArrayList<>(initialItems);
    }

    @Override
    protected final List<T> getItems() {
        return mItems;
    }
}
