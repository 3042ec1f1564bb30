/*
 * Opens the search results screen for a saved search and shows a dialog for renaming one. The
 * dialog lists the search's criteria as read-only rows and pre-fills its label. On save it hands
 * the chosen name to a callback and persists nothing itself.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.widget.GenericAttributeView;

import java.util.Collection;

public class SavedSearchUtils {

    public static void launchSearchResult(Context context, SavedSearch savedSearch) {
        // Passes no extra intent flags.
        launchSearchResult(context, savedSearch, 0);
    }

    public static void launchSearchResult(Context context, SavedSearch savedSearch, int intentFlags) {
        Intent showSavedSearchResultIntent = new Intent(context, AdvertSearchResultsActivity.class);
        // The extras carry the saved search itself with the add-to-recent-searches flag turned
        // off.
        AdvertSearchResultsActivity.IntentExtras extras = AdvertSearchResultsActivity.IntentExtras.forSearch()
                .setSavedSearch(savedSearch).setAddToRecentSearches(false);
        showSavedSearchResultIntent.putExtra("AdvertSearchResultsActivity_IntentExtras", extras);
        // addFlags merges the given flags into the intent, so a value of 0 leaves it unchanged.
        showSavedSearchResultIntent.addFlags(intentFlags);
        context.startActivity(showSavedSearchResultIntent);
    }

    /**
     * Builds and shows the dialog at once; the result arrives only through onNameSelected.
     */
    public static void promptForEdit(Context context, SavedSearch savedSearch, final OnNameSelected onNameSelected) {
        final String prefilledSearchName = savedSearch.getLabel();
        Collection<SearchCriterion> prefilledCriteria = savedSearch.getCriteria();

        // wrap the context in the AppCompat light theme for the dialog and its views
        Context themeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        LayoutInflater inflater = LayoutInflater.from(themeWrapper);
        // Inflated with a null parent because the dialog attaches the view later through setView.
        View savedSearchEdit = inflater.inflate(R.layout.saved_search_edit, null);

        LinearLayout criteriaList = (LinearLayout) savedSearchEdit.findViewById(R.id.savedSearchEdit_criteriaList);
        // When Assert.isEmpty reports no criteria, the list is hidden so the dialog shows only the
        // name field.
        if (Assert.isEmpty(prefilledCriteria)) {
            criteriaList.setVisibility(View.GONE);
        } else {
            criteriaList.setVisibility(View.VISIBLE);
            for (SearchCriterion criterion : prefilledCriteria) {
                // One full-width key-value row per criterion, in the collection's iteration order,
                // built with the themed context.
                GenericAttributeView criterionView = new GenericAttributeView(themeWrapper);
                criterionView.setKeyValue(criterion.getNameLabel(), criterion.getValueLabel());
                criteriaList.addView(criterionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        final EditText editName = (EditText) savedSearchEdit.findViewById(R.id.savedSearchEdit_nameInput);
        // Pre-filled with the current label so that saving unchanged keeps the name.
        editName.setText(prefilledSearchName);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themeWrapper);
        alertDialogBuilder.setTitle(R.string.saveSearch_dialog_title);
        alertDialogBuilder.setView(savedSearchEdit);
        alertDialogBuilder.setNegativeButton(R.string.saveSearch_dialog_buttonLabel_cancel,
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel only dismisses; the callback is not invoked.
                        dialogInterface.dismiss();
                    }
                });
        alertDialogBuilder.setPositiveButton(R.string.saveSearch_dialog_buttonLabel_save,
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String name = editName.getText().toString();
                        // A blank entry, as Assert.isTrimmedEmpty judges it, falls back to the
                        // original label; for example, entering only spaces keeps the saved
                        // search's current name.
                        if (Assert.isTrimmedEmpty(name)) {
                            name = prefilledSearchName;
                        }
                        // The callback is optional; the dialog closes on save either way.
                        if (onNameSelected != null) {
                            onNameSelected.onNameSelected(name);
                        }
                    }
                }
        );

        alertDialogBuilder.show();
    }

    public interface OnNameSelected {

        void onNameSelected(String name);
    }
}
