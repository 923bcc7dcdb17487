package com.norsazo.cooper.infrastructure;

import android.content.res.AssetManager;

import com.norsazo.cooper.infrastructure.network.http.JsonResponseHandler;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * Serves requests for local addresses: the JSON files bundled with the app under assets/json/.
 * Runs on the caller's thread.
 */
public class JsonClient {
    private static final String FOLDER = "json/";

    private final AssetManager assets;

    @Inject
    public JsonClient(AssetManager assets) {
        this.assets = assets;
    }

    /** Hands the file's JSON to the handler, or the failure to its handleException. */
    public void request(String uri, int timeout, JsonResponseHandler handler) {
        // The uri is a path under assets/json/. The reader and its stream are closed before
        // handleException runs.
        try (JsonReader reader = new JsonReader(new InputStreamReader(assets.open(FOLDER + uri), StandardCharsets.UTF_8))) {
            handler.handleJsonResponse(reader);
        } catch (Exception e) {
            handler.handleException(e);
        }
    }
}
