/*
 * Presents a saved-search list and a recent-search list as one indexed sequence, with saved
 * entries first and recent ones after. Positions below the saved count map directly to the saved
 * list. Higher positions are shifted down by that count into the recent list. It has its own
 * observable, notified after each change it makes, separate from the observers of the two wrapped
 * lists.
 */
package de.calrovan.android.classifieds.persistence;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.calrovan.android.classifieds.utils.IntMapper;
import de.calrovan.android.classifieds.utils.IntPredicate;
import de.calrovan.android.classifieds.utils.IntPredicates;

public class CombinedSavedSearches {

    private final AbstractSavedSearches savedSearches;
    private final AbstractSavedSearches recentSearches;

    private final DataSetObservable dataSetObservable;

    public CombinedSavedSearches(AbstractSavedSearches savedSearches,
            AbstractSavedSearches recentSearches) {
        this.savedSearches = savedSearches;
        this.recentSearches = recentSearches;
        this.dataSetObservable = new DataSetObservable();
    }

    public int size() {
        return savedSearches.size() + recentSearches.size();
    }

    public int sizeOfSavedSearches() {
        return savedSearches.size();
    }

    public int sizeOfRecentSearches() {
        return recentSearches.size();
    }

    public boolean hasSavedSearches() {
        return savedSearches.size() > 0;
    }

    public boolean hasRecentSearches() {
        return recentSearches.size() > 0;
    }

    /**
     * Example: with 2 saved and 3 recent searches, position 3 resolves to recent index 1.
     */
    public SavedSearch get(int position) {
        if (position < 0 || position >= size()) {
            throw new IllegalArgumentException("Position out of bounds: " + position + ".");
        }

        return position < savedSearches.size()
                ? savedSearches.get(position)
                : recentSearches.get(position - savedSearches.size());
    }

    public void set(int position, SavedSearch savedSearch) {
        if (position < 0 || position >= size()) {
            throw new IllegalArgumentException("Position out of bounds: " + position + ".");
        }

        if (position < savedSearches.size()) {
            savedSearches.set(position, savedSearch);
        } else {
            recentSearches.set(position - savedSearches.size(), savedSearch);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the saved search at the given position, or adds the search to the saved searches
     * if the position belongs to a recent search.
     * @param position position of saved or recent
     * @param savedSearch search to set
     */
    public void setSavedSearch(int position, SavedSearch savedSearch) {
        if (position < 0 || position >= size()) {
            throw new IllegalArgumentException("Position out of bounds: " + position + ".");
        }

        if (position < savedSearches.size()) {
            savedSearches.set(position, savedSearch);
        } else {
            // A recent position does not replace the recent entry. The search is added to the
            // saved list instead, and the recent entry stays where it was.
            savedSearches.add(savedSearch);
        }

        notifyDataSetChanged();
    }

    /**
     * Combined positions 0 to savedSize-1 are the saved list's own indexes, so the predicate is
     * passed to it unchanged. With no saved searches, combined positions equal recent indexes, so
     * the recent list gets the predicate directly.
     */
    public void remove(IntPredicate checkedItemPositions) {
        if (savedSearches.size() != 0 || recentSearches.size() != 0) {
            if (savedSearches.size() == 0) {
                recentSearches.remove(checkedItemPositions);
            } else {
                // Captured before any removal. The mapper turns recent index i into combined
                // position originalSavedSearchesSize + i; for example, with 3 saved searches,
                // recent index 1 is checked as position 4.
                final int originalSavedSearchesSize = savedSearches.size();
                recentSearches.remove(IntPredicates.map(checkedItemPositions, new IntMapper() {
                    @Override
                    public int map(int i) {
                        return originalSavedSearchesSize + i;
                    }
                }));
                savedSearches.remove(checkedItemPositions);
            }

            notifyDataSetChanged();
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    private void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }
}
