/*
 * Requests a project's specification download from the project service. Any answer that is not
 * HTTP 200 is rejected before DownloadDataHandler handles the body. The project's title goes to
 * the parent constructor, and getServiceParameters supplies the action and the project's server
 * id.
 */
package com.norsazo.cooper.project.spec;

import android.content.Context;

import com.norsazo.cooper.infrastructure.network.http.DownloadDataHandler;
import com.norsazo.cooper.project.Project;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;

/**
 * Downloads the project's specification, a PDF the project service makes from the project and its
 * surfaces. Only a 200 answer is taken as the file.
 */
public abstract class SpecificationFileHandler extends DownloadDataHandler {

    private final Project project;

    public SpecificationFileHandler(Executor mainThreadExecutor, Context context, Project project) {
        super(mainThreadExecutor, context, project.getTitle());
        this.project = project;
    }

    public Map<String, String> getServiceParameters() {
        // String.valueOf turns a null server id into the text "null", which is then sent as the
        // id.
        return ImmutableMap.of("action", "specification", "id", String.valueOf(project.getServerId()));
    }

    @Override
    public void handleResponse(String url, HttpResponse response) throws Exception {
        // Any other status throws IOException naming the code and url, so the parent never handles
        // an error body. This includes other 2xx codes such as 204.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " from " + url);
        }
        super.handleResponse(url, response);
    }
}
