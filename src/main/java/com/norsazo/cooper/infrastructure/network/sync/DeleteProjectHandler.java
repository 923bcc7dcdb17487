/*
 * Sends a deleteProject call naming the project by server id and user, and passes the answer's
 * "success" flag to the result handler on the executor.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.google.common.collect.ImmutableMap;
import com.google.gson.stream.JsonReader;

import java.util.Map;
import java.util.concurrent.Executor;

/** Deletes the project, with its surfaces, from the service: {"success": true}. */
public class DeleteProjectHandler extends ProjectJsonResponseHandler<Boolean> {

    private final long projectServerId;
    private final String userId;

    public DeleteProjectHandler(Executor executor, long projectServerId, String userId, SyncResultHandler<Boolean> resultHandler) {
        super(executor, resultHandler);
        this.projectServerId = projectServerId;
        this.userId = userId;
    }

    @Override
    public Map<String, String> getServiceParameters() {
        return ImmutableMap.of("action", "deleteProject", "id", String.valueOf(projectServerId), "userId", String.valueOf(userId));
    }

    @Override
    protected Boolean readResult(JsonReader reader) throws Exception {
        // A false flag is delivered as a result, not through onError; a missing "success" field
        // makes the reader throw, and the call then ends in onError.
        return readSuccess(reader);
    }
}
