/*
 * Sends a project's fields as a createProject call and reads back the service's copy, whose "id"
 * becomes the returned project's server id through readProject.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.project.Project;
import com.google.gson.stream.JsonReader;

import java.util.Map;
import java.util.concurrent.Executor;

/** Creates the project on the service; the answer is the service's copy: {"project": {...}}. */
public class CreateProjectHandler extends ProjectJsonResponseHandler<Project> {

    private final Project project;
    private final String userId;

    public CreateProjectHandler(Executor executor, Project project, String userId, SyncResultHandler<Project> resultHandler) {
        super(executor, resultHandler);
        this.project = project;
        this.userId = userId;
    }

    @Override
    public Map<String, String> getServiceParameters() {
        Map<String, String> params = projectParameters("createProject", project, userId);
        // The id is dropped so that the call never names an existing project, even when this one
        // already carries a server id.
        params.remove("id");
        return params;
    }

    @Override
    protected Project readResult(JsonReader reader) throws Exception {
        enterField(reader, "project");
        return readProject(reader);
    }
}
