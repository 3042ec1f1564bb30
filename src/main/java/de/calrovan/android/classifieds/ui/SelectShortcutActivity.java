/*
 * Lets the user pick one of the saved and recent searches and returns it as a home screen
 * shortcut. Tapping a list entry opens a rename prompt. The chosen name yields a renamed copy of
 * the search, which finishWithSearch serializes to JSON and wraps in an intent to
 * AdvertSearchResultsActivity. That intent, with the search label and a launcher icon, becomes the
 * RESULT_OK result, and the activity then finishes.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.SavedSearch;
import de.calrovan.android.classifieds.tracking.TrackingEvent;
import de.calrovan.android.classifieds.ui.widget.SavedSearchesListAdapter;
import de.calrovan.android.classifieds.utils.SavedSearchUtils;

import org.json.JSONException;

public class SelectShortcutActivity extends MarktActivity {

    private static final String TAG = SelectShortcutActivity.class.getSimpleName();

    private ListView savedSearches;

    public SelectShortcutActivity() {
        super(R.layout.select_savedsearch_shortcut, R.layout.decorator_main_fixed);
    }

    @Override
    protected void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setTitle(R.string.selectShortcut_label_title);
        setActivityTitle(R.string.selectShortcut_label_title);

        savedSearches = (ListView) findViewById(R.id.select_shortcut_savedsearches);
        // When there are no combined searches, the list shows this empty view instead.
        savedSearches.setEmptyView(findViewById(R.id.select_shortcut_emptyview));

        final SavedSearchesListAdapter searchesAdapter = new SavedSearchesListAdapter(this, PulseFactory.getSavedSearchesManager().getCombinedSearches());
        // The adapter's clear-recent-searches button is turned off for this list.
        searchesAdapter.setShowClearRecentSearchesButton(false);
        savedSearches.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search is looked up once by list position and captured for use in the rename
                // callback.
                final SavedSearch search = searchesAdapter.getSavedSearch(position);

                SavedSearchUtils.promptForEdit(SelectShortcutActivity.this, search, new SavedSearchUtils.OnNameSelected() {

                    @Override
                    public void onNameSelected(String searchName) {
                        // The shortcut holds the renamed copy, not the listed search, so its label
                        // is the name the user entered.
                        SelectShortcutActivity.this.finishWithSearch(search.createRenamed(searchName));
                    }
                });

            }
        });

        savedSearches.setAdapter(searchesAdapter);
    }

    void finishWithSearch(final SavedSearch search) {
        final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_launcher_saved_search);
        // Tracking happens before serialization, so the event is sent even if serialization then
        // fails.
        getTracker().trackEvent(TrackingEvent.WidgetEvent.ShortcutSaved, search.getKeyword(), search.getCategoryId());

        try {
            // The search is passed as a JSON string under the extra key set below.
            final String serializedSearch = PulseFactory.getParser().serializeSavedSearch(search).toString();

            final Intent launchIntent = new Intent(this, AdvertSearchResultsActivity.class);
            launchIntent.putExtra("AdvertSearchResultsActivity_IntentExtra_SerializedSearch", serializedSearch);

            final Intent shortcutIntent = new Intent();
            // The shortcut opens the search results for the saved search
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
            // Set a name and icon, so the home screen can label this shortcut
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, search.getLabel());
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            setResult(RESULT_OK, shortcutIntent);
            finish();

        } catch (JSONException e) {
            // Parser should be able to serialize SavedSearch.
            // if not, we encounter a programming issue, not runtime issue.
            Log.wtf(TAG, "Unable to serialize search to JSON");
        }
    }

    @Override
    protected boolean onUpPressedInternal() {
        // Up starts AdvertSearchResultsActivity with no extras and returns true. This activity is
        // not finished here.
        Intent intent = new Intent(getApplicationContext(), AdvertSearchResultsActivity.class);
        startActivity(intent);
        return true;
    }

}
