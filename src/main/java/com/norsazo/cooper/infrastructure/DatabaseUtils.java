package com.norsazo.cooper.infrastructure;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database helpers the app's stores share; counting rows is handed on to the platform's.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * The selection is a WHERE clause without the word WHERE. Null counts every row.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection) {
        return android.database.DatabaseUtils.queryNumEntries(db, table, selection);
    }
}
