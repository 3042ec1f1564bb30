/*
 * Shows the user's saved searches in a list, opens a search's results when an entry is tapped, and
 * lets several entries be selected to delete them or rename one. The list view and adapter are
 * built in onCreateView and kept in fields; onViewCreated then puts the list into modal
 * multiple-choice mode with this fragment as the listener, and the action-mode callbacks read the
 * checked positions from that list. Adapter positions are always converted through the adapter
 * before the combined saved-search collection is read or changed, since the two may differ. The
 * options menu toggles, through the shared manager, whether recent searches are saved.
 */
package de.calrovan.android.classifieds.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.CombinedSavedSearches;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.persistence.SavedSearchesManager;
import de.calrovan.android.classifieds.ui.widget.SavedSearchesListAdapter;
import de.calrovan.android.classifieds.utils.IntPredicate;
import de.calrovan.android.classifieds.utils.SavedSearchUtils;
import de.calrovan.android.support.v4.view.ActionModeCompat;

public class SavedSearchesFragment extends Fragment implements AbsListView.MultiChoiceModeListener {

    private final SavedSearchesManager savedSearchesManager = PulseFactory.getSavedSearchesManager();
    /**
     * Taken once from the manager when the fragment is constructed; the adapter, deletion and
     * renaming all work on this same object.
     */
    private final CombinedSavedSearches combinedSavedSearches = savedSearchesManager.getCombinedSearches();
    private ListView savedSearchesListView;
    private SavedSearchesListAdapter savedSearchesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.myfavorites_saved_searches, container, false);
        final ListView savedSearchesListView = (ListView) view.findViewById(R.id.myFavorites_savedSearches_listView);
        final SavedSearchesListAdapter listAdapter =
                new SavedSearchesListAdapter(getActivity(), combinedSavedSearches);
        View emptyView = view.findViewById(R.id.myFavorites_savedSearches_label_noSearches);
        savedSearchesListView.setEmptyView(emptyView);
        savedSearchesListView.setAdapter(listAdapter);
        savedSearchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int adapterPosition, long id) {
                SavedSearch savedSearch = listAdapter.getSavedSearch(adapterPosition);
                SavedSearchUtils.launchSearchResult(getActivity(), savedSearch);
            }
        });
        // The fields are set only here, so onViewCreated and every action-mode callback rely on
        // onCreateView having run first.
        this.savedSearchesListView = savedSearchesListView;
        this.savedSearchesAdapter = listAdapter;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In modal mode a long press starts an action mode whose callbacks are the methods of this
        // fragment.
        savedSearchesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        savedSearchesListView.setMultiChoiceModeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes every item already in the menu, including any added earlier by the
        // activity, before this fragment's items are inflated.
        menu.clear();
        inflater.inflate(R.menu.saved_searches, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem saveRecentsItem = menu.findItem(R.id.mySavedSearches_menuItem_saveRecentSearches);
        // The checkmark is reloaded from the manager each time the menu is prepared, so it shows
        // the stored setting rather than a stale state.
        saveRecentsItem.setChecked(savedSearchesManager.isSaveRecentSearches());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.mySavedSearches_menuItem_saveRecentSearches) {
            // Checkable menu items do not toggle themselves, so the state is flipped here and the
            // new value is then stored in the manager.
            item.setChecked(!item.isChecked());
            savedSearchesManager.setSaveRecentSearches(item.isChecked());
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        ActionModeCompat.setTitleOptionalHint(mode, true);
        mode.getMenuInflater().inflate(R.menu.myfavorites_saved_searches, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action menu was not changed here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The count already includes this change; with exactly one checked the rename item shows,
        // while two checked hide it and set the title from the plural resource with 2 as both
        // quantity and format argument.
        int checkedCount = savedSearchesListView.getCheckedItemCount();
        boolean singleChecked = checkedCount == 1;
        mode.getMenu().findItem(R.id.myFavorites_savedSearches_menu_editTitle).setVisible(singleChecked);
        mode.setTitle(getResources().getQuantityString(R.plurals.myFavorites_savedSearches_actionModeTitle_selected,
                checkedCount, checkedCount));
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.myFavorites_savedSearches_menu_delete:
                deleteMarkedSearches();
                // Ends the selection once the marked searches are removed.
                mode.finish();
                break;
            case R.id.myFavorites_savedSearches_menu_editTitle:
                SparseBooleanArray checkedItems = savedSearchesListView.getCheckedItemPositions();
                // unchecked items may remain in the array with a false value
                int position = AdapterView.INVALID_POSITION;
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        position = checkedItems.keyAt(i);
                        break;
                    }
                }
                promptForEdit(position);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void deleteMarkedSearches() {
        SparseBooleanArray checkedAdapterPositions = savedSearchesListView.getCheckedItemPositions();
        // Checked adapter positions become a predicate over collection positions, so the removal
        // uses the collection's own indexing.
        IntPredicate checkedListPositions = savedSearchesAdapter.adapterToListPositions(checkedAdapterPositions);
        combinedSavedSearches.remove(checkedListPositions);
    }

    private void promptForEdit(int adapterPosition) {
        if (adapterPosition != AdapterView.INVALID_POSITION) {
            // Converted once and captured, so the rename callback writes to the same collection
            // index that was read.
            final int listPosition = savedSearchesAdapter.adapterToListPosition(adapterPosition);
            final SavedSearch existingSavedSearch = combinedSavedSearches.get(listPosition);
            SavedSearchUtils.promptForEdit(getActivity(), existingSavedSearch, new SavedSearchUtils.OnNameSelected() {

                @Override
                public void onNameSelected(String newLabel) {
                    // The renamed search is a new object put in place of the old one at that
                    // index, not a change to the existing instance.
                    SavedSearch newSavedSearch = existingSavedSearch.createRenamed(newLabel);
                    combinedSavedSearches.setSavedSearch(listPosition, newSavedSearch);
                }
            });
        }
    }
}
