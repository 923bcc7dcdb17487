/*
 * Reads and writes the surfaces table, whose rows point at projects through project_id. Both
 * public reads go through query, which binds its arguments, orders by id and closes its cursor in
 * finally. getAllSurfacesForProject adds a project filter to the status filter from BaseItemsDb.
 * getSurfaceWithId returns the first match or null. createContentValues writes the columns that
 * query reads, apart from id.
 */
package com.norsazo.cooper.project.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norsazo.cooper.project.overview.Surface;

import java.util.ArrayList;
import java.util.List;

public class SurfacesDb extends BaseItemsDb<Surface> {

    public SurfacesDb(Context context) {
        super(context);
    }

    public List<Surface> getAllSurfacesForProject(long projectId, ItemStatus status) {
        String where = buildWhereFilterByStatus(status);
        // Example: an empty status filter gives "project_id = ?"; a filter F gives "F AND
        // project_id = ?". The project id is bound as a string argument and is never pasted into
        // the SQL.
        String selection = where.isEmpty() ? "project_id = ?" : where + " AND project_id = ?";
        return query(selection, new String[] {String.valueOf(projectId)});
    }

    public Surface getSurfaceWithId(long id) {
        // The id filter has no placeholders, so no arguments are passed.
        List<Surface> surfaces = query(buildWhereForSavedItemById(id), null);
        return surfaces.isEmpty() ? null : surfaces.get(0);
    }

    private List<Surface> query(String selection, String[] selectionArgs) {
        // Null columns selects all columns. Ordering by id decides which row getSurfaceWithId
        // returns when several match.
        Cursor cursor = database.getReadableDatabase().query(getTable(), null, selection, selectionArgs, null, null, "id");
        try {
            List<Surface> surfaces = new ArrayList<>();
            while (cursor.moveToNext()) {
                Surface surface = new Surface();
                surface.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                int serverIdColumn = cursor.getColumnIndexOrThrow("serverId");
                // A NULL server id is read as null rather than as the value getLong gives for
                // NULL.
                surface.setServerId(cursor.isNull(serverIdColumn) ? null : cursor.getLong(serverIdColumn));
                int projectIdColumn = cursor.getColumnIndexOrThrow("project_id");
                // project_id is nullable in the same way, so a surface can come back with no
                // project.
                surface.setProjectId(cursor.isNull(projectIdColumn) ? null : cursor.getLong(projectIdColumn));
                surface.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                surface.setPaintingSystemId(cursor.getString(cursor.getColumnIndexOrThrow("painting_system_id")));
                surface.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                surface.setLastModifiedDate(readDate(cursor, "last_modified"));
                surface.setServerLastModifiedDate(readDate(cursor, "server_last_modified"));
                surface.setMarkedForDeletion(intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("marked_for_deletion"))));
                surfaces.add(surface);
            }
            return surfaces;
        } finally {
            // Runs even when a missing column makes getColumnIndexOrThrow throw.
            cursor.close();
        }
    }

    @Override
    protected String getTable() {
        return ProjectItemsOpenHelper.SURFACES;
    }

    @Override
    protected ContentValues createContentValues(Surface item) {
        ContentValues values = new ContentValues();
        values.put("serverId", item.getServerId());
        // A null project id is written as SQL NULL, which query reads back as null.
        values.put("project_id", item.getProjectId());
        values.put("name", item.getName());
        values.put("painting_system_id", item.getPaintingSystemId());
        values.put("path", item.getPath());
        // Dates go through dateToLong here and come back through readDate in query.
        values.put("last_modified", dateToLong(item.getLastModifiedDate()));
        values.put("server_last_modified", dateToLong(item.getServerLastModifiedDate()));
        values.put("marked_for_deletion", booleanToInt(item.isMarkedForDeletion()));
        return values;
    }
}
