/*
 * Asks the service for the projects changed since a given time and reads the answer's "projects"
 * array into a list, each element through readProject. The list then reaches the result handler
 * through the executor given to the superclass.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.project.Project;
import com.google.common.collect.ImmutableMap;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** The user's projects changed after the given time: {"projects": [...]}. */
public class AllProjectDownloadHandler extends ProjectJsonResponseHandler<List<Project>> {

    private final long lastSyncDate;

    public AllProjectDownloadHandler(Executor executor, long lastSyncDate, SyncResultHandler<List<Project>> resultHandler) {
        super(executor, resultHandler);
        this.lastSyncDate = lastSyncDate;
    }

    @Override
    public Map<String, String> getServiceParameters() {
        // The time is sent as its decimal text, so 0 becomes "0"; its unit is whatever the caller
        // passed.
        return ImmutableMap.of("action", "getProjects", "lastSyncDate", String.valueOf(lastSyncDate));
    }

    @Override
    protected List<Project> readResult(JsonReader reader) throws Exception {
        List<Project> projects = new ArrayList<>();
        enterField(reader, "projects");
        reader.beginArray();
        // An empty array gives an empty list, not null.
        while (reader.hasNext()) {
            projects.add(readProject(reader));
        }
        reader.endArray();
        return projects;
    }
}
