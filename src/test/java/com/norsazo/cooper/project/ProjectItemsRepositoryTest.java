/*
 * Stores a project and one surface through two repositories that share a single SurfacesDb, so the
 * surface saved by one repository shows up on the project read back by the other. Deleting through
 * the repositories only marks rows as deleted, and removeProjectsFromDB then drops the project for
 * good.
 */
package com.norsazo.cooper.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.norsazo.cooper.project.overview.Surface;
import com.norsazo.cooper.project.overview.SurfaceItemsRepository;
import com.norsazo.cooper.project.persistence.ProjectsDb;
import com.norsazo.cooper.project.persistence.SurfacesDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProjectItemsRepositoryTest {

    @Test
    public void keepsProjectsWithTheirSurfacesAndSoftDeletesThem() {
        SurfacesDb surfacesDb = new SurfacesDb(RuntimeEnvironment.getApplication());
        // ProjectsDb is given the same surfacesDb instance, which is why findProjectWithServerId
        // returns the project with its surface attached.
        ProjectItemsRepository projects = new ProjectItemsRepository(new ProjectsDb(RuntimeEnvironment.getApplication(), surfacesDb));
        SurfaceItemsRepository surfaces = new SurfaceItemsRepository(surfacesDb);

        Project kitchen = new Project();
        kitchen.setTitle("Kitchen");
        kitchen.setServerId(7L);
        projects.addProject(kitchen);
        Surface wall = new Surface();
        wall.setName("North wall");
        wall.setPaintingSystemId("PS-1");
        // kitchen.getId() is read after addProject, so the surface points at the id the repository
        // has just assigned.
        wall.setProjectId(kitchen.getId());
        surfaces.addSurface(wall);

        Project stored = projects.findProjectWithServerId(7);
        assertEquals("Kitchen", stored.getTitle());
        assertNotNull(stored.getLastModifiedDate());
        assertEquals("North wall", stored.getSurfaces().get(0).getName());
        assertTrue(projects.isProjectSaved(stored));

        // The surface is removed first; afterwards the project found by id has no surfaces, but
        // getAllDeletedSurfacesForProject still counts the removed one.
        surfaces.removeSurface(stored.getSurfaces().get(0));
        projects.removeProject(stored);
        assertTrue(projects.getAllProjects().isEmpty());
        assertEquals(1, projects.getAllDeletedProjects().size());
        // The count stays at 1 after removeProject because the project is only marked deleted, and
        // findProjectWithId still finds it. The count drops to 0 only after removeProjectsFromDB.
        assertEquals(1, projects.getSavedItemsCount());
        assertEquals(1, surfaces.getAllDeletedSurfacesForProject(stored).size());
        assertTrue(projects.findProjectWithId(stored.getId()).getSurfaces().isEmpty());

        assertTrue(projects.removeProjectsFromDB(Collections.singletonList(stored)));
        assertNull(projects.findProjectWithId(stored.getId()));
        assertEquals(0, projects.getSavedItemsCount());
    }
}
