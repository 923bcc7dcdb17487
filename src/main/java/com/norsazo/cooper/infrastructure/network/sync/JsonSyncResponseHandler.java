/*
 * Base for project-service calls: a subclass supplies the form parameters and a readResult that
 * parses the body. This class checks the status, parses on the network thread and posts either the
 * result or onError to the executor, so callers see both on that executor's thread.
 * wrapWithAlternateErrorHandling gives a view of the same handler that diverts a 401 answer to an
 * ErrorHandler, which may log in again and resend the unwrapped handler.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import android.util.Log;

import com.norsazo.cooper.infrastructure.network.http.ResponseHandler;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One call to the project service: its form parameters, and the JSON answer read into a result
 * that reaches the result handler through the executor (the main thread). A 401 answer means the
 * session has ended.
 */
public abstract class JsonSyncResponseHandler<T> implements ResponseHandler {

    /**
     * Receives the outcome on the executor's thread: handleResult with the parsed value, or
     * onError after a failure.
     */
    public interface SyncResultHandler<T> {
        void handleResult(T result);

        void onError();
    }

    /**
     * Takes over when the session has ended, with the handler that would have had the result.
     */
    public interface ErrorHandler {
        void onError(SyncResultHandler<?> originalResultHandler);
    }

    private static final String TAG = JsonSyncResponseHandler.class.getSimpleName();

    /**
     * Every callback to resultHandler is posted here, never run on the calling thread.
     */
    private final Executor executor;
    private final SyncResultHandler<T> resultHandler;

    protected JsonSyncResponseHandler(Executor executor, SyncResultHandler<T> resultHandler) {
        this.executor = executor;
        this.resultHandler = resultHandler;
    }

    public abstract Map<String, String> getServiceParameters();

    protected abstract T readResult(JsonReader reader) throws Exception;

    /**
     * This handler, except that an ended session goes to the error handler.
     */
    public ResponseHandler wrapWithAlternateErrorHandling(final ErrorHandler errorHandler) {
        return new ResponseHandler() {
            @Override
            public void onPreExecute(HttpRequestBase request) {
                JsonSyncResponseHandler.this.onPreExecute(request);
            }

            @Override
            public void handleResponse(String url, HttpResponse response) throws Exception {
                // Only 401 is diverted, and the result handler then gets neither handleResult nor
                // onError from this call; the error handler decides what follows, on the
                // executor's thread.
                if (response.getStatusLine().getStatusCode() == 401) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            errorHandler.onError(resultHandler);
                        }
                    });
                } else {
                    // Every other status takes the normal path, so a 500 still ends in onError.
                    JsonSyncResponseHandler.this.handleResponse(url, response);
                }
            }

            @Override
            public void handleException(Exception e) {
                JsonSyncResponseHandler.this.handleException(e);
            }

            @Override
            public void onPostExecute() {
                JsonSyncResponseHandler.this.onPostExecute();
            }
        };
    }

    @Override
    public void onPreExecute(HttpRequestBase request) {
    }

    @Override
    public void handleResponse(String url, HttpResponse response) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        // readResult runs here on the network thread, before anything is posted, so a parse
        // failure throws out of handleResponse and ends in onError instead of a result.
        final T result;
        try (JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
            result = readResult(reader);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                resultHandler.handleResult(result);
            }
        });
    }

    @Override
    public void handleException(Exception e) {
        Log.e(TAG, "Project service call failed", e);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                resultHandler.onError();
            }
        });
    }

    @Override
    public void onPostExecute() {
    }

    /** Reads {"name": value} and hands the reader to the value. */
    protected static void enterField(JsonReader reader, String name) throws IOException {
        reader.beginObject();
        // Names before the wanted one are skipped with their values, so
        // {"error":null,"project":{...}} leaves the reader at the project object; if the name
        // never comes, nextName fails at the object's end.
        while (!name.equals(reader.nextName())) {
            reader.skipValue();
        }
    }
}
