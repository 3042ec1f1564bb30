/*
 * Holds the current Configuration in memory, lazily restoring it from a JSON copy in private
 * SharedPreferences on first access. Every new configuration is written back to that copy.
 * setConfiguration also sends a local broadcast so other components can react to the change.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.webservice.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {

    private static final String TAG = "ConfigurationManager";
    private static final String CONFIGURATION_STORE = "marktConfiguration";
    private static final String KEY_CONFIGURATION_JSON = "configuration";
    protected static final long RETRY_MILLIS_IF_NO_CONTEXT = 1000L;

    private final Parser parser;
    /**
     * Volatile so the unsynchronized first check in ensureLoaded sees writes made under the lock.
     * Because configuration is written before loaded, a reader that sees loaded as true also sees
     * the configuration.
     */
    private volatile boolean loaded = false;
    private volatile Configuration configuration;

    public ConfigurationManager(Parser parser) {
        this.parser = parser;
    }

    public boolean isConfigurationAvailable() {
        ensureLoaded();
        return configuration != null;
    }

    public Configuration getConfiguration() {
        ensureLoaded();
        return configuration;
    }

    private SharedPreferences getConfigurationPreferences() {
        SharedPreferences prefs = Application.getContext()
                .getSharedPreferences(CONFIGURATION_STORE, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Double-checked locking: the lock is taken only while nothing is loaded. loaded turns true
     * only after a stored JSON string parses. With no stored copy, or after a parse error, each
     * later call reads the preferences again and configuration stays null.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    Log.i(TAG, "Loading local configuration copy...");

                    String configurationJson = getConfigurationPreferences()
                            .getString(KEY_CONFIGURATION_JSON, null);
                    if (configurationJson != null) {
                        try {
                            configuration =
                                    parser.parseConfiguration(new JSONObject(configurationJson));
                            loaded = true;
                        } catch (JSONException e) {
                            Log.e(TAG, "Error loading saved searches: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    public void setConfiguration(Configuration configuration) {
        synchronized (this) {
            this.configuration = configuration;
            loaded = true;

            Log.i(TAG, "Configuration updated.");
        }

        // Persisting happens outside the lock. If serialization fails, the editor holds no new
        // value, yet commit and the broadcast still run, so the previously stored copy stays in
        // place.
        SharedPreferences.Editor editor = getConfigurationPreferences().edit();

        try {
            String configJson = parser.serializeConfiguration(configuration).toString();
            editor.putString(KEY_CONFIGURATION_JSON, configJson);
        } catch (JSONException e) {
            Log.e(TAG, "Error saving configuration: " + e.getMessage(), e);
        }

        if (!editor.commit()) {
            Log.w(TAG, "Error saving configuration.");
        }

        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(
                new Intent("de.calrovan.android.classifieds.intents.action.CONFIGURATION_CHANGED"));
    }
}
