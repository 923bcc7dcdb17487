/*
 * Wires SessionManager, WebClient, the project and surface databases and both sync managers by
 * hand. It then runs login and two-way sync against a local server, with a second session of the
 * same user acting as another device. Because all callbacks are posted to the main looper, each
 * call goes through await, which idles that looper until an answer appears. The tests cover
 * uploads and downloads, id links, special characters in paths, and deletes against later changes.
 * They also cover logging in again after the session ends, and failing once the stored password is
 * wrong.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.SessionManager;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.ProjectItemsRepository;
import com.norsazo.cooper.project.ProjectScreens;
import com.norsazo.cooper.project.overview.Surface;
import com.norsazo.cooper.project.overview.SurfaceItemsRepository;
import com.norsazo.cooper.project.persistence.ProjectsDb;
import com.norsazo.cooper.project.persistence.SurfacesDb;
import com.norsazo.cooper.project.spec.SpecificationFileHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

/**
 * Logging in to the project service and synchronizing both ways, joined as InfrastructureModule
 * and the graph join them, against the stand-in service; the test's own calls play a second device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectSyncManagerTest {

    /**
     * Cookies are looked up by this base plus a path, to fetch the session cookie the app stored.
     */
    private static final String SERVICE = "http://localhost:" + StubServer.PORT + "/projects";

    private Application app;
    private CookieJar cookieJar;
    private SessionManager session;
    private ProjectItemsRepository projects;
    private SurfaceItemsRepository surfaces;
    private ProjectSyncManager sync;
    private Executor mainThread;
    private WebClient webClient;

    /**
     * ProjectSyncManager receives its repositories and SurfaceSyncManager through fields. All
     * three must be set before performSynchronization runs.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        mainThread = main::post;
        cookieJar = new CookieJar(app);
        // Two threads let two requests run at once, for example a login during a sync.
        webClient = new WebClient(Executors.newFixedThreadPool(2), () -> AndroidHttpClient.newInstance("Cooper"),
                new JsonClient(app.getAssets()), cookieJar);
        session = new SessionManager(app.getString(R.string.serviceBaseDomain), app, mainThread, webClient);
        SurfacesDb surfacesDb = new SurfacesDb(app);
        projects = new ProjectItemsRepository(new ProjectsDb(app, surfacesDb));
        surfaces = new SurfaceItemsRepository(surfacesDb);
        sync = new ProjectSyncManager(webClient, session, mainThread);
        sync.projectItemsRepository = projects;
        sync.surfaceItemsRepository = surfaces;
        sync.surfaceSyncManager = new SurfaceSyncManager(webClient, session, mainThread, projects);
    }

    /**
     * Starts a login, then blocks until its boolean callback has run on the main looper.
     */
    private boolean logIn(String user, String password) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        session.tryLogin(user, password, result::set);
        return await(result);
    }

    /**
     * Maps the sync outcome to true for a result and false for an error, then waits for it.
     */
    private boolean synchronize() throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        sync.performSynchronization(new JsonSyncResponseHandler.SyncResultHandler<Void>() {
            @Override
            public void handleResult(Void nothing) {
                result.set(true);
            }

            @Override
            public void onError() {
                result.set(false);
            }
        });
        return await(result);
    }

    /**
     * Polls for up to 20 s, idling the main looper every 10 ms so callbacks posted there can run.
     * The reference must start as null, or the first poll returns the old value. With no answer in
     * time it throws AssertionError.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (result.get() != null) {
                return result.get();
            }
        }
        throw new AssertionError("no answer");
    }

    /** The test's own call, with its own session: a second device of the same user. */
    private static JsonObject call(String cookie, String path, String... form) throws Exception {
        // Posts the form pairs with the given cookie, or none, on its own connection. Any status
        // other than 200 fails the test at once.
        HttpURLConnection connection = ProjectScreens.post(cookie, path, form);
        assertEquals(200, connection.getResponseCode());
        String setCookie = connection.getHeaderField("Set-Cookie");
        JsonObject answer = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (setCookie != null) {
            // Only the name=value part before the first ';' is kept, so it can be sent back as a
            // cookie.
            answer.addProperty("cookie", setCookie.split(";")[0]);
        }
        return answer;
    }

    /**
     * Logs in on a separate connection and returns that session's cookie, which is independent of
     * the app's session.
     */
    private static String secondDevice(String user, String password) throws Exception {
        return call(null, "/account/login", "username", user, "password", password).get("cookie").getAsString();
    }

    /**
     * Matches on the exact title and returns the first match, or null when no project has that
     * title.
     */
    private static JsonObject serverProject(JsonArray list, String title) {
        for (JsonElement project : list) {
            if (project.getAsJsonObject().get("title").getAsString().equals(title)) {
                return project.getAsJsonObject();
            }
        }
        return null;
    }

    private Project localProject(String title) {
        for (Project project : projects.getAllProjects()) {
            if (title.equals(project.getTitle())) {
                return project;
            }
        }
        return null;
    }

    /**
     * The project is added first so it has a local id. The surface then links to that id.
     */
    private Project newProject(String title, String surfaceName, String path) {
        Project project = new Project();
        project.setTitle(title);
        project.setCreatorName("Sam");
        projects.addProject(project);
        Surface surface = new Surface();
        surface.setName(surfaceName);
        surface.setPaintingSystemId("PS-7");
        surface.setPath(path);
        surface.setProjectId(project.getId());
        surfaces.addSurface(surface);
        return project;
    }

    @Test
    public void logsInAndSynchronizesProjectsAndSurfacesBothWays() throws Exception {
        // A sync before any login reports an error.
        assertFalse(synchronize());
        assertFalse(logIn("specifier@example.com", "wrong"));
        assertFalse(session.hasValidAccount());
        assertTrue(logIn("specifier@example.com", "surfaces1"));
        assertTrue(session.hasValidAccount());

        // The path holds '>', '&' and angle brackets, to check that it survives the round trip
        // through the server.
        newProject("Kitchen", "North wall", "Interior > Walls & <ceilings>");
        String other = secondDevice("specifier@example.com", "surfaces1");
        // The other device creates a project with a code and a surface. The app can only learn of
        // it by syncing.
        String hallId = call(other, "/paintspec", "action", "createProject", "title", "Hall", "code", "H-1",
                "dateModified", "1000").getAsJsonObject("project").get("id").getAsString();
        call(other, "/paintspec", "action", "createSurface", "projectId", hallId, "systemName", "Stairs", "systemId", "PS-9");

        assertTrue(synchronize());
        JsonArray onServer = call(other, "/paintspec", "action", "getProjects").getAsJsonArray("projects");
        JsonObject kitchen = serverProject(onServer, "Kitchen");
        assertEquals("Sam", kitchen.get("creatorName").getAsString());
        JsonArray kitchenSurfaces = call(other, "/paintspec", "action", "getProjectSurfaces", "projectId",
                kitchen.get("id").getAsString()).getAsJsonArray("surfaces");
        assertEquals("North wall", kitchenSurfaces.get(0).getAsJsonObject().get("systemName").getAsString());
        // The sync stores the server's id on the local project it uploaded.
        assertEquals(kitchen.get("id").getAsLong(), (long) localProject("Kitchen").getServerId());

        Project hall = localProject("Hall");
        assertEquals("H-1", hall.getCode());
        assertEquals("Stairs", hall.getSurfaces().get(0).getName());
        // The downloaded surface points at the new local project's id, not the server's.
        assertEquals(hall.getId(), (long) hall.getSurfaces().get(0).getProjectId());

        // A second sync with no changes must not duplicate anything, so there are still two
        // projects.
        assertTrue(synchronize());
        assertEquals(2, projects.getAllProjects().size());
        assertEquals("Interior > Walls & <ceilings>", localProject("Kitchen").getSurfaces().get(0).getPath());

        final AtomicReference<byte[]> pdf = new AtomicReference<>();
        SpecificationFileHandler specification = new SpecificationFileHandler(mainThread,
                Robolectric.buildActivity(Activity.class).setup().get(), localProject("Kitchen")) {
            @Override
            public void onDownloadComplete(byte[] data) {
                pdf.set(data);
            }
        };
        webClient.post(session.getProjectPaintSpecUrl(), 30000, specification.getServiceParameters(), specification);
        // ISO-8859-1 maps each byte to exactly one char, so the PDF markers and text objects can
        // be matched as strings.
        String text = new String(await(pdf), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("(Specification: Kitchen)") && text.contains("(North wall: PS-7)"));
    }

    @Test
    public void deletionsReachTheOtherSideUnlessTheOtherSideChangedLater() throws Exception {
        assertTrue(logIn("merger@example.com", "surfaces2"));
        // the attic has two surfaces, whose deletes each report back
        Surface rafters = new Surface();
        rafters.setName("Rafters");
        rafters.setPaintingSystemId("PS-7");
        // Attic gets Beams from newProject plus Rafters, two surfaces in all.
        rafters.setProjectId(newProject("Attic", "Beams", null).getId());
        surfaces.addSurface(rafters);
        newProject("Porch", "Door", null);
        newProject("Shed", "Walls", null);
        assertTrue(synchronize());
        String other = secondDevice("merger@example.com", "surfaces2");
        JsonArray onServer = call(other, "/paintspec", "action", "getProjects").getAsJsonArray("projects");

        // Attic is deleted locally, Porch only on the server, and Shed locally. The server then
        // changes Shed 60000 ms after its local last-modified time.
        projects.removeProject(localProject("Attic"));
        call(other, "/paintspec", "action", "deleteProject", "id", serverProject(onServer, "Porch").get("id").getAsString());
        Project shed = localProject("Shed");
        projects.removeProject(shed);
        call(other, "/paintspec", "action", "updateProject", "id", String.valueOf(shed.getServerId()), "title", "Garden shed",
                "dateModified", String.valueOf(shed.getLastModifiedDate().getTime() + 60000));
        assertTrue(synchronize());

        onServer = call(other, "/paintspec", "action", "getProjects").getAsJsonArray("projects");
        assertNull(serverProject(onServer, "Attic"));
        // After this sync the deleted list holds one record, Porch.
        assertEquals(1, projects.getAllDeletedProjects().size());
        assertEquals("Porch", projects.getAllDeletedProjects().get(0).getTitle());
        assertNull(localProject("Attic"));
        assertNull(localProject("Porch"));
        // The server's later rename wins over the earlier local delete, so the shed comes back as
        // "Garden shed".
        assertEquals("Garden shed", localProject("Garden shed").getTitle());

        assertTrue(synchronize());
        // A further sync leaves no deleted records and one saved project, the garden shed.
        assertTrue(projects.getAllDeletedProjects().isEmpty());
        assertEquals(1, projects.getSavedItemsCount());
    }

    @Test
    public void logsInAgainWhenTheSessionHasEnded() throws Exception {
        assertTrue(logIn("returner@example.com", "surfaces3"));
        newProject("Bathroom", "Tiles", null);
        // isLoggedIn answers through a callback, so the result is awaited like the others.
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        session.isLoggedIn(loggedIn::set);
        assertTrue(await(loggedIn));

        // Logs out on the server with the app's own cookie. This ends the app's session without
        // telling the app.
        call(cookieJar.getCookie(SERVICE + "/paintspec"), "/account/logout");
        // Cleared so await waits for the new answer instead of returning the old true.
        loggedIn.set(null);
        session.isLoggedIn(loggedIn::set);
        assertFalse(await(loggedIn));
        // The sync still succeeds after the logout, and the project gets a server id, so the
        // session was renewed with the stored credentials.
        assertTrue(synchronize());
        assertTrue(localProject("Bathroom").getServerId() != null);

        call(cookieJar.getCookie(SERVICE + "/paintspec"), "/account/logout");
        // commit writes the changed password at once, before the next sync reads it.
        app.getSharedPreferences("ProjectServiceAccount", Context.MODE_PRIVATE).edit().putString("password", "changed").commit();
        // With the session ended and the stored password wrong, logging in again fails, and so
        // does the sync.
        assertFalse(synchronize());
    }
}
