/*
 * Adds one footer row after the items from getItems and sends each adapter callback either to
 * footer hooks or to the *Internal methods that subclasses implement. The footer is always the
 * last position, so the item count is the list size plus one. A reserved view type id tells the
 * footer apart from the items. The public callbacks are final, so subclasses change behaviour only
 * through the hooks.
 */
package de.calrovan.android.classifieds.ui.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.R;

import java.util.List;

public abstract class FooterableRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Always true with the shown constructor, yet every footer check still tests it.
     */
    private final boolean footerEnabled;

    public FooterableRecyclerViewAdapter() {
        footerEnabled = true;
    }

    public void notifyFooterChanged() {
        if (footerEnabled) {
            int realCount = getItemCount();
            // The last position is the footer, so with 20 items position 20 is rebound.
            notifyItemChanged(realCount - 1);
        }
    }

    protected abstract List<T> getItems();

    private boolean isFooterPosition(int position) {
        return footerEnabled && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        return getItems().size() + (footerEnabled ? 1 : 0);
    }

    @Override
    public final long getItemId(int adapterPosition) {
        // Without stable ids the base adapter's id is used.
        if (!hasStableIds())
            return super.getItemId(adapterPosition);

        // The footer gets -1 so it cannot collide with an item id.
        return isFooterPosition(adapterPosition) ? -1 : getItemIdInternal(adapterPosition);
    }

    protected long getItemIdInternal(int adapterPosition) {
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder result;
        // The reserved footer type is answered only by onCreateFooterViewHolder.
        if (viewType == R.id.markt_footerableRecyclerViewAdapter_footerItem) {
            result = onCreateFooterViewHolder(viewGroup);
            // The default returns null, so a subclass must override onCreateFooterViewHolder.
            if (result == null)
                throw new IllegalStateException("Method onCreateFooterViewHolder() must return non-null, if footer is enabled.");
        } else {
            result = onCreateViewHolderInternal(viewGroup, viewType);
        }
        return result;
    }

    protected abstract VH onCreateViewHolderInternal(ViewGroup viewGroup, int viewType);

    protected FooterViewHolder onCreateFooterViewHolder(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public final int getItemViewType(int adapterPosition) {
        int result;
        if (isFooterPosition(adapterPosition)) {
            result = R.id.markt_footerableRecyclerViewAdapter_footerItem;
        } else {
            result = getItemViewTypeInternal(adapterPosition);
            // The reserved id would make an item look like the footer in onCreateViewHolder.
            if (result == R.id.markt_footerableRecyclerViewAdapter_footerItem)
                throw new IllegalStateException("Subclasses are not allowed to return R.id.markt_footerableRecyclerViewAdapter_footerItem as view type.");
        }
        return result;
    }

    protected int getItemViewTypeInternal(int adapterPosition) {
        return R.id.markt_footerableRecyclerViewAdapter_anyItem;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int adapterPosition) {

        // The footer position always carries the footer view type, so its holder came from
        // onCreateFooterViewHolder.
        if (isFooterPosition(adapterPosition))
            onBindFooter((FooterViewHolder) viewHolder);
        else
            onBindViewHolderInternal((VH) viewHolder, adapterPosition);

    }

    protected void onBindFooter(FooterViewHolder viewHolder) {
    }

    protected abstract void onBindViewHolderInternal(VH viewHolder, int adapterPosition);

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // footer holders are not passed on to subclasses
        if (!(holder instanceof FooterViewHolder))
            onViewRecycledInternal((VH) holder);
    }

    protected abstract void onViewRecycledInternal(VH holder);
}
