/*
 * Sends all of a project's fields, its server id included, as an updateProject call and reports
 * the answer's success flag.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.project.Project;
import com.google.gson.stream.JsonReader;

import java.util.Map;
import java.util.concurrent.Executor;

/** Writes the project's details to its copy on the service: {"success": true}. */
public class UpdateProjectHandler extends ProjectJsonResponseHandler<Boolean> {

    private final Project project;
    private final String userId;

    public UpdateProjectHandler(Executor executor, Project project, String userId, SyncResultHandler<Boolean> resultHandler) {
        super(executor, resultHandler);
        this.project = project;
        this.userId = userId;
    }

    @Override
    public Map<String, String> getServiceParameters() {
        // Unlike createProject, the id stays in the form; a project with no server id is sent
        // without one, since projectParameters leaves it out.
        return projectParameters("updateProject", project, userId);
    }

    @Override
    protected Boolean readResult(JsonReader reader) throws Exception {
        return readSuccess(reader);
    }
}
