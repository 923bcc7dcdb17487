package com.norsazo.cooper.infrastructure.network.http;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A response handler that takes the response's JSON; it can also serve local (non-HTTP) addresses.
 */
public interface JsonResponseHandler extends ResponseHandler {
    /**
     * The reader starts at the body's first token and is closed once this returns.
     */
    void handleJsonResponse(JsonReader reader) throws IOException;
}
