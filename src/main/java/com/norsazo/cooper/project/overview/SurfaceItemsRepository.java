/*
 * Wraps SurfacesDb with the surface operations used by the project screens. Adding, updating and
 * removing stamp the surface with the current time before writing, while updateOrAddSurface writes
 * without a stamp. Removal is a soft delete that flags the surface and updates it; only
 * removeSurfaceFromDB deletes the row. Project queries pick normal or deleted surfaces by item
 * status.
 */
package com.norsazo.cooper.project.overview;

import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.persistence.BaseItemsDb;
import com.norsazo.cooper.project.persistence.SurfacesDb;
import com.google.common.primitives.Ints;

import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injector, so all callers go through the same database object.
 */
@Singleton
public class SurfaceItemsRepository {

    private final SurfacesDb database;

    @Inject
    public SurfaceItemsRepository(SurfacesDb database) {
        this.database = database;
    }

    public boolean containsSurfaces() {
        return database.getCount() > 0;
    }

    public int getItemCount() {
        // Clamps the count to Integer.MAX_VALUE instead of wrapping when it exceeds the int range.
        return Ints.saturatedCast(database.getCount());
    }

    public List<Surface> getAllSurfacesForProject(Project project) {
        return database.getAllSurfacesForProject(project.getId(), BaseItemsDb.ItemStatus.NORMAL);
    }

    public List<Surface> getAllDeletedSurfacesForProject(Project project) {
        return database.getAllSurfacesForProject(project.getId(), BaseItemsDb.ItemStatus.DELETED);
    }

    public boolean isSurfaceSaved(Surface surface) {
        return database.containsItem(surface);
    }

    public void addSurface(Surface surface) {
        updateSurfaceTimeStamp(surface);
        database.insertItem(surface);
    }

    public void updateSurface(Surface surface) {
        updateSurfaceTimeStamp(surface);
        database.updateItem(surface);
    }

    public void updateOrAddSurface(Surface surface){

        // Picks insert or update by presence, and sets no timestamp on either path.
        if(database.containsItem(surface)){
            database.updateItem(surface);
        }else {
            database.insertItem(surface);
        }

    }

    private void updateSurfaceTimeStamp(Surface surface) {
        surface.setLastModifiedDate(Calendar.getInstance().getTime());
    }

    public boolean removeSurface(Surface surface) {
        updateSurfaceTimeStamp(surface);
        // Flags the surface instead of deleting it, and the update below writes the flag.
        surface.setMarkedForDeletion(true);
        database.updateItem(surface);
        return true;
    }

    public boolean removeSurfaceFromDB(Surface surface) {
        return database.deleteItem(surface);
    }

    public boolean removeSurfaces(List<Surface> surfaces) {
        for (Surface surface : surfaces) {
            // removeSurface returns true in every case, so each surface in the list is processed.
            if (!removeSurface(surface)) {
                return false;
            }
        }
        return true;
    }

    public void deleteAllSurfaces() {
        database.deleteAllItems(new Surface());
    }

    public Surface findSurfaceWithId(long id) {
        return database.getSurfaceWithId(id);
    }

    protected String getTag() {
        return "SurfaceItemsRepository";
    }


}
