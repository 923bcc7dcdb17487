/*
 * Wraps ProjectsDb with project-level operations: counts, lists by status, lookups by local or
 * server id, and writes. Adding, updating and removing first stamp the last-modified date with the
 * current time. Removal only flags the project and updates it, while the FromDB methods delete
 * rows outright.
 */
package com.norsazo.cooper.project;

import com.norsazo.cooper.project.persistence.BaseItemsDb;
import com.norsazo.cooper.project.persistence.ProjectsDb;
import com.google.common.primitives.Ints;

import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProjectItemsRepository {

    protected String getTag() {
        return "ProjectItemsRepository";
    }

    private final ProjectsDb database;

    @Inject
    public ProjectItemsRepository(ProjectsDb database) {
        this.database = database;
    }

    public boolean containsProjects() {
        return database.getCount() > 0;
    }

    public int getSavedItemsCount(){
        // saturatedCast clamps the long count to the int range instead of wrapping.
        return Ints.saturatedCast(database.getCount());
    }

    public List<Project> getAllProjects() {
        return database.getAllProjects(BaseItemsDb.ItemStatus.NORMAL);
    }


    public List<Project> getAllDeletedProjects() {
        return database.getAllProjects(BaseItemsDb.ItemStatus.DELETED);
    }

    public boolean isProjectSaved(Project project) {
        return database.containsItem(project);
    }

    public void addProject(Project item) {
        updateProjectTimeStamp(item);
        database.insertItem(item);
    }

    public void updateProject(Project item) {
        updateProjectTimeStamp(item);
        database.updateItem(item);
    }

    /**
     * Unlike addProject and updateProject, this keeps whatever last-modified date the item already
     * carries.
     */
    public void updateOrAddProject(Project item) {
        if (database.containsItem(item)) {
            database.updateItem(item);
        } else {
            database.insertItem(item);
        }
    }

    private void updateProjectTimeStamp(Project item) {
        item.setLastModifiedDate(Calendar.getInstance().getTime());
    }

    /**
     * A soft delete: the item stays stored, with the deletion flag set and a fresh timestamp.
     */
    public void removeProject(Project item) {
        updateProjectTimeStamp(item);
        item.setMarkedForDeletion(true);
        database.updateItem(item);
    }

    public void removeProjects(List<Project> itemList) {
        for (Project item : itemList) {
            removeProject(item);
        }
    }

    public boolean removeProjectFromDB(Project item) {
        return database.deleteItem(item);
    }

    /**
     * Stops at the first failed delete and returns false; items before it stay deleted and later
     * ones are not tried. An empty list returns true.
     */
    public boolean removeProjectsFromDB(List<Project> itemList) {
        for (Project item : itemList){
            if(!removeProjectFromDB(item)){
                return false;
            }
        }
        return true;
    }

    public void deleteAllProjects(){
        database.deleteAllItems(new Project());
    }

    public Project findProjectWithId(long projectId) {
        return database.getProjectWithId(projectId);
    }

    public Project findProjectWithServerId(long serverId) {
        return database.getProjectWithServerId(serverId);
    }

}
