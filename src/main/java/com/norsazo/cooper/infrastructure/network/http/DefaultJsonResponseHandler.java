/*
 * Base for handlers that only want a response's JSON. handleResponse checks the status, wraps the
 * body in a UTF-8 JsonReader and hands it to the subclass's handleJsonResponse. The pre and post
 * hooks do nothing, and failures are only logged.
 */
package com.norsazo.cooper.infrastructure.network.http;

import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Hands a successful (2xx) response's body to handleJsonResponse; any other status, and any
 * failure while reading, goes to handleException through the WebClient.
 */
public abstract class DefaultJsonResponseHandler implements JsonResponseHandler {
    private static final String TAG = DefaultJsonResponseHandler.class.getSimpleName();

    @Override
    public void onPreExecute(HttpRequestBase request) {
    }

    @Override
    public void handleResponse(String url, HttpResponse response) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        // Any status outside 200–299, for example 404 or 302, becomes an IOException, which the
        // ResponseHandler contract sends to handleException.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        HttpEntity entity = response.getEntity();
        // try-with-resources closes the reader, and with it the body's stream, even when
        // handleJsonResponse throws.
        try (JsonReader reader = new JsonReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
            handleJsonResponse(reader);
        }
    }

    @Override
    public void handleException(Exception e) {
        Log.e(TAG, "Request failed", e);
    }

    @Override
    public void onPostExecute() {
    }
}
