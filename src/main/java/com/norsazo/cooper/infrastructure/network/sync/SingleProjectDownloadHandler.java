/*
 * Fetches one project by its server id with a getProject call and parses the "project" object of
 * the answer into a new Project through readProject.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.project.Project;
import com.google.common.collect.ImmutableMap;
import com.google.gson.stream.JsonReader;

import java.util.Map;
import java.util.concurrent.Executor;

/** One project by its server id: {"project": {...}}. */
public class SingleProjectDownloadHandler extends ProjectJsonResponseHandler<Project> {

    private final long remoteProjectId;

    public SingleProjectDownloadHandler(Executor executor, long remoteProjectId, SyncResultHandler<Project> resultHandler) {
        super(executor, resultHandler);
        this.remoteProjectId = remoteProjectId;
    }

    @Override
    public Map<String, String> getServiceParameters() {
        return ImmutableMap.of("action", "getProject", "id", String.valueOf(remoteProjectId));
    }

    @Override
    protected Project readResult(JsonReader reader) throws Exception {
        // Fields that come before "project" are skipped by enterField; the returned Project has
        // only the fields the answer carries.
        enterField(reader, "project");
        return readProject(reader);
    }
}
