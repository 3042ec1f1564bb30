/*
 * Keeps the saved searches and the recent searches in memory and mirrors each list as a JSON array
 * string under its own key of a private SharedPreferences file. Both lists are loaded lazily by
 * the first call to any of the three getters, and observers registered in the constructor rewrite
 * a list's whole key whenever that list reports a change. The parser converts each SavedSearch to
 * a JSONObject and back.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DataSetObserver;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles storing and recall of saved and recent searches.
 */
public class SavedSearchesManager {

	private static final String TAG = "SavedSearchesManager";

	private static final String SAVED_SEARCHES_STORE = "marktSavedSearches";
	private static final String KEY_SAVED_SEARCHES_JSON = "savedSearches";
	private static final String KEY_RECENT_SEARCHES_JSON = "recentSearches";

	private static final int MAX_RECENT_SEARCHES = 5;

	private final LocalPreferences localPreferences = PulseFactory.getLocalPreferences();

	private final AbstractSavedSearches savedSearches = AbstractSavedSearches.create();
	private final AbstractSavedSearches recentSearches = AbstractSavedSearches.createRecentSearches(MAX_RECENT_SEARCHES);
	/**
	 * No observer is registered on it here; persistence happens through the two lists it is built
	 * from.
	 */
	private final CombinedSavedSearches combinedSearches = new CombinedSavedSearches(savedSearches, recentSearches);

	private final Parser parser;
	private boolean loaded = false;

	public SavedSearchesManager(Parser parser) {
		this.parser = parser;
		// Each change rewrites the whole list under its key, not just the changed entry.
		savedSearches.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				storeSavedSearches();
			}
		});
		recentSearches.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				storeRecentSearches();
			}
		});
	}

	public AbstractSavedSearches getSavedSearches() {
		ensureSavedSearches();
		return savedSearches;
	}

	public AbstractSavedSearches getRecentSearches() {
		ensureSavedSearches();
		return recentSearches;
	}

	public CombinedSavedSearches getCombinedSearches() {
		ensureSavedSearches();
		return combinedSearches;
	}

	private SharedPreferences getSavedSearchesPreferences() {
		SharedPreferences prefs = Application.getContext().getSharedPreferences(SAVED_SEARCHES_STORE, Context.MODE_PRIVATE);
		return prefs;
	}

	private void ensureSavedSearches() {
		if (!loaded) {
			synchronized (this) {
				// Checked again inside the lock so two threads arriving together load the lists
				// only once.
				if (!loaded) {
					Log.i(TAG, "Loading saved searches...");

					SharedPreferences prefs = getSavedSearchesPreferences();
					loadSavedSearches(prefs.getString(KEY_SAVED_SEARCHES_JSON, null), savedSearches);
					loadSavedSearches(prefs.getString(KEY_RECENT_SEARCHES_JSON, null), recentSearches);

					// Set only after both lists are filled, so store writes nothing for changes
					// made while loading.
					loaded = true;
				}
			}
		}
	}

	void storeSavedSearches() {
		store(KEY_SAVED_SEARCHES_JSON, savedSearches);
	}

	void storeRecentSearches() {
		store(KEY_RECENT_SEARCHES_JSON, recentSearches);
	}

	/**
	 * Persists the given searches under the given key, but only once the stored searches have been loaded.
	 */
	private void store(String key, AbstractSavedSearches searches) {
		if (loaded) {
			Editor editor = getSavedSearchesPreferences().edit();
			// When serializing fails, null is passed as the value here.
			editor.putString(key, serializeSavedSearches(searches));

			final boolean commited = editor.commit();
			if (!commited) {
				Log.w(TAG, "Error saving searches.");
			}
		}
	}

	/**
	 * Loads saved searches from a JSON data set using the current parser implementation.
	 */
	private void loadSavedSearches(String json, AbstractSavedSearches savedSearches) {
		try {
			// Missing or empty JSON leaves the list unchanged.
			if (!Assert.isEmpty(json)) {
				JSONArray searches = new JSONArray(json);

				for (int i = 0; i < searches.length(); i++) {
					JSONObject search = searches.getJSONObject(i);
					SavedSearch savedSearch = parser.parseSavedSearch(search);
					savedSearches.add(savedSearch);
				}
			}
		} catch (JSONException e) {
			// A JSONException stops loading this list; searches added before the failing entry
			// stay, so if entry 3 of 5 fails, entries 1 and 2 remain.
			Log.e(TAG, "Error loading saved searches: " + e.getMessage(), e);
		}
	}

	/**
	 * Serializes saved searches into a JSON string data set using the current parser
	 * implementation.
	 */
	private String serializeSavedSearches(AbstractSavedSearches savedSearches) {
		String s;
		try {
			JSONArray searches = new JSONArray();
			for (SavedSearch savedSearch : savedSearches) {
				JSONObject search = parser.serializeSavedSearch(savedSearch);
				searches.put(search);
			}
			s = searches.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Error serializing saved searches: " + e.getMessage(), e);
			s = null;
		}
		return s;
	}

	/**
	 * Switches if recent searches are to be stored or not.
	 */
	public void setSaveRecentSearches(boolean save) {
		// Only updates the flag in the local preferences; the recent list itself is neither
		// cleared nor changed here.
		localPreferences.setSaveRecentSearches(save);
	}

	/**
	 * Tells if recent searches are to be stored.
	 */
	public boolean isSaveRecentSearches() {
		return localPreferences.isSaveRecentSearches();
	}
}
