/*
 * Stores advert ids in a single SQLite table, one row per id under a uniqueness constraint.
 * Callers can delete an id, list all ids, or test whether any exist. Each public method opens the
 * database through the helper, runs one query, and closes the helper in a finally block, so no
 * connection stays open between calls. The db field is reassigned on every open and shared by all
 * methods.
 */
package de.calrovan.android.classifieds.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

@Deprecated
public class MarkedAdvertsStorage {
    /** Key for the id column. */
    public static final String KEY_ROWID = "_id";

    /** Key for the advertid column. */
    public static final String KEY_ADVERTID = "advertid";

    /**
     * Database file name and schema version passed to the helper; raising the version would call
     * onUpgrade, which leaves the table unchanged.
     */
    private static final String DATABASE_NAME = "marktde-classifieds";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_TABLE_MARKED = "marked_adverts";

    /** The sql statement that matches to rows where the advertid equals the provided arguments. **/
    private static final String SELECT_ADVERTID = KEY_ADVERTID + " = ?";

    /** The columnNames array for the advertid column. */
    private static final String[] COLUMNS_ADVERTID = {
            KEY_ADVERTID,
    };

    private final Context context;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    public MarkedAdvertsStorage(Context ctx) {
        this.context = ctx;
        this.dbHelper = new DatabaseHelper(this.context);
    }

    /**
     * Creates the table on first open, with an autoincrement row id and an advert id that must be
     * present and unique.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE "
                    + DATABASE_TABLE_MARKED
                    + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_ADVERTID + " VARCHAR(8) NOT NULL UNIQUE"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
            // Do nothing for now
        }
    }

    // ---opens the database---
    private final MarkedAdvertsStorage open() throws SQLException {
        this.db = this.dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Used only by mightHaveMarkedAdverts, which does not write.
     */
    private final MarkedAdvertsStorage openReadOnly() {
        this.db = this.dbHelper.getReadableDatabase();
        return this;
    }

    // ---closes the database---
    private final void close() {
        // Closes the helper and the database it opened; a later open() reopens it through
        // getWritableDatabase.
        this.dbHelper.close();
    }

    /**
     * Also closes the helper when the object is garbage collected, in case a database is still
     * open.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Deletes an advert.
     *
     * @param advertId advert id
     * @return <code><strong>true</strong></code>, if at least one row got deleted,
     * <code><strong>false</strong></code> otherwise
     */
    public boolean deleteAdvert(String advertId) {
        open();
        try {
            final int affected = this.db.delete(DATABASE_TABLE_MARKED, SELECT_ADVERTID,
                    new String[]{
                            advertId,
                    });

            // SQLite delete returns the number of matching rows removed, so zero means the id was
            // not stored.
            if (affected <= 0) {
                return false;
            } else {
                return true;
            }
        } finally {
            close();
        }
    }

    /**
     *
     * @return collection which contains all saved advert ids
     */
    public List<String> getAllAdverts() {
        open();
        try {
            Cursor cursor = this.db.query(DATABASE_TABLE_MARKED,
                    COLUMNS_ADVERTID,
                    null,
                    null,
                    null,
                    null,
                    null);

            List<String> result = new LinkedList<String>();
            while (cursor.moveToNext()) {
                // Column 0 is advertid, the only column requested through COLUMNS_ADVERTID.
                result.add(cursor.getString(0));
            }

            close(cursor);

            return result;
        } finally {
            close();
        }
    }

    /**
     *
     * @return <code>true</code> if it has at least one marked advert
     */
    public boolean mightHaveMarkedAdverts() {
        openReadOnly();
        try {
            Cursor cursor = this.db.query(DATABASE_TABLE_MARKED,
                    COLUMNS_ADVERTID,
                    null,
                    null,
                    null,
                    null,
                    null);

            // moveToFirst is true only if the query returned at least one row; a null cursor
            // counts as no rows.
            final boolean result;
            if (cursor == null) {
                result = false;
            } else {
                result = cursor.moveToFirst();
            }

            close(cursor);

            return result;
        } finally {
            close();
        }
    }

    /**
     * Skips null and already-closed cursors, so it can be called on any query result.
     */
    private void close(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
