/*
 * Puts an optional help card at position 0, ahead of the items a subclass supplies, in a
 * RecyclerView adapter. Each callback first checks whether that position is the card and answers
 * for it directly. Otherwise it shifts the position by one and delegates to the matching Internal
 * method, so subclasses only ever see their own positions. Whether the card is shown is asked of
 * the help card manager on every call, so the item count and positions change as soon as a
 * dismissal is stored.
 */
package de.calrovan.android.classifieds.helpcards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calrovan.android.classifieds.factory.PulseFactory;

public abstract class HelpCardAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final HelpCardManager.HelpCard helpCard;
    private final HelpCardManager helpCardManager;

    protected HelpCardAdapter(HelpCardManager.HelpCard helpCard) {
        this.helpCard = helpCard;
        helpCardManager = PulseFactory.getHelpCardManager();
    }

    private final boolean isHelpCard(int position) {
        return position == getHelpCardPosition() && shouldShowHelpCard();
    }

    protected boolean shouldShowHelpCard() {
        return helpCardManager.shouldShowHelpCard(helpCard);
    }

    private int getHelpCardPosition() {
        return 0;
    }

    /**
     * The shown state is read before storing the dismissal, because afterwards shouldShowHelpCard
     * returns false. Removal is only announced to the view if the card was actually in the list.
     */
    protected final void dismissHelpCard() {
        boolean wasShown = shouldShowHelpCard();
        helpCardManager.storeCardDismissed(helpCard);
        if (wasShown) {
            notifyItemRemoved(getHelpCardPosition());
        }
    }

    /**
     * Maps an adapter position to a subclass position. With the card shown, position 3 becomes 2
     * and position 0 is the card itself; without the card, positions pass through unchanged.
     */
    private int getDelegatePosition(int position) {
        int delegatePosition = position;
        if (shouldShowHelpCard() && position > getHelpCardPosition()) {
            delegatePosition--;
        }
        return delegatePosition;
    }

    @Override public final int getItemViewType(int position) {
        int itemViewType;
        if (isHelpCard(position)) {
            // The card's layout resource id doubles as its view type, so subclass view types must
            // differ from it for onCreateViewHolder to dispatch to the right factory.
            itemViewType = helpCard.layoutRes;
        } else {
            itemViewType = getItemViewTypeInternal(getDelegatePosition(position));
        }
        return itemViewType;
    }

    protected int getItemViewTypeInternal(int defaultPosition) {
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == helpCard.layoutRes) {
            return onCreateHelpCardViewHolder(parent);
        } else {
            return onCreateViewHolderInternal(parent, viewType);
        }
    }

    protected HelpCardViewHolder onCreateHelpCardViewHolder(ViewGroup parent) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(helpCard.layoutRes, parent, false);
        return new HelpCardViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHelpCard(position)) {
            HelpCardViewHolder cardHolder = (HelpCardViewHolder) holder;
            cardHolder.setHelpCard(helpCard, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismissHelpCard();
                }
            });
        } else {
            onBindViewHolderInternal((VH) holder, getDelegatePosition(position));
        }
    }

    @Override
    public final int getItemCount() {
        int itemCount = getItemCountInternal();
        // The extra slot is counted only while the card is shown, matching the shift done in
        // getDelegatePosition.
        if (shouldShowHelpCard()) {
            itemCount++;
        }
        return itemCount;
    }

    protected abstract int getItemCountInternal();

    protected abstract void onBindViewHolderInternal(VH holder, int defaultPosition);

    protected abstract VH onCreateViewHolderInternal(ViewGroup parent, int viewType);
}
