/*
 * Keeps the local project and surface repositories in step with the server, and also offers single
 * project calls (download, create, update, delete) that all post through one web client. A
 * synchronization downloads the remote projects and raises each project's server date to its
 * newest surface date. It then runs five steps in turn: remote deletion, local deletion, uploading
 * never-uploaded projects, pulling unknown ones, and reconciling the rest by date. Each
 * asynchronous step takes a unit of syncCount before it starts and gives it back when it reports.
 * When the count falls to zero the stored callback gets its result and any queued synchronization
 * starts. Count changes must happen on the main thread.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import android.util.Log;

import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.ProjectItemsRepository;
import com.norsazo.cooper.project.overview.Surface;
import com.norsazo.cooper.project.overview.SurfaceItemsRepository;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Ordering;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance holds syncCount and both callbacks, which is what lets a second request see
 * a running synchronization and queue behind it.
 */
@Singleton
public class ProjectSyncManager {
    /**
     * These are field-injected, so they are set only after the constructor returns and must not be
     * used inside it.
     */
    @Inject ProjectItemsRepository projectItemsRepository;
    @Inject SurfaceItemsRepository surfaceItemsRepository;
    @Inject SurfaceSyncManager surfaceSyncManager;

    private WebClient webClient;
    private SessionHandler sessionManager;
    private Executor mainThreadExecutor;
    /**
     * Number of outstanding units of the current synchronization: one for the project download
     * plus one for each pending server call; zero means idle.
     */
    private int syncCount = 0;
    /**
     * Callback of the synchronization now running; it gets a null result when syncCount reaches
     * zero, or onError when the project download fails.
     */
    private JsonSyncResponseHandler.SyncResultHandler<Void> syncCallBack;
    /**
     * Callback of one synchronization waiting for the running one; a newer request replaces it, so
     * at most one waits.
     */
    private JsonSyncResponseHandler.SyncResultHandler<Void> queuedSyncCall;

    @Inject
    public ProjectSyncManager(WebClient webClient, SessionHandler sessionManager,
                              @Threading.MainThread Executor mainThreadExecutor){
        this.webClient = webClient;
        this.sessionManager = sessionManager;
        this.mainThreadExecutor = mainThreadExecutor;
        queuedSyncCall = null;
    }

    /**
     * Plain download of projects changed since lastSyncDate, without the surface date merge that
     * requestAllProjects adds.
     */
    public void getAllProjects(long lastSyncDate, final JsonSyncResponseHandler.SyncResultHandler<List<Project>> callback) {
         makeCall(new AllProjectDownloadHandler(mainThreadExecutor, lastSyncDate, callback));
    }

    /**
     * Downloads the projects, then every surface, and before handing the projects on raises each
     * project's server date to the newest of its own and its surfaces' dates, so a surface edit
     * makes its project look changed to requestSyncExistingProjects.
     */
    private void requestAllProjects(long lastSyncDate, final JsonSyncResponseHandler.SyncResultHandler<List<Project>> callback) {
        makeCall(new AllProjectDownloadHandler(mainThreadExecutor, lastSyncDate, new JsonSyncResponseHandler.SyncResultHandler<List<Project>>() {
            @Override
            public void handleResult(final List<Project> projects) {
                surfaceSyncManager.getAllSurfaces(new JsonSyncResponseHandler.SyncResultHandler<List<Surface>>() {
                    // Natural order with nulls first, so max picks the surface with the
                    // latest date, and a null date only if every date is null.
                    Ordering<Surface> lastModifiedDateOrdering = Ordering.natural().nullsFirst()
                            .onResultOf(new Function<Surface, Date>() {
                                @Override
                                public Date apply(Surface input) {
                                    return input.getLastModifiedDate();
                                }
                            });

                    @Override
                    public void handleResult(List<Surface> surfaces) {
                        // Groups surfaces by project server id; ArrayListMultimap returns an empty
                        // list, not null, for a project with no surfaces, which the size check
                        // below relies on.
                        ListMultimap<Long,Surface> surfacesByProjectIds = ArrayListMultimap.create();
                        for(Surface surface: surfaces){
                            surfacesByProjectIds.put(surface.getProjectId(), surface);
                        }

                        // A project counts as modified when any of its surfaces was modified later
                        for (Project project : projects) {
                            List<Surface> surfacesForProject = surfacesByProjectIds.get(project.getServerId());
                            if(surfacesForProject.size() > 0){
                                // Example: a project dated 10:00 with surfaces at 09:00 and 11:00;
                                // max picks the 11:00 surface, the max against 10:00 gives 11:00,
                                // and that is stored on the project.
                                Surface mostRecentSurface = lastModifiedDateOrdering.max(surfacesForProject);
                                Date mostRecentlyModifiedDate = mostRecentSurface.getLastModifiedDate();

                                // nullsFirst lets either date be null; null is kept only when both
                                // are null.
                                Date closestLatestDate = Ordering.natural()
                                        .nullsFirst()
                                        .max(project.getServerLastModifiedDate(), mostRecentlyModifiedDate);

                                project.setServerLastModifiedDate(closestLatestDate);
                            }
                        }
                        callback.handleResult(projects);
                    }

                    @Override
                    public void onError() {
                        // A surface download failure fails the whole project download, even though
                        // the projects themselves arrived.
                        callback.onError();
                    }
                });
            }

            @Override
            public void onError() {
                callback.onError();
            }
        }));
    }

    /**
     * Downloads one project by its server id.
     */
    public void getProject(long remoteProjectID , final JsonSyncResponseHandler.SyncResultHandler<Project> callback) {
        makeCall(new SingleProjectDownloadHandler(mainThreadExecutor, remoteProjectID, callback));
    }

    /**
     * The project must exist locally, as the lookup result is used without a null check. With
     * surfaces, the callback is called for each surface removal reported: false while surfaces
     * remain for the project, then the server delete's result once the last one is gone; without
     * surfaces it is called once.
     */
    public void removeProject(final long projectServerId, final JsonSyncResponseHandler.SyncResultHandler<Boolean> callback) {
        final Project project = projectItemsRepository.findProjectWithServerId(projectServerId);

        if(project.hasSurfaces()){
            // The project's cached surface list is sent for removal, while the check below reads
            // the database.
            surfaceSyncManager.removeSurfaces(project.getSurfaces(), sessionManager.getUserId(),
                    new JsonSyncResponseHandler.SyncResultHandler<Surface>() {
                        @Override
                        public void handleResult(Surface result) {
                            surfaceItemsRepository.removeSurfaceFromDB(result);

                            // The project is deleted on the server only after the database holds
                            // no surfaces for it.
                            if(surfaceItemsRepository.getAllSurfacesForProject(project).isEmpty()){
                                makeCall(new DeleteProjectHandler(mainThreadExecutor, projectServerId,
                                        sessionManager.getUserId(), callback));
                            }else{
                                callback.handleResult(false);
                            }
                        }

                        @Override
                        public void onError() {
                            callback.onError();
                        }
                    });
        }else{
            makeCall(new DeleteProjectHandler(mainThreadExecutor, projectServerId, sessionManager.getUserId(), callback));
        }
    }

    /**
     * Starts one removal per project without waiting for the previous one. A false result from
     * removeProject, which it gives after each surface removal but the last, reaches the caller as
     * onError.
     */
    public void removeProjects(List<Project> projects,
                               final JsonSyncResponseHandler.SyncResultHandler<Project> callback) {
        for (final Project project : projects) {
            removeProject(
                    project.getServerId(),
                    new JsonSyncResponseHandler.SyncResultHandler<Boolean>() {
                        @Override
                        public void handleResult(Boolean result) {
                            if (result) {
                                callback.handleResult(project);
                            } else {
                                callback.onError();
                            }
                        }

                        @Override
                        public void onError() {
                            callback.onError();
                        }
                    }
            );
        }
    }

    /**
     * Creates the project on the server for the logged-in user; the callback receives the server's
     * project record.
     */
    public void addProject (Project project, JsonSyncResponseHandler.SyncResultHandler<Project> callback) {
        makeCall(new CreateProjectHandler(mainThreadExecutor, project, sessionManager.getUserId(), callback));
    }

    /**
     * Sends the project's current state to the server; the push step of synchronization uses this.
     */
    public void updateProject(Project project, JsonSyncResponseHandler.SyncResultHandler<Boolean> callback) {
        makeCall(new UpdateProjectHandler(mainThreadExecutor, project, sessionManager.getUserId(), callback));
    }

    /**
     * Without a valid account the callback fails at once and nothing is queued.
     */
    public void performSynchronization(JsonSyncResponseHandler.SyncResultHandler<Void> callback){
        if(!sessionManager.hasValidAccount()){
            callback.onError();
            return;
        }

        // Clearing first means a queued call that starts through here does not run a second time
        // when this run ends.
        queuedSyncCall = null;

        try {
            // A synchronization is already running; run this one once it has finished
            if (syncCount > 0) {
                // Replaces any callback already waiting, which is then never called.
                queuedSyncCall = callback;
                return;
            }

            // This unit covers the project download and is released only after all five steps have
            // taken their own units, so the count cannot reach zero while they are still being
            // started.
            increaseSyncCount();
            syncCallBack = callback;

            requestAllProjects(sessionManager.getLastSyncDate(),
                    new JsonSyncResponseHandler.SyncResultHandler<List<Project>>() {
                        @Override
                        public void handleResult(List<Project> remoteProjects) {
                            ImmutableMap.Builder<Long, Project> remoteProjectsBuilder = ImmutableMap.builder();
                            for (Project project : remoteProjects) {
                                remoteProjectsBuilder.put(project.getServerId(), project);
                            }
                            ImmutableMap<Long, Project> remoteProjectsById = remoteProjectsBuilder.build();

                            // The steps run in this order on the same local data. A local project
                            // missing from the server is removed by the local delete step if it
                            // has a server date, and uploaded by the push step if it has none.
                            requestDeleteProjectsFromRemote(remoteProjectsById);
                            requestDeleteProjectsFromLocal(remoteProjectsById);
                            requestPushNewProjects(remoteProjectsById);
                            requestPullNewProjects(remoteProjects);
                            requestSyncExistingProjects(remoteProjectsById);
                            decreaseSyncCount();
                        }

                        @Override
                        public void onError() {
                            // A failed download ends the run at once: the count is forced to zero
                            // instead of counted down.
                            syncCount = 0;
                            syncCallBack.onError();

                            if(queuedSyncCall != null){
                                performSynchronization(queuedSyncCall);
                            }
                        }
                    });
        }catch(Exception ex){
            // Resetting the count lets the next performSynchronization call start instead of being
            // queued.
            Log.e("ProjectSyncManager", "Could not perform synchronization", ex);
            syncCount = 0;
        }

    }

    /**
     * For each local project the server also has, the dates decide the direction: local newer
     * uploads, server newer downloads, equal does nothing. Example: local 12:00 against server
     * 11:00 gives compareTo > 0, so the local copy is uploaded. The local last-modified date must
     * be non-null here.
     */
    private void requestSyncExistingProjects(Map<Long, Project> remoteProjectsById) {
        for(Project localProject : projectItemsRepository.getAllProjects()){
            if(remoteProjectsById.containsKey(localProject.getServerId())) {
                Project remoteProject = remoteProjectsById.get(localProject.getServerId());

                Date serverLastModifiedDate = remoteProject.getServerLastModifiedDate();
                int serverChangeResult;

                if(serverLastModifiedDate != null){
                    serverChangeResult = localProject.getLastModifiedDate().compareTo(serverLastModifiedDate);
                }else{
                    // A project the server lists without a date but with a positive id is treated
                    // as unchanged; a non-positive id raises IllegalArgumentException.
                    if(remoteProject.getServerId() <= 0l){
                        throw new IllegalArgumentException("The impossible has happened. Could not determine " +
                                "state of project during synchronization");
                    }else{
                        serverChangeResult = 0;
                    }
                }

                if(serverChangeResult > 0){
                    requestUpdateRemoteProjectFromLocal(localProject);
                }else if(serverChangeResult < 0){
                    requestUpdateLocalProjectFromRemote(localProject, remoteProject, serverLastModifiedDate);
                }
            }
        }
    }

    /**
     * Overwrites the local project with the server copy. The server date becomes its last-modified
     * date, and the local id is copied so the repository matches the existing record. Surfaces are
     * fetched separately; this path takes no syncCount unit, so the completion callback does not
     * wait for it.
     */
    private void requestUpdateLocalProjectFromRemote(final Project localProject, final Project remoteProject,
                                                     final Date serverLastModifiedDate) {
        remoteProject.setLastModifiedDate(serverLastModifiedDate);
        remoteProject.setId(localProject.getId());
        surfaceSyncManager.getAllSurfacesForProject(localProject, new JsonSyncResponseHandler.SyncResultHandler<List<Surface>>() {
            @Override
            public void handleResult(List<Surface> remoteSurfaces) {
                // Maps each local surface's server id to its local id, so a downloaded surface
                // that already exists locally is updated in place instead of added twice; local
                // surfaces without a server id are left out.
                ImmutableMap.Builder<Long, Long> surfaceServerIdsBuilder = ImmutableMap.builder();
                List<Surface> existingLocalSurfaces = surfaceItemsRepository.
                        getAllSurfacesForProject(localProject);

                if(existingLocalSurfaces != null) {
                    for (Surface localSurface : existingLocalSurfaces) {
                        if (localSurface.getServerId() != null) {
                            surfaceServerIdsBuilder.put(localSurface.getServerId(), localSurface.getId());
                        }
                    }
                }

                ImmutableMap<Long, Long> surfaceServerIds = surfaceServerIdsBuilder.build();

                for(Surface remoteSurface: remoteSurfaces){
                    if(surfaceServerIds.containsKey(remoteSurface.getServerId())){
                        remoteSurface.setId(surfaceServerIds.get(remoteSurface.getServerId()));
                    }

                    surfaceItemsRepository.updateOrAddSurface(remoteSurface);
                }
            }

            @Override
            public void onError() {
                // On failure the stored project keeps its old local date, so if the server date is
                // unchanged the next run still sees the server as newer and downloads again.
                remoteProject.setLastModifiedDate(localProject.getLastModifiedDate());
                projectItemsRepository.updateOrAddProject(remoteProject);
            }
        });
        // Saved straight away, without waiting for the surfaces; the error path above may save it
        // again.
        projectItemsRepository.updateOrAddProject(remoteProject);
    }

    /**
     * Uploads the project, then its surfaces: ones with a server id are updated, others created,
     * and ones marked deleted are removed. One unit covers the project call and one more each
     * surface call.
     */
    private void requestUpdateRemoteProjectFromLocal(final Project localProject) {
        increaseSyncCount();
        updateProject(localProject, new JsonSyncResponseHandler.SyncResultHandler<Boolean>() {
            @Override
            public void handleResult(Boolean result) {
                // Captured before the server date is overwritten below, so a surface call that
                // fails later can restore the old value.
                final Date cachedOldServerLastModified = localProject.getServerLastModifiedDate();

                if (localProject.hasSurfaces()) {
                    for (final Surface surface : localProject.getSurfaces()) {
                        if (surface.getServerId() != null) {
                            increaseSyncCount();
                            surfaceSyncManager.updateSurface(surface, new JsonSyncResponseHandler
                                    .SyncResultHandler<Boolean>() {
                                @Override
                                public void handleResult(Boolean result) {
                                    decreaseSyncCount();
                                }

                                @Override
                                public void onError() {
                                    localProject.setServerLastModifiedDate(cachedOldServerLastModified);
                                    projectItemsRepository.updateOrAddProject(localProject);
                                    decreaseSyncCount();
                                }
                            });
                        } else {
                            increaseSyncCount();
                            surfaceSyncManager.addSurface(surface,
                                    new JsonSyncResponseHandler.SyncResultHandler<Surface>() {
                                        @Override
                                        public void handleResult(Surface result) {
                                            // The created surface is stored under the local
                                            // project id and the surface's existing local id,
                                            // linking the server copy to the local record.
                                            result.setProjectId(localProject.getId());
                                            result.setId(surface.getId());
                                            surfaceItemsRepository.addSurface(result);
                                            decreaseSyncCount();
                                        }

                                        @Override
                                        public void onError() {
                                            localProject.setServerLastModifiedDate(cachedOldServerLastModified);
                                            projectItemsRepository.updateOrAddProject(localProject);
                                            decreaseSyncCount();
                                        }
                                    });
                        }
                    }
                }
                List<Surface> surfacesMarkedForDeletion = surfaceItemsRepository
                        .getAllDeletedSurfacesForProject(localProject);
                // One unit per surface marked deleted, each released by that surface's result or
                // error callback.
                syncCount = syncCount + surfacesMarkedForDeletion.size();
                surfaceSyncManager.removeSurfaces(surfacesMarkedForDeletion, sessionManager.getUserId(),
                        new JsonSyncResponseHandler.SyncResultHandler<Surface>() {
                            @Override
                            public void handleResult(Surface result) {
                                surfaceItemsRepository.removeSurfaceFromDB(result);
                                decreaseSyncCount();
                            }

                            @Override
                            public void onError() {
                                localProject.setServerLastModifiedDate(cachedOldServerLastModified);
                                projectItemsRepository.updateOrAddProject(localProject);
                                decreaseSyncCount();
                            }
                        });

                // This runs before any surface call reports, so the server date is set to the
                // local date now and rolled back only if a surface call fails. Example: local
                // 12:00 and old server 11:00 store 12:00, which a failed surface call turns back
                // to 11:00.
                localProject.setServerLastModifiedDate(localProject.getLastModifiedDate());
                projectItemsRepository.updateOrAddProject(localProject);
                // Releases the project unit only after all surface units have been taken.
                decreaseSyncCount();
            }

            @Override
            public void onError() {
                // A failed project update only releases its unit; local data is left as it is.
                decreaseSyncCount();
            }
        });
    }

    /**
     * Adds each remote project not yet stored locally. When the server sent no date, the project's
     * own last-modified date is used as its server date, so it no longer counts as never uploaded.
     * Its surfaces are then downloaded and stored under one unit.
     */
    private void requestPullNewProjects(List<Project> remoteProjects) {
        for(Project remoteProject : remoteProjects){
            if(!projectItemsRepository.isProjectSaved(remoteProject)){
                projectItemsRepository.addProject(remoteProject);

                if(remoteProject.getServerLastModifiedDate() == null){
                    remoteProject.setServerLastModifiedDate(remoteProject.getLastModifiedDate());

                    projectItemsRepository.updateProject(remoteProject);
                }
                increaseSyncCount();
                surfaceSyncManager.getAllSurfacesForProject(remoteProject,
                        new JsonSyncResponseHandler.SyncResultHandler<List<Surface>>() {
                    @Override
                    public void handleResult(List<Surface> result) {
                        if(result != null) {
                            for (Surface surface : result) {
                                surfaceItemsRepository.addSurface(surface);
                            }
                        }
                        decreaseSyncCount();
                    }

                    @Override
                    public void onError() {
                        decreaseSyncCount();
                    }
                });
            }
        }
    }

    /**
     * Uploads local projects the server lacks whose server date is null, meaning never uploaded.
     * The server result takes the local id and, if it came without a date, the local last-modified
     * date; each local surface is then created on the server.
     */
    private void requestPushNewProjects(Map<Long, Project> remoteProjectsById) {
        for(final Project localProject : projectItemsRepository.getAllProjects()){
            if(!remoteProjectsById.containsKey(localProject.getServerId())){
                if(localProject.getServerLastModifiedDate() == null) {
                    increaseSyncCount();
                    addProject(localProject, new JsonSyncResponseHandler.SyncResultHandler<Project>() {
                        @Override
                        public void handleResult(final Project result) {
                            // Copying the local id makes the update write the server record onto
                            // the existing local project.
                            result.setId(localProject.getId());

                            projectItemsRepository.updateProject(result);

                            if(result.getServerLastModifiedDate() == null){
                                result.setServerLastModifiedDate(localProject.getLastModifiedDate());

                                projectItemsRepository.updateOrAddProject(result);
                            }

                            // Surface units are taken before the project unit is released at the
                            // end of this handler, keeping the count above zero until the surfaces
                            // report.
                            for(final Surface localSurface : localProject.getSurfaces()){
                                increaseSyncCount();
                                surfaceSyncManager.addSurface(localSurface,
                                        new JsonSyncResponseHandler.SyncResultHandler<Surface>() {
                                    @Override
                                    public void handleResult(Surface surfaceResult) {
                                        surfaceResult.setProjectId(localProject.getId());
                                        surfaceResult.setId(localSurface.getId());
                                        surfaceItemsRepository.updateOrAddSurface(surfaceResult);
                                        decreaseSyncCount();
                                    }

                                    @Override
                                    public void onError() {
                                        decreaseSyncCount();
                                    }
                                });
                            }

                            decreaseSyncCount();
                        }

                        @Override
                        public void onError() {
                            decreaseSyncCount();
                        }
                    });
                }
            }
        }
    }

    /**
     * A local project the server lacks but which has a server date was uploaded before, so it is
     * treated as deleted on the server. Its surfaces and the project are removed locally with no
     * server call.
     */
    private void requestDeleteProjectsFromLocal(Map<Long, Project> remoteProjectsById) {
        for(Project localProject: projectItemsRepository.getAllProjects()){
            if(!remoteProjectsById.containsKey(localProject.getServerId())){
                if(localProject.getServerLastModifiedDate() != null){
                    surfaceItemsRepository.removeSurfaces(localProject.getSurfaces());
                    projectItemsRepository.removeProject(localProject);
                }
            }
        }
    }

    /**
     * Handles projects marked deleted locally. Never-uploaded ones (null server date) and ones the
     * server no longer lists are purged without a server call. For ones still on the server, a
     * server change after the local deletion wins and the project is restored; otherwise it is
     * deleted on the server and then purged.
     */
    private void requestDeleteProjectsFromRemote(Map<Long, Project> remoteProjectsById) {
        for(final Project deletedProject : projectItemsRepository.getAllDeletedProjects()){
            if(deletedProject.getServerLastModifiedDate() == null){
                if(deletedProject.hasSurfaces()){
                    surfaceItemsRepository.removeSurfaces(deletedProject.getSurfaces());
                }

                projectItemsRepository.removeProjectFromDB(deletedProject);
            }else if(remoteProjectsById.containsKey(deletedProject.getServerId())) {
                Project remoteProjectForDeletion = remoteProjectsById.get(deletedProject.getServerId());

                // Example: deleted locally at 10:00 and changed on the server at 11:00 gives
                // compareTo < 0, so the deletion is undone and the project kept. A remote project
                // with a null date goes to deletion.
                if(remoteProjectForDeletion.getServerLastModifiedDate() != null &&
                        deletedProject.getLastModifiedDate().
                                compareTo(remoteProjectForDeletion.getServerLastModifiedDate()) < 0){
                    deletedProject.setMarkedForDeletion(false);

                    projectItemsRepository.updateOrAddProject(deletedProject);
                }else{
                    increaseSyncCount();
                    // removeProject reports once for each surface, so one unit is taken per surface.
                    if(deletedProject.hasSurfaces()){
                        // Example: 3 surfaces give 1 + 3 - 1 = 3 units, one per expected callback.
                        syncCount = syncCount + deletedProject.getSurfaces().size() - 1;
                    }
                    removeProject(deletedProject.getServerId(), new JsonSyncResponseHandler.SyncResultHandler<Boolean>() {
                        @Override
                        public void handleResult(Boolean result) {
                            // Only a true result, the server delete's success after the last
                            // surface, purges the project; earlier false results just release
                            // units.
                            if (result) {
                                projectItemsRepository.removeProjectFromDB(deletedProject);
                            }
                            decreaseSyncCount();
                        }

                        @Override
                        public void onError() {
                            decreaseSyncCount();
                        }
                    });
                }
            }else{
                projectItemsRepository.removeProjectFromDB(deletedProject);
            }
        }
    }

    /**
     * Releasing the last unit reports success with a null result and then starts a queued request,
     * which reuses this instance's state. Calling this off the main thread throws
     * IllegalStateException.
     */
    protected void decreaseSyncCount(){
        Preconditions.checkState(Threading.isOnMainThread(), "Sync count can only be updated from the main thread");

        syncCount = syncCount -1;

        if(syncCount == 0){
            syncCallBack.handleResult(null);

            if(queuedSyncCall != null){
                performSynchronization(queuedSyncCall);
            }
        }
    }

    /**
     * Returns the value from before the increment; throws IllegalStateException off the main
     * thread.
     */
    protected int increaseSyncCount(){
        Preconditions.checkState(Threading.isOnMainThread(), "Sync count can only be updated from the main thread");

        return syncCount++;
    }

    /**
     * Posts the handler's parameters to the session's project URL. When the wrapped handler passes
     * an error to the ErrorHandler, the saved credentials are used to log in again and the same
     * handler is posted once more, unwrapped, so a second failure goes straight to its own error
     * path. A failed login reports the original error.
     */
    private <T> void makeCall(final ProjectJsonResponseHandler <T> handler) {
        final String url = sessionManager.getProjectPaintSpecUrl();
            webClient.post(url, handler.getServiceParameters(), handler.wrapWithAlternateErrorHandling(
                    new JsonSyncResponseHandler.ErrorHandler() {
                        @Override
                        public void onError(final JsonSyncResponseHandler.SyncResultHandler<?> originalResultHandler) {
                            // Log in again with the saved credentials and retry the call once
                            sessionManager.tryLoginWithSavedCredentials(new SessionHandler.SessionCallback() {
                                @Override
                                public void handleCallback(boolean success) {
                                    if (success) {
                                        webClient.post(url, handler.getServiceParameters(), handler);
                                    } else {
                                        originalResultHandler.onError();
                                    }
                                }
                            });
                        }
                    }
            ));
    }
}
