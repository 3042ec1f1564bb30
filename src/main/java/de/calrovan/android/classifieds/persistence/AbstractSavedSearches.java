/*
 * Keeps an ordered, in-memory list of saved searches and notifies registered DataSetObservers
 * after every change. The two factories fix its policy. create() gives an unbounded list that
 * appends at the end and keeps duplicate labels. createRecentSearches(n) inserts at the front,
 * drops an older entry with the same label, and trims once the size exceeds n. Reads go straight
 * to the backing LinkedList, while iteration goes through an unmodifiable view, so the list cannot
 * be changed without a notification.
 */
package de.calrovan.android.classifieds.persistence;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.calrovan.android.classifieds.utils.IntPredicate;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AbstractSavedSearches implements Iterable<SavedSearch> {

    /**
     * Null means no size limit; only add() checks it.
     */
    private final Integer maxSearches;
    private final boolean appendToBeginning;
    private final boolean allowDuplicateLabels;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    private final LinkedList<SavedSearch> searches = new LinkedList<SavedSearch>();
    /**
     * Read-only view over searches handed out by iterator(); calling remove() on its iterator
     * throws UnsupportedOperationException.
     */
    private final List<SavedSearch> unmodifiableSearches = Collections.unmodifiableList(searches);

    private AbstractSavedSearches(Integer maxSearches, boolean appendToBeginning,
            boolean allowDuplicateLabels) {
        this.maxSearches = maxSearches;
        this.appendToBeginning = appendToBeginning;
        this.allowDuplicateLabels = allowDuplicateLabels;
    }

    /**
     * Creates an instance which accepts arbitrary number of search (no limit) and allows
     * duplicates with the same label.
     */
    public static AbstractSavedSearches create() {
        return new AbstractSavedSearches(null, false, true);
    }

    /**
     * Creates an instance which may not contain more than maxSearches elements. New elements
     * are added to the beginning of the list. Duplicates with the same label are removed if a new
     * entry with the same label appears.
     */
    public static AbstractSavedSearches createRecentSearches(int maxSearches) {
        return new AbstractSavedSearches(maxSearches, true, false);
    }

    public SavedSearch get(int index) {
        return searches.get(index);
    }

    public int size() {
        return searches.size();
    }

    public int indexOf(SavedSearch savedSearch) {
        return searches.indexOf(savedSearch);
    }

    @Override
    public Iterator<SavedSearch> iterator() {
        return unmodifiableSearches.iterator();
    }

    /**
     * Walks from the last element to the first, so removing an entry never shifts the indexes of
     * entries still to be checked, and the predicate sees the original positions. Example: for
     * [A,B,C] with positions 0 and 2 checked, C (i=2) and then A (i=0) are removed, leaving [B].
     * Observers are notified whenever the list was non-empty, even if nothing matched.
     */
    public void remove(IntPredicate deletePositions) {
        if (!searches.isEmpty()) {
            Iterator<SavedSearch> it = searches.descendingIterator();
            int i = searches.size() - 1;

            while (it.hasNext()) {
                it.next();
                if (deletePositions.check(i)) {
                    it.remove();
                }

                i--;
            }

            notifyDataSetChanged();
        }
    }

    public void clear() {
        searches.clear();
        notifyDataSetChanged();
    }

    public void set(int index, SavedSearch savedSearch) {
        searches.set(index, savedSearch);
        notifyDataSetChanged();
    }

    public void add(SavedSearch savedSearch) {
        if (!allowDuplicateLabels) {
            removeFirstSearchWithLabel(savedSearch.getLabel());
        }

        if (appendToBeginning) {
            searches.addFirst(savedSearch);
        } else {
            searches.add(savedSearch);
        }

        // A single insert can put at most one entry over the limit, so one removal suffices, taken
        // from the end opposite to where new entries go. Example: with max 3, adding D at the
        // front of [C,B,A] gives [D,C,B,A], and then A is removed.
        if (maxSearches != null && searches.size() > maxSearches) {
            if (appendToBeginning) {
                searches.removeLast();
            } else {
                searches.removeFirst();
            }
        }

        notifyDataSetChanged();
    }

    private void removeFirstSearchWithLabel(String label) {
        Iterator<SavedSearch> it = searches.iterator();
        while (it.hasNext()) {
            SavedSearch search = it.next();
            if (label.equals(search.getLabel())) {
                it.remove();
                break;
            }
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    private void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
}
