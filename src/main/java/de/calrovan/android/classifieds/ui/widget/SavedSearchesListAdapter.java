/*
 * Backs a list with two sections, saved searches and recent searches, drawn from one
 * CombinedSavedSearches whose items are all saved searches followed by all recent ones. Header
 * rows are added only where needed, so adapter positions and list positions differ. Every lookup
 * first works out where the headers sit, then maps adapter positions to list indices and back.
 * Change notifications are passed straight to the combined collection.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.persistence.CombinedSavedSearches;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.utils.DelegatingListAdapter;
import de.calrovan.android.classifieds.utils.IntMapper;
import de.calrovan.android.classifieds.utils.IntPredicate;
import de.calrovan.android.classifieds.utils.SparseBooleanArrayPredicate;

/**
 * Adapter for list of saved searches and recent searches
 */
public class SavedSearchesListAdapter extends DelegatingListAdapter implements ListAdapter {

  /**
   * View type ids returned by getItemViewType; they must stay below getViewTypeCount.
   */
  private static final int ITEM_VIEW_TYPE_SEARCH = 0;
  private static final int ITEM_VIEW_TYPE_SECTION_HEADER = 1;

  private final Context context;
  private final CombinedSavedSearches combinedSavedSearches;
  private final String savedSearchesTitle;
  private final String recentSearchesTitle;

  public SavedSearchesListAdapter(final Context context, final CombinedSavedSearches combinedSavedSearches) {
    this.context = context;
    this.combinedSavedSearches = combinedSavedSearches;

    savedSearchesTitle = context.getResources().getString(R.string.mySavedSearches_headerLabel_savedSearches);
    recentSearchesTitle = context.getResources().getString(R.string.mySavedSearches_headerLabel_recentSearches);
  }

  /**
   * Hands the observer on to the combined searches, so their changes reach whoever observes this
   * adapter.
   */
  @Override
  protected void registerWithDelegates(final DataSetObserver dataSetObserver) {
    combinedSavedSearches.registerDataSetObserver(dataSetObserver);
  }

  @Override
  protected void unregisterWithDelegates(final DataSetObserver dataSetObserver) {
    combinedSavedSearches.unregisterDataSetObserver(dataSetObserver);
  }

  /**
   * Example: 3 saved and 2 recent give headers at 0 and 4 and a count of 7; 0 saved and 2 recent
   * give one header and a count of 3.
   */
  @Override
  public int getCount() {
    final int savedSearchesHeader = getSavedSearchHeaderPosition() == -1 ? 0 : 1;
    final int recentSearchesHeader = getRecentSearchHeaderPosition() == -1 ? 0 : 1;
    return combinedSavedSearches.size() + savedSearchesHeader + recentSearchesHeader;
  }

  /**
   * The saved-searches header is shown only when both sections have entries, and then it is always
   * the first row.
   */
  private int getSavedSearchHeaderPosition() {
    return combinedSavedSearches.hasSavedSearches() && combinedSavedSearches.hasRecentSearches() ? 0 : -1;
  }

  /**
   * With no saved searches the recent header moves to row 0; otherwise it follows the saved header
   * and all saved rows, e.g. 3 saved puts it at 4.
   */
  private int getRecentSearchHeaderPosition() {
    return !combinedSavedSearches.hasRecentSearches() ? -1 : !combinedSavedSearches.hasSavedSearches()
        ? 0
        : combinedSavedSearches.sizeOfSavedSearches() + 1;
  }

  /**
   * A position of -1 never occurs in a list, so a missing header never matches here.
   */
  private boolean isHeaderPosition(final int position) {
    return position == getSavedSearchHeaderPosition() || position == getRecentSearchHeaderPosition();
  }

  @Override
  public boolean isEnabled(final int position) {
    return !isHeaderPosition(position);
  }

  public void setShowClearRecentSearchesButton(final boolean showClearRecentSearchesButton) {
  }

  /**
   * Header rows yield their title string; all other rows yield the saved search at the mapped list
   * index.
   */
  @Override
  public Object getItem(final int position) {
    return position == getSavedSearchHeaderPosition()
        ? savedSearchesTitle
        : position == getRecentSearchHeaderPosition()
        ? recentSearchesTitle
        : getSavedSearch(position);
  }

  public SavedSearch getSavedSearch(final int position) {
    return combinedSavedSearches.get(adapterToListPosition(position));
  }

  /**
   * Wraps the array in a predicate together with a mapper that turns each list position into its
   * adapter position through listToAdapterPosition.
   */
  public IntPredicate adapterToListPositions(final SparseBooleanArray adapterPositions) {
    return new SparseBooleanArrayPredicate(adapterPositions, new IntMapper() {
      @Override
      public int map(final int listPosition) {
        return listToAdapterPosition(listPosition);
      }
    });
  }

  /**
   * Subtracts one for each header before the position. With 3 saved and 2 recent (headers 0 and
   * 4), adapter 5 gives 5 - 1 - 1 = 3, the first recent search. A header position itself is not
   * meaningful here.
   */
  public int adapterToListPosition(final int adapterPosition) {
    final int savedSearchHeaderPosition = getSavedSearchHeaderPosition();
    final int recentSearchHeaderPosition = getRecentSearchHeaderPosition();

    final int savedSearchHeaderOffset =
        savedSearchHeaderPosition != -1 && adapterPosition > savedSearchHeaderPosition ? 1 : 0;
    final int recentSearchHeaderOffset =
        recentSearchHeaderPosition != -1 && adapterPosition > recentSearchHeaderPosition ? 1 : 0;

    return adapterPosition - savedSearchHeaderOffset - recentSearchHeaderOffset;
  }

  /**
   * Inverse of adapterToListPosition. The recent header is compared after the saved offset is
   * added, because its position is in adapter terms. Example with headers 0 and 4: list 3 gets +1
   * to become 4, which reaches the recent header, so +1 again gives 5.
   */
  public int listToAdapterPosition(final int listPosition) {
    final int savedSearchHeaderPosition = getSavedSearchHeaderPosition();
    final int recentSearchHeaderPosition = getRecentSearchHeaderPosition();

    final int savedSearchHeaderOffset =
        savedSearchHeaderPosition != -1 && listPosition >= savedSearchHeaderPosition
            ? 1
            : 0;
    final int recentSearchHeaderOffset =
        recentSearchHeaderPosition != -1 && listPosition + savedSearchHeaderOffset >= recentSearchHeaderPosition
            ? 1
            : 0;

    return listPosition + savedSearchHeaderOffset + recentSearchHeaderOffset;
  }

  /**
   * The id comes from the item's hashCode: the title string for headers and the saved search for
   * other rows.
   */
  @Override
  public long getItemId(final int position) {
    return getItem(position).hashCode();
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(final int position) {
    return isHeaderPosition(position) ? ITEM_VIEW_TYPE_SECTION_HEADER : ITEM_VIEW_TYPE_SEARCH;
  }

  /**
   * getItemViewType keeps header and search rows apart, so the recycling list hands each builder a
   * convert view of its own kind.
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    return isHeaderPosition(position)
        ? getHeaderView(convertView, parent, position)
        : getSavedSearchView(getSavedSearch(position), convertView, parent);
  }

  private View getHeaderView(final View convertView, final ViewGroup parent, final int position) {
    final View view = convertView != null
        ? convertView
        : LayoutInflater.from(context).inflate(R.layout.saved_search_list_section_header, parent, false);

    final TextView label = (TextView) view.findViewById(R.id.savedSearches_sectionHeader_label);

    if (position == getSavedSearchHeaderPosition()) {
      label.setText(savedSearchesTitle);
    } else {
      label.setText(recentSearchesTitle);
    }

    return view;
  }

  /**
   * A recycled view is reused only if it is a TextView; otherwise the item layout is inflated, and
   * its root must be a TextView for the cast.
   */
  protected View getSavedSearchView(final SavedSearch savedSearch, final View convertView, final ViewGroup parent) {
    final TextView view = convertView instanceof TextView
        ? (TextView) convertView
        : (TextView) LayoutInflater.from(context).inflate(R.layout.saved_search_list_item, parent, false);

    view.setText(savedSearch.getLabel());
    return view;
  }

}
