package com.norsazo.cooper.project.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of projects and their surfaces kept on the device. Rows are keyed by "id"; "serverId"
 * is the project service's id once synchronized, and "marked_for_deletion" keeps soft-deleted rows
 * until the deletion has reached the server. Dates are epoch milliseconds.
 */
public class ProjectItemsOpenHelper extends SQLiteOpenHelper {

    /**
     * Table names used by the rest of the package.
     */
    static final String PROJECTS = "projects";
    static final String SURFACES = "surfaces";

    public ProjectItemsOpenHelper(Context context) {
        super(context, "projects.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // serverId is nullable: a row made on the device has none until it is synchronized.
        db.execSQL("CREATE TABLE " + PROJECTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, "
                + "title TEXT, code TEXT, creator_name TEXT, description TEXT, start_date INTEGER, "
                + "last_modified INTEGER, server_last_modified INTEGER, marked_for_deletion INTEGER NOT NULL DEFAULT 0)");
        // No foreign key ties project_id to projects, so the database removes no surfaces when a
        // project row goes.
        db.execSQL("CREATE TABLE " + SURFACES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER, "
                + "project_id INTEGER, name TEXT, painting_system_id TEXT, path TEXT, "
                + "last_modified INTEGER, server_last_modified INTEGER, marked_for_deletion INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
