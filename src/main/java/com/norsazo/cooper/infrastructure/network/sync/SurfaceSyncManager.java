/*
 * Runs the project service's surface calls. Each is a JsonSyncResponseHandler built here and sent
 * through makeCall, with results and errors delivered on the main-thread executor. makeCall checks
 * for an account and posts the handler's parameters to the session's service URL. On a 401 it asks
 * the session handler to log in with saved credentials and posts the same handler again,
 * unwrapped, so a second 401 ends in onError. Outgoing surfaces are encoded together with their
 * project, looked up in the local repository.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.network.SessionHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.ProjectItemsRepository;
import com.norsazo.cooper.project.overview.Surface;
import com.google.common.collect.ImmutableMap;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The surface calls of the project service, in SurfaceSerializer's form. Surfaces read from the
 * service name their project by its server id, except those of getAllSurfacesForProject, which
 * take the local id of the project asked for. Without an account every call fails at once; when
 * the session has ended, the call is made once more after logging in again.
 */
@Singleton
public class SurfaceSyncManager {

    private final WebClient webClient;
    private final SessionHandler sessionManager;
    private final Executor mainThreadExecutor;
    private final ProjectItemsRepository projectItemsRepository;

    @Inject
    public SurfaceSyncManager(WebClient webClient, SessionHandler sessionManager,
                              @Threading.MainThread Executor mainThreadExecutor,
                              ProjectItemsRepository projectItemsRepository) {
        this.webClient = webClient;
        this.sessionManager = sessionManager;
        this.mainThreadExecutor = mainThreadExecutor;
        this.projectItemsRepository = projectItemsRepository;
    }

    /**
     * No local project id is given, so each surface keeps the project id the service sent.
     */
    public void getAllSurfaces(JsonSyncResponseHandler.SyncResultHandler<List<Surface>> callback) {
        makeCall(new SurfaceListHandler(ImmutableMap.of("action", "getSurfaces"), null, callback));
    }

    public void getAllSurfacesForProject(Project project, JsonSyncResponseHandler.SyncResultHandler<List<Surface>> callback) {
        // The service is asked by the project's server id, and the local id is passed on so that
        // readResult can tag each surface with it.
        makeCall(new SurfaceListHandler(ImmutableMap.of("action", "getProjectSurfaces", "projectId", String.valueOf(project.getServerId())),
                project.getId(), callback));
    }

    /** The answer is the service's copy of the surface. */
    public void addSurface(Surface surface, JsonSyncResponseHandler.SyncResultHandler<Surface> callback) {
        // The parameters are built once, here on the calling thread, so a retry after logging in
        // sends the same values even if the surface has changed since.
        final Map<String, String> params = surfaceParameters("createSurface", surface);
        makeCall(new JsonSyncResponseHandler<Surface>(mainThreadExecutor, callback) {
            @Override
            public Map<String, String> getServiceParameters() {
                return params;
            }

            @Override
            protected Surface readResult(JsonReader reader) throws Exception {
                // Unlike the list calls, no local project id is set on the returned surface.
                enterField(reader, "surface");
                return SurfaceSerializer.fromJson(reader);
            }
        });
    }

    public void updateSurface(Surface surface, JsonSyncResponseHandler.SyncResultHandler<Boolean> callback) {
        makeCall(new SuccessHandler(surfaceParameters("updateSurface", surface), callback));
    }

    /**
     * Reports each surface once it is gone from the service; one never sent there is gone already.
     */
    public void removeSurfaces(List<Surface> surfaces, String userId, final JsonSyncResponseHandler.SyncResultHandler<Surface> callback) {
        for (final Surface surface : surfaces) {
            // A surface with no server id is reported at once, yet still through the main-thread
            // executor, so every callback arrives the same way.
            if (surface.getServerId() == null) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.handleResult(surface);
                    }
                });
                continue;
            }
            // Each surface is deleted by its own call, so the callback may get one result or error
            // per surface, and no order between them is set here.
            makeCall(new SuccessHandler(ImmutableMap.of("action", "deleteSurface", "id", String.valueOf(surface.getServerId()),
                    "userId", String.valueOf(userId)), new JsonSyncResponseHandler.SyncResultHandler<Boolean>() {
                @Override
                public void handleResult(Boolean deleted) {
                    // A false success flag is turned into onError, so handleResult means the
                    // surface is really gone.
                    if (deleted) {
                        callback.handleResult(surface);
                    } else {
                        callback.onError();
                    }
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            }));
        }
    }

    private Map<String, String> surfaceParameters(String action, Surface surface) {
        // A surface with no project id, or whose project the repository cannot find, is encoded
        // with an empty new Project.
        Project project = surface.getProjectId() == null ? null : projectItemsRepository.findProjectWithId(surface.getProjectId());
        // The serializer's map is copied so that action and userId can be added to it.
        Map<String, String> params = new HashMap<>(SurfaceSerializer.toFormData(surface, project != null ? project : new Project()));
        params.put("action", action);
        // The user id is the session's at the time the parameters are built, not an argument.
        params.put("userId", String.valueOf(sessionManager.getUserId()));
        return params;
    }

    private void makeCall(final JsonSyncResponseHandler<?> handler) {
        if (!sessionManager.hasValidAccount()) {
            // Without an account the handler fails at once on the calling thread: handleException
            // logs and posts onError, and no request is made.
            handler.handleException(new IllegalStateException("No project service account"));
            return;
        }
        final String url = sessionManager.getProjectPaintSpecUrl();
        // getServiceParameters is asked again for the retry, and every handler built here returns
        // the same map each time.
        webClient.post(url, handler.getServiceParameters(), handler.wrapWithAlternateErrorHandling(new JsonSyncResponseHandler.ErrorHandler() {
            @Override
            public void onError(final JsonSyncResponseHandler.SyncResultHandler<?> originalResultHandler) {
                sessionManager.tryLoginWithSavedCredentials(new SessionHandler.SessionCallback() {
                    @Override
                    public void handleCallback(boolean success) {
                        if (success) {
                            // The retry uses the unwrapped handler, so a second 401 is an ordinary
                            // non-2xx answer and ends in onError instead of another login.
                            webClient.post(url, handler.getServiceParameters(), handler);
                        } else {
                            // A failed login ends the call with onError on the original result
                            // handler.
                            originalResultHandler.onError();
                        }
                    }
                });
            }
        }));
    }

    private class SurfaceListHandler extends JsonSyncResponseHandler<List<Surface>> {
        private final Map<String, String> params;
        private final Long localProjectId;

        SurfaceListHandler(Map<String, String> params, Long localProjectId, SyncResultHandler<List<Surface>> callback) {
            super(mainThreadExecutor, callback);
            this.params = params;
            this.localProjectId = localProjectId;
        }

        @Override
        public Map<String, String> getServiceParameters() {
            return params;
        }

        @Override
        protected List<Surface> readResult(JsonReader reader) throws Exception {
            List<Surface> surfaces = new ArrayList<>();
            enterField(reader, "surfaces");
            reader.beginArray();
            while (reader.hasNext()) {
                Surface surface = SurfaceSerializer.fromJson(reader);
                // Only getAllSurfacesForProject passes a local id; each surface's project id from
                // the service is then replaced by it.
                if (localProjectId != null) {
                    surface.setProjectId(localProjectId);
                }
                surfaces.add(surface);
            }
            reader.endArray();
            return surfaces;
        }
    }

    private class SuccessHandler extends JsonSyncResponseHandler<Boolean> {
        private final Map<String, String> params;

        SuccessHandler(Map<String, String> params, SyncResultHandler<Boolean> callback) {
            super(mainThreadExecutor, callback);
            this.params = params;
        }

        @Override
        public Map<String, String> getServiceParameters() {
            return params;
        }

        @Override
        protected Boolean readResult(JsonReader reader) throws Exception {
            // A missing "success" field makes enterField fail, which ends in onError.
            enterField(reader, "success");
            return reader.nextBoolean();
        }
    }
}
