/*
 * Keeps an in-memory copy of one private SharedPreferences file and writes every change both to
 * that copy and to the file. Reads come only from the HashMap filled in the constructor, and each
 * typed getter returns null when the key is missing or holds a value of another type. Each store
 * or remove method either commits its own editor at once or, while updateBulk runs, queues its
 * change on the shared bulk editor that updateBulk commits at the end. After construction the map
 * is read and changed only inside synchronized methods, so updateBulk holds the lock for the whole
 * callback.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.utils.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Manages volatile and persistent preferences for a specific purpose. Provides type-safe read access to values and
 * transparent persistence of write accesses.
 * 
 */
public final class PreferencesManager {

	private static final String LOG_TAG = "PreferencesManager";

	private final SharedPreferences prefs;
	/**
	 * Cache of all stored values; filled once in the constructor and afterwards changed only by
	 * this class's own store and remove methods, so values written to the same file by other code
	 * are not picked up.
	 */
	private final Map<String, Object> map;

	/**
	 * Non-null only while updateBulk runs; the store and remove methods check it to decide whether
	 * to commit themselves or leave the commit to updateBulk.
	 */
	private Editor bulkEditor = null;

	public PreferencesManager(String sharedPreferencesName) {
		this.prefs = Application.getContext().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		this.map = new HashMap<String, Object>();

		map.clear();
		map.putAll(prefs.getAll());
	}

	public synchronized String getString(String fieldName) {
		Object value = map.get(fieldName);
		// A value of another type counts as missing: an Integer 5 stored under a key reads as null
		// through getLong or getString.
		if (value == null || !(value instanceof String)) {
			value = null;
		}

		return (String) value;
	}

	public String getString(String fieldName, String defaultValue) {
		String value = getString(fieldName);
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	public void setString(String fieldName, String value) {
		storeString(fieldName, value);
	}

	public synchronized Boolean getBoolean(String fieldName) {
		Object value = map.get(fieldName);
		if (value == null || !(value instanceof Boolean)) {
			value = null;
		}

		return (Boolean) value;
	}

	/**
	 * The primitive overloads fall back to the default whenever the typed getter returns null, so
	 * a key holding a mismatched type also yields the default.
	 */
	public boolean getBoolean(String fieldName, boolean defaultValue) {
		Boolean value = getBoolean(fieldName);

		return value != null ? value.booleanValue() : defaultValue;
	}

	public void setBoolean(String fieldName, Boolean value) {
		storeBoolean(fieldName, value);
	}

	public synchronized Integer getInteger(String fieldName) {
		Object value = map.get(fieldName);
		if (value == null || !(value instanceof Integer)) {
			value = null;
		}

		return (Integer) value;
	}

	public int getInteger(String fieldName, int defaultValue) {
		Integer value = getInteger(fieldName);

		return value != null ? value.intValue() : defaultValue;
	}

	public void setInteger(String fieldName, Integer value) {
		storeInteger(fieldName, value);
	}

	public synchronized Long getLong(String fieldName) {
		Object value = map.get(fieldName);
		if (value == null || !(value instanceof Long)) {
			value = null;
		}

		return (Long) value;
	}

	public long getLong(String fieldName, long defaultValue) {
		Long value = getLong(fieldName);

		return value != null ? value.longValue() : defaultValue;
	}

	public void setLong(String fieldName, Long value) {
		storeLong(fieldName, value);
	}

	/**
	 * Returns a copy of the cached values, so later changes to the cache do not show in the
	 * returned list.
	 */
	public final synchronized Collection<Object> getAllValues() {
		return new ArrayList<Object>(map.values());
	}

	public void removeAll() {
		this.clearCacheAndPreferences();
	}

	protected final synchronized void clearCacheAndPreferences() {
		map.clear();

		// Inside a bulk update the clear is only queued on the bulk editor and committed when
		// updateBulk finishes; otherwise a fresh editor is committed here.
		final boolean updateBulk = bulkEditor != null;
		final Editor bulkEditor = updateBulk ? this.bulkEditor : prefs.edit();

		bulkEditor.clear();

		if (!updateBulk) {
			final boolean commited = bulkEditor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	/**
	 * The filter is applied to values, not keys; each match is removed from the cache through the
	 * iterator, which avoids a ConcurrentModificationException, and its key is queued for removal
	 * from the file.
	 */
	public synchronized void removeValues(Filter<Object> filter) {
		final boolean updateBulk = bulkEditor != null;
		final Editor editor = updateBulk ? bulkEditor : prefs.edit();

		Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> next = iterator.next();
			if (filter.check(next.getValue())) {
				iterator.remove();
				editor.remove(next.getKey());
			}
		}

		if (!updateBulk) {
			final boolean commited = editor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	protected final synchronized void storeString(String fieldName, String value) {
		// A null value deletes the key from both the cache and the file instead of storing null;
		// the other store methods follow the same rule.
		if (value == null) {
			map.remove(fieldName);
		} else {
			map.put(fieldName, value);
		}

		final boolean updateBulk = bulkEditor != null;
		final Editor editor = updateBulk ? bulkEditor : prefs.edit();
		if (value == null) {
			editor.remove(fieldName);
		} else {
			editor.putString(fieldName, value);
		}

		// A failed commit is only logged; the cache already holds the new value set above.
		if (!updateBulk) {
			boolean commited = editor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	protected final synchronized void storeBoolean(String fieldName, Boolean value) {
		if (value == null) {
			map.remove(fieldName);
		} else {
			map.put(fieldName, value);
		}

		final boolean updateBulk = bulkEditor != null;
		final Editor editor = updateBulk ? bulkEditor : prefs.edit();
		if (value == null) {
			editor.remove(fieldName);
		} else {
			editor.putBoolean(fieldName, value);
		}

		if (!updateBulk) {
			boolean commited = editor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	protected final synchronized void storeInteger(String fieldName, Integer value) {
		if (value == null) {
			map.remove(fieldName);
		} else {
			map.put(fieldName, value);
		}

		final boolean updateBulk = bulkEditor != null;
		final Editor editor = updateBulk ? bulkEditor : prefs.edit();
		if (value == null) {
			editor.remove(fieldName);
		} else {
			editor.putInt(fieldName, value);
		}

		if (!updateBulk) {
			boolean commited = editor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	protected final synchronized void storeLong(String fieldName, Long value) {
		if (value == null) {
			map.remove(fieldName);
		} else {
			map.put(fieldName, value);
		}

		final boolean updateBulk = bulkEditor != null;
		final Editor editor = updateBulk ? bulkEditor : prefs.edit();
		if (value == null) {
			editor.remove(fieldName);
		} else {
			editor.putLong(fieldName, value);
		}

		if (!updateBulk) {
			boolean commited = editor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
		}
	}

	public synchronized void updateBulk(BulkUpdate callback) {
		// Store and remove calls made on this thread inside the callback all go to this one editor
		// and are committed once in the finally block, even if the callback throws; the lock is
		// reentrant, so those nested synchronized calls do not block.
		this.bulkEditor = prefs.edit();
		try {
			callback.update();
		} finally {
			boolean commited = bulkEditor.commit();
			if (!commited) {
				Log.w(LOG_TAG, "Error saving local preferences.");
			}
			// Resetting to null makes later writes commit on their own again.
			this.bulkEditor = null;
		}
	}

	public interface BulkUpdate {
		void update();
	}
}
