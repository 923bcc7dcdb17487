/*
 * Provides generic SQLite storage for model items. Each subclass names its table and maps an item
 * to ContentValues, while this base does insert, update, delete, existence checks and counting
 * through one ProjectItemsOpenHelper held per instance. Rows are matched by the "id" column, and
 * existence checks also accept a matching "serverId". Helpers store dates as millisecond longs and
 * booleans as 0 or 1, and build the marked_for_deletion filter for an ItemStatus.
 */
package com.norsazo.cooper.project.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.norsazo.cooper.infrastructure.DatabaseUtils;
import com.norsazo.cooper.project.BaseModel;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class BaseItemsDb<T extends BaseModel> {

    protected static final String TAG = BaseItemsDb.class.getSimpleName();

    protected final ProjectItemsOpenHelper database;

    public BaseItemsDb(Context context) {
        database = new ProjectItemsOpenHelper(context);
    }

    public void insertItem(T item) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues cv = createContentValues(item);
            long id = db.insertOrThrow(getTable(), null, cv);
            // insertOrThrow normally throws rather than returning -1, so both failure paths end in
            // the catch below.
            if (id == -1) {
                throw new SQLException("Could not insert new project into database.");
            }

            // The new row id is written back onto the item only after a successful insert, so
            // later updates and deletes can find the row by id.
            item.setId(id);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // The error is logged and swallowed, so the transaction ends unmarked and rolls back,
            // the item keeps its old id, and the caller gets no exception.
            Log.e(TAG, "Error saving item", e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    public void updateItem(T newItem) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues cv = createContentValues(newItem);
            // The row is matched by the item's id, and the same id is written back into it.
            cv.put("id", newItem.getId());
            long rowsUpdated = db.update(getTable(), cv, buildWhereForSavedItem(newItem), null);
            // update returns the number of rows changed, so an id with no row yields 0 and commits
            // as a no-op.
            if (rowsUpdated == -1) {
                throw new SQLException("Could not update existing project into database.");
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error updating item", e);
        } finally {
            db.endTransaction();
        }
    }

    public boolean containsItem(T item) {
        SQLiteDatabase db = database.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTable());
        // Only the id column is fetched, because only the row count matters.
        Cursor cursor = queryBuilder.query(db, new String[] {"id" }, buildWhereForSavedItemByIdOrServerId(item), null, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally so the cursor is released even if getCount throws.
            cursor.close();
        }
    }

    protected String buildWhereForSavedItemByIdOrServerId(T item) {
        // Example: id 5 and serverId 12 give "id = 5 OR serverId = 12"; Locale.ENGLISH keeps the
        // digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "%s = %d OR %s = %d", "id", item.getId(),
                "serverId", item.getServerId());
    }

    public boolean deleteItem(T item) {
        SQLiteDatabase db = database.getWritableDatabase();
        int n = db.delete(getTable(), buildWhereForSavedItem(item), null);
        // True only when at least one row had the item's id.
        return n > 0;
    }

    protected String buildWhereForSavedItem(T item) {
        // Both update and delete match rows through this method, so a subclass can override it to
        // change how both find rows.
        return buildWhereForSavedItemById(item.getId());
    }

    protected String buildWhereForSavedItemById(long id) {
        return String.format(Locale.ENGLISH, "%s = %d", "id", id);
    }

    protected String buildWhereForSavedItemByServerId(long serverId) {
        return String.format(Locale.ENGLISH, "%s = %d", "serverId", serverId);
    }

    protected abstract String getTable();

    protected abstract ContentValues createContentValues(T item);

    protected Date longToDate(long value) {
        // Converts epoch milliseconds into a Date for that same instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);

        return calendar.getTime();
    }

    /**
     * The date stored in the cursor's column, or null where none is stored.
     */
    protected Date readDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : longToDate(cursor.getLong(index));
    }

    protected Long dateToLong(Date date) {
        // A null date becomes a null Long, which readDate turns back into null.
        return date == null ? null : Long.valueOf(date.getTime());
    }

    protected int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    protected boolean intToBoolean(int value) {
        // Only exactly 1 reads as true; 0, 2 or any other value reads as false.
        return value == 1;
    }

    public void deleteAllItems(T removedItem) {
        SQLiteDatabase db = database.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(getTable(), null, null);
    }

    public long getCount() {
        return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), getTable(), null);
    }

    protected String buildWhereFilterByStatus(ItemStatus status) {
        // DELETED gives "marked_for_deletion = 1" and NORMAL gives "marked_for_deletion = 0"; ALL
        // and any other value give an empty clause, meaning no filter. A null status throws
        // NullPointerException at the switch.
        switch (status) {
            case DELETED:
                return String.format(Locale.ENGLISH, "%s = %d", "marked_for_deletion", 1);
            case ALL:
                return "";
            case NORMAL:
                return String.format(Locale.ENGLISH, "%s = %d", "marked_for_deletion", 0);
            default:
                return "";
        }
    }

    public enum ItemStatus {
        NORMAL, DELETED, ALL
    }
}
