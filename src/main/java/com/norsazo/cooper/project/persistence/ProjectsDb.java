/*
 * Reads and writes the rows of the projects table through the shared helpers of BaseItemsDb, and
 * fills every project it reads with its surfaces from SurfacesDb. All three reads go through
 * query, which orders rows by id, builds one Project per row and closes its cursor even when a
 * column lookup throws. Each project read runs one more query on SurfacesDb, with status NORMAL.
 * createContentValues is the write side: it maps the same columns back, apart from id.
 */
package com.norsazo.cooper.project.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norsazo.cooper.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects kept on the device; each project read comes with its surfaces that are not marked for
 * deletion.
 */
public class ProjectsDb extends BaseItemsDb<Project> {

    /**
     * Used inside query once per row, so reading n projects issues n further surface queries.
     */
    private final SurfacesDb surfacesDb;

    public ProjectsDb(Context context, SurfacesDb surfacesDb) {
        super(context);
        this.surfacesDb = surfacesDb;
    }

    public List<Project> getAllProjects(ItemStatus status) {
        // An empty filter is passed on as a null selection, which SQLite's query takes as no WHERE
        // clause, so every row is returned.
        String where = buildWhereFilterByStatus(status);
        return query(where.isEmpty() ? null : where);
    }

    public Project getProjectWithId(long id) {
        List<Project> projects = query(buildWhereForSavedItemById(id));
        // Only the first row, the lowest id, is used; null when no saved row matches.
        return projects.isEmpty() ? null : projects.get(0);
    }

    public Project getProjectWithServerId(long serverId) {
        List<Project> projects = query(buildWhereForSavedItemByServerId(serverId));
        return projects.isEmpty() ? null : projects.get(0);
    }

    private List<Project> query(String selection) {
        // Null columns selects all columns. Ordering by "id" keeps the list order stable and
        // decides which row the single-item lookups return.
        Cursor cursor = database.getReadableDatabase().query(getTable(), null, selection, null, null, null, "id");
        try {
            List<Project> projects = new ArrayList<>();
            while (cursor.moveToNext()) {
                Project project = new Project();
                project.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                int serverIdColumn = cursor.getColumnIndexOrThrow("serverId");
                // Checked with isNull so that a row without a server id gives null, not whatever
                // getLong returns for a NULL column.
                project.setServerId(cursor.isNull(serverIdColumn) ? null : cursor.getLong(serverIdColumn));
                project.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                project.setCode(cursor.getString(cursor.getColumnIndexOrThrow("code")));
                project.setCreatorName(cursor.getString(cursor.getColumnIndexOrThrow("creator_name")));
                project.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                project.setStartDate(readDate(cursor, "start_date"));
                project.setLastModifiedDate(readDate(cursor, "last_modified"));
                project.setServerLastModifiedDate(readDate(cursor, "server_last_modified"));
                project.setMarkedForDeletion(intToBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("marked_for_deletion"))));
                // Surfaces marked for deletion are left out of every project read here.
                project.setSurfaces(surfacesDb.getAllSurfacesForProject(project.getId(), ItemStatus.NORMAL));
                projects.add(project);
            }
            return projects;
        } finally {
            // In finally so the cursor is also closed when getColumnIndexOrThrow throws because a
            // column is missing.
            cursor.close();
        }
    }

    @Override
    protected String getTable() {
        return ProjectItemsOpenHelper.PROJECTS;
    }

    @Override
    protected ContentValues createContentValues(Project item) {
        // No "id" is put, so the row key is never among the values written.
        ContentValues values = new ContentValues();
        values.put("serverId", item.getServerId());
        values.put("title", item.getTitle());
        values.put("code", item.getCode());
        values.put("creator_name", item.getCreatorName());
        values.put("description", item.getDescription());
        // Dates are stored through dateToLong and read back with readDate in query; the deletion
        // flag goes through booleanToInt and back through intToBoolean.
        values.put("start_date", dateToLong(item.getStartDate()));
        values.put("last_modified", dateToLong(item.getLastModifiedDate()));
        values.put("server_last_modified", dateToLong(item.getServerLastModifiedDate()));
        values.put("marked_for_deletion", booleanToInt(item.isMarkedForDeletion()));
        return values;
    }
}
