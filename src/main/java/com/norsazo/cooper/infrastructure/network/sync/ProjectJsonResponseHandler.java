/*
 * Shared project encoding for the project calls. projectParameters flattens a Project into form
 * fields for a request, and readProject and readSuccess parse the two answer shapes the subclasses
 * expect. Dates go out as millisecond counts through getTime and come back through toDate, with
 * empty text standing for a missing date in both directions.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import com.norsazo.cooper.project.Project;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A project call. Projects travel as {"id", "title", "code", "creatorName", "description",
 * "startDate", "dateModified"}, ids as strings and dates as epoch milliseconds ("" for none); the
 * service keeps the modification date it is sent, so both sides compare the same value.
 */
public abstract class ProjectJsonResponseHandler<T> extends JsonSyncResponseHandler<T> {

    protected ProjectJsonResponseHandler(Executor executor, SyncResultHandler<T> resultHandler) {
        super(executor, resultHandler);
    }

    protected static Map<String, String> projectParameters(String action, Project project, String userId) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("userId", String.valueOf(userId));
        // A project not yet on the service has no server id, so the id field is left out rather
        // than sent empty.
        if (project.getServerId() != null) {
            params.put("id", String.valueOf(project.getServerId()));
        }
        // Missing text fields are sent as empty strings, so every one of these fields is present
        // in the form.
        params.put("title", nullToEmpty(project.getTitle()));
        params.put("code", nullToEmpty(project.getCode()));
        params.put("creatorName", nullToEmpty(project.getCreatorName()));
        params.put("description", nullToEmpty(project.getDescription()));
        params.put("startDate", project.getStartDate() == null ? "" : String.valueOf(project.getStartDate().getTime()));
        params.put("dateModified", project.getLastModifiedDate() == null ? "" : String.valueOf(project.getLastModifiedDate().getTime()));
        return params;
    }

    /**
     * The service's copy: its id becomes the server id and its modification date the server's
     * modification date.
     */
    protected static Project readProject(JsonReader reader) throws IOException {
        Project project = new Project();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Every value is taken with nextString, which also accepts a JSON number, so ids and
            // dates may come quoted or bare; an unknown key's value is consumed here and then
            // dropped by the default branch.
            String value = reader.nextString();
            switch (key) {
                case "id":
                    project.setServerId(Long.parseLong(value));
                    break;
                case "title":
                    project.setTitle(value);
                    break;
                case "code":
                    project.setCode(value);
                    break;
                case "creatorName":
                    project.setCreatorName(value);
                    break;
                case "description":
                    project.setDescription(value);
                    break;
                case "startDate":
                    project.setStartDate(toDate(value));
                    break;
                case "dateModified":
                    // The answer's date goes to the server-side modification date, not to the
                    // local last-modified date that projectParameters sends.
                    project.setServerLastModifiedDate(toDate(value));
                    break;
                default:
            }
        }
        reader.endObject();
        return project;
    }

    protected static Boolean readSuccess(JsonReader reader) throws IOException {
        enterField(reader, "success");
        return reader.nextBoolean();
    }

    private static Date toDate(String millis) {
        // For example "" gives null and "86400000" gives a Date one day after the epoch; any other
        // non-numeric text throws NumberFormatException.
        return millis.isEmpty() ? null : new Date(Long.parseLong(millis));
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
