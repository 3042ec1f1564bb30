/*
 * Keeps a local SQLite queue of outgoing mailbox messages in one table, keyed by sender user id
 * and thread id. insertMessage adds rows as PENDING. Callers can then list threads with pending
 * rows, take the oldest pending message of a thread, and move it or a whole thread to another
 * state with an error text. ERROR rows are summarized by getUndeliveredMessagesData, and the
 * delete methods prune by row, thread, age and state, or sender. Locations are stored as JSON text
 * through the shared parser, and the nested helper creates or migrates the schema when the
 * database is first opened.
 */
package de.calrovan.android.classifieds.mailbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessageThreadInstance;
import de.calrovan.android.classifieds.model.UndeliveredMessagesData;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MailboxDao {

    private static final String TAG = "MailboxDao";
    
    private static final String DATABASE_NAME = "mailbox.db";

    /**
     * Schema versions handed to SQLiteOpenHelper; onUpgrade only migrates from VER_6_2, and every
     * other older version is rebuilt.
     */
    private static final int VER_6_2 = 620;
    private static final int VER_7_1 = 710;
    private static final int CUR_DATABASE_VERSION = VER_7_1;

    /**
     * The helper opens the database lazily on the first getReadableDatabase or getWritableDatabase
     * call, creating or upgrading the schema at that point.
     */
    private final DatabaseHelper openHelper;

    private final Context mContext;
    private final Parser parser;

    public MailboxDao(Context context) {
        this.mContext = context;
        this.openHelper = new DatabaseHelper(context);
        this.parser = PulseFactory.getParser();
    }

    /**
     * Queues a new outgoing message. It is stored as PENDING with the current time, and
     * failure_count takes its schema default of 0.
     */
    void insertMessage(long senderUserId, long threadId, String text, LocalMarktImage image, Location location) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        OutgoingMailboxMessage.MessageState state = OutgoingMailboxMessage.MessageState.PENDING;

        ContentValues values = new ContentValues();
        values.put(OutgoingMessageColumns.USER_ID, senderUserId);
        values.put(OutgoingMessageColumns.THREAD_ID, threadId);
        values.put(OutgoingMessageColumns.CREATED_ON, System.currentTimeMillis());
        values.put(OutgoingMessageColumns.MESSAGE_TEXT, text);
        // Without an image the image_path column is left out and stays NULL.
        if (image != null) {
            values.put(OutgoingMessageColumns.IMAGE_PATH, image.getImagePath());
        }
        String serializedLocation = prepareLocationForDb(location);
        // A null location, or one that failed to serialize, gives null here, so the column is
        // omitted rather than filled with an empty string.
        if (Assert.isNotEmpty(serializedLocation)) {
            values.put(OutgoingMessageColumns.LOCATION, serializedLocation);
        }
        values.put(OutgoingMessageColumns.MESSAGE_STATE, state.name());

        db.insert(Tables.OUTGOING_MESSAGE, null, values);
        
    }

    /**
     * Returns the location as JSON text from the parser, or null when location is null or
     * serialization throws; the error is only logged.
     */
    private String prepareLocationForDb(Location location) {
        String serializedLocation = null;
        if (location != null) {
            try {
                JSONObject locationJson = parser.serializeLocation(location);
                serializedLocation = locationJson.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize location.", e);
            }
        }
        return serializedLocation;
    }

    /**
     * Sets the state and error text of the single row matched by its _ID; a null errorMessage
     * stores SQL NULL. Returns false when no row has that id.
     */
    boolean updateMessageState(OutgoingMailboxMessage message, OutgoingMailboxMessage.MessageState state, String errorMessage) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OutgoingMessageColumns.MESSAGE_STATE, state.name());
        values.put(OutgoingMessageColumns.ERROR_MESSAGE, errorMessage);
        long messageId = message.getRowId();
        int affectedRows = db.update(Tables.OUTGOING_MESSAGE, values, BaseColumns._ID + "=?", new String[] {String.valueOf(messageId)});
        return affectedRows > 0;
    }

    /**
     * Same update as updateMessageState, but applied to every row of the sender and thread pair,
     * whatever state each row is in.
     */
    boolean updateMessagesState(OutgoingMailboxMessageThreadInstance thread, OutgoingMailboxMessage.MessageState state, String errorMessage) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OutgoingMessageColumns.MESSAGE_STATE, state.name());
        values.put(OutgoingMessageColumns.ERROR_MESSAGE, errorMessage);
        long userId = thread.getSenderUserId();
        long threadId = thread.getThreadId();
        int affectedRows = db.update(Tables.OUTGOING_MESSAGE, values, OutgoingMessageColumns.USER_ID + "=? AND " + OutgoingMessageColumns.THREAD_ID + "=?", new String[] {String.valueOf(userId), String.valueOf(threadId)});
        return affectedRows > 0;
    }

    /**
     * Removes all rows of one sender and thread pair, returning true when at least one row was
     * deleted.
     */
    boolean deleteThreadInstance(OutgoingMailboxMessageThreadInstance thread) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String[] selectionArgs = new String[] {String.valueOf(thread.getSenderUserId()), String.valueOf(thread.getThreadId())};
        int affectedRows = db.delete(Tables.OUTGOING_MESSAGE, OutgoingMessageColumns.USER_ID + "=? AND " + OutgoingMessageColumns.THREAD_ID + "=?", selectionArgs);
        return affectedRows > 0;
    }

    boolean deleteMessage(OutgoingMailboxMessage message) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        long rowId = message.getRowId();
        int affectedRows = db.delete(Tables.OUTGOING_MESSAGE, BaseColumns._ID + "=?", new String[] {String.valueOf(rowId)});
        return affectedRows > 0;
    }

    /**
     * Deletes rows in the given state whose created_on is strictly earlier than minDate, so a
     * message created exactly at minDate is kept. Returns the number of rows removed.
     */
    int deleteMessages(Date minDate, OutgoingMailboxMessage.MessageState state) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String[] selectionArgs = new String[] {state.name(), String.valueOf(minDate.getTime())};
        int affectedRows = db.delete(Tables.OUTGOING_MESSAGE, OutgoingMessageColumns.MESSAGE_STATE + "=? AND " + OutgoingMessageColumns.CREATED_ON + "< ?", selectionArgs);
        return affectedRows;
    }

    /**
     * Keeps only the given sender's messages by removing rows stored for any other user id.
     */
    int deleteMessagesForOtherSenders(long senderUserId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int affectedRows = db.delete(Tables.OUTGOING_MESSAGE, OutgoingMessageColumns.USER_ID + "!=?", new String[] {String.valueOf(senderUserId)});
        return affectedRows;
    }

    /**
     * Returns each sender and thread pair that has at least one PENDING row; the distinct flag
     * collapses several pending messages of one thread into one entry. With no match the result is
     * null, not an empty collection.
     */
    Collection<OutgoingMailboxMessageThreadInstance> getThreadsWithPendingMessages() {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] selectionArgs = new String[] {OutgoingMailboxMessage.MessageState.PENDING.name()};
        Cursor cursor = db.query(true, Tables.OUTGOING_MESSAGE, OutgoingMessages.PROJECTION_THREAD, OutgoingMessageColumns.MESSAGE_STATE + "=?", selectionArgs, null, null, null, null);
        Collection<OutgoingMailboxMessageThreadInstance> threads;
        if (cursor != null && cursor.moveToFirst()) {
            threads = new LinkedList<OutgoingMailboxMessageThreadInstance>();
            // A do-while loop is used because moveToFirst has already placed the cursor on the
            // first row.
            do {
                OutgoingMailboxMessageThreadInstance thread = mapThread(cursor);
                threads.add(thread);
            } while (cursor.moveToNext());
        } else {
            threads = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return threads;
    }

    /**
     * Ordering by _ID ascending with a limit of 1 picks the earliest inserted pending message of
     * the thread, since AUTOINCREMENT ids only grow. Returns null when the thread has none.
     */
    OutgoingMailboxMessage getNextPendingMessage(OutgoingMailboxMessageThreadInstance thread) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] selectionArgs = new String[] {String.valueOf(thread.getSenderUserId()), String.valueOf(thread.getThreadId()), OutgoingMailboxMessage.MessageState.PENDING.name()};
        Cursor cursor = db.query(Tables.OUTGOING_MESSAGE, OutgoingMessages.PROJECTION_MESSAGE, OutgoingMessageColumns.USER_ID + "=? AND " + OutgoingMessageColumns.THREAD_ID+ "=? AND " + OutgoingMessageColumns.MESSAGE_STATE + "=?", selectionArgs, null, null, BaseColumns._ID + " ASC", "1");
        OutgoingMailboxMessage message;
        if (cursor != null && cursor.moveToFirst()) {
            message = mapMessage(cursor);
        } else {
            message = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * Counts the sender's messages in ERROR state and collects their thread ids without
     * duplicates.
     */
    UndeliveredMessagesData getUndeliveredMessagesData(long senderUserId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] selectionArgs = new String[] {String.valueOf(senderUserId), OutgoingMailboxMessage.MessageState.ERROR.name()};
        String[] columns = new String[] {OutgoingMessageColumns.THREAD_ID};
        Cursor cursor = db.query(Tables.OUTGOING_MESSAGE, columns, OutgoingMessageColumns.USER_ID + "=? AND " + OutgoingMessageColumns.MESSAGE_STATE + "=?", selectionArgs, null, null, null, null);
        UndeliveredMessagesData data;
        // Both a null cursor and an empty result give the shared EMPTY value; only the empty case
        // has a cursor to close.
        if (cursor == null) {
            data = UndeliveredMessagesData.EMPTY;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            data = UndeliveredMessagesData.EMPTY;
        } else {
            Set<Long> threadIds = new HashSet<Long>();
            do {
                long threadId = cursor.getLong(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.THREAD_ID));
                threadIds.add(threadId);
            } while (cursor.moveToNext());
            // The count covers all rows while the thread ids are deduplicated: rows for threads 5,
            // 5 and 7 give a count of 3 and the ids 5 and 7, in no fixed order.
            int undeliveredMessagesCount = cursor.getCount();
            cursor.close();
            data = new UndeliveredMessagesData(undeliveredMessagesCount, new ArrayList<Long>(threadIds));
        }
        return data;
    }

    /**
     * Lists every stored message of one sender and thread in insertion order, whatever its state,
     * or returns null when there are none.
     */
    public List<OutgoingMailboxMessage> getOutgoingMessages(long userId, long threadId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] selectionArgs = new String[] {String.valueOf(userId), String.valueOf(threadId)};
        Cursor cursor = db.query(Tables.OUTGOING_MESSAGE, OutgoingMessages.PROJECTION_MESSAGE, OutgoingMessageColumns.USER_ID + "=? AND " + OutgoingMessageColumns.THREAD_ID+ "=?", selectionArgs, null, null, BaseColumns._ID + " ASC", null);
        List<OutgoingMailboxMessage> messages;
        if (cursor != null && cursor.moveToFirst()) {
            messages = new LinkedList<OutgoingMailboxMessage>();
            do {
                OutgoingMailboxMessage message = mapMessage(cursor);
                messages.add(message);
            } while (cursor.moveToNext());
        } else {
            messages = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }

    /**
     * Reads the user and thread ids by column name, so it works with both PROJECTION_THREAD and
     * PROJECTION_MESSAGE cursors.
     */
    private final OutgoingMailboxMessageThreadInstance mapThread(Cursor cursor) {
        long userId = cursor.getLong(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.USER_ID));
        long threadId = cursor.getLong(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.THREAD_ID));
        OutgoingMailboxMessageThreadInstance thread = new OutgoingMailboxMessageThreadInstance(userId, threadId);
        return thread;
    }

    /**
     * Every column read here must be in the cursor's projection, since getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing one; PROJECTION_MESSAGE supplies them all.
     */
    private final OutgoingMailboxMessage mapMessage(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        long createdOn = cursor.getLong(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.CREATED_ON));
        String text = cursor.getString(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.MESSAGE_TEXT));
        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.IMAGE_PATH));
        Location location = mapLocation(cursor);
        int failureCount = cursor.getInt(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.FAILURE_COUNT));
        String stateName = cursor.getString(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.MESSAGE_STATE));
        String errorMessage = cursor.getString(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.ERROR_MESSAGE));
        OutgoingMailboxMessageThreadInstance thread = mapThread(cursor);
        // valueOf needs the exact enum constant name. Rows only get states written via name(), and
        // an unknown name would throw IllegalArgumentException.
        OutgoingMailboxMessage.MessageState messageState = OutgoingMailboxMessage.MessageState.valueOf(stateName);
        LocalMarktImage image = LocalMarktImage.fromPathOrNull(imagePath);
        OutgoingMailboxMessage message = new OutgoingMailboxMessage(rowId, new Date(createdOn), thread, text, image, location, messageState, errorMessage);
        return message;
    }

    /**
     * Turns the stored JSON back into a Location. An empty column yields null, and so does text
     * that fails to parse, which is also logged with the text.
     */
    private Location mapLocation(Cursor cursor) {
        Location location = null;
        String serializedLocation = cursor.getString(cursor.getColumnIndexOrThrow(OutgoingMessageColumns.LOCATION));
        if (Assert.isEmpty(serializedLocation)) {
            // Do nothing
        } else {
            try {
                JSONObject jObject = new JSONObject(serializedLocation);
                location = parser.parseLocation(jObject);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse location string: " + serializedLocation, e);
            }
        }
        return location;
    }

    /**
     * Table names shared by the schema code and the queries.
     */
    interface Tables {
        String OUTGOING_MESSAGE = "outgoing_messages";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // created_on, text and message_state must be non-null. message_state uses BINARY
            // collation, so the equality filters on it match the enum names case-sensitively.
            db.execSQL("CREATE TABLE " + Tables.OUTGOING_MESSAGE + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + OutgoingMessageColumns.USER_ID + " INTEGER,"
                    + OutgoingMessageColumns.THREAD_ID + " INTEGER,"
                    + OutgoingMessageColumns.CREATED_ON + " INTEGER NOT NULL,"
                    + OutgoingMessageColumns.MESSAGE_TEXT + " TEXT NOT NULL,"
                    + OutgoingMessageColumns.IMAGE_PATH + " TEXT,"
                    + OutgoingMessageColumns.LOCATION + " TEXT,"
                    + OutgoingMessageColumns.FAILURE_COUNT + " INTEGER DEFAULT 0,"
                    + OutgoingMessageColumns.MESSAGE_STATE + " TEXT NOT NULL COLLATE BINARY,"
                    + OutgoingMessageColumns.ERROR_MESSAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Migrations run one step at a time on a local copy of the version; from VER_6_2 the
            // location column is added and existing data is kept.
            int version = oldVersion;
            if (version == VER_6_2) {
                upgrade620To710(db);
                version = VER_7_1;
            }

            // Any starting version without a migration step, for example one below VER_6_2,
            // reaches here and loses all queued messages because the table is dropped and
            // recreated.
            if (version != CUR_DATABASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS " + Tables.OUTGOING_MESSAGE);

                onCreate(db);
            }
        }

        private void upgrade620To710(SQLiteDatabase db) {
            // Adds the location column that onCreate already includes for fresh installs; existing
            // rows get NULL there.
            db.execSQL("ALTER TABLE " + Tables.OUTGOING_MESSAGE + " ADD COLUMN " + OutgoingMessageColumns.LOCATION + " TEXT");
        }

    }

    /**
     * Column names of the outgoing message table; _ID comes from BaseColumns.
     */
    interface OutgoingMessageColumns {

        String USER_ID       = "user_id";
        String THREAD_ID     = "thread_id";
        String CREATED_ON    = "created_on";
        String MESSAGE_TEXT  = "text";
        String IMAGE_PATH    = "image_path";
        String LOCATION      = "location";
        String FAILURE_COUNT = "failure_count";
        String MESSAGE_STATE = "message_state";
        String ERROR_MESSAGE = "error_message";

    }

    interface OutgoingMessages extends OutgoingMessageColumns, BaseColumns {

        /**
         * Only the pair of ids, as needed by the distinct thread query.
         */
        String[] PROJECTION_THREAD = new String[] {
                OutgoingMessageColumns.USER_ID,
                OutgoingMessageColumns.THREAD_ID
        };

        /**
         * All columns mapMessage reads, including _ID and both ids used by mapThread.
         */
        String[] PROJECTION_MESSAGE = new String[] {
                BaseColumns._ID,
                OutgoingMessageColumns.USER_ID,
                OutgoingMessageColumns.THREAD_ID,
                OutgoingMessageColumns.CREATED_ON,
                OutgoingMessageColumns.MESSAGE_TEXT,
                OutgoingMessageColumns.IMAGE_PATH,
                OutgoingMessageColumns.LOCATION,
                OutgoingMessageColumns.FAILURE_COUNT,
                OutgoingMessageColumns.MESSAGE_STATE,
                OutgoingMessageColumns.ERROR_MESSAGE
        };

    }

}
