/*
 * Fetches a version list from one web-service URL per configured language and merges the results
 * into a map keyed by data type, then language, which is handed to the callback. A shared counter
 * tracks outstanding requests, and finished fires when a successful response brings it to zero.
 * Each response is a JSON array of objects whose Key, ServiceUrl and Version fields fill a
 * DecoVersion. These versions carry no checksum and a zero timestamp, so the repository judges
 * them by version number alone.
 */
package com.norsazo.cooper.dataupdate;

import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DecoWSVersionLoader implements DataVersionLoader {
    /**
     * Copied into an immutable list, so later changes to the caller's list do not alter which
     * languages are requested.
     */
    private final ImmutableList<String> dataLocalizations;

    private final Configuration config;
    private final WebClient webClient;

    public interface Configuration {
        String getVersionControlURLForLanguage(String language);
    }

    public DecoWSVersionLoader(List<String> localizations, Configuration config, WebClient webClient) {
        this.dataLocalizations = ImmutableList.copyOf(localizations);
        this.config = config;
        this.webClient = webClient;
    }

    @Override
    public void loadWebServiceVersions(final Callback<ConcurrentMap<String, ConcurrentMap<String, DataVersion>>> callback) {
        // Concurrent maps and an atomic counter let response handlers on different threads update
        // this shared state.
        final ConcurrentMap<String, ConcurrentMap<String, DataVersion>> result = Maps.newConcurrentMap();
        final AtomicInteger loadingCount = new AtomicInteger();

        for (final String language : dataLocalizations) {
            // One count per request issued; with an empty language list no request is made and the
            // callback is never called.
            loadingCount.incrementAndGet();

            String url = config.getVersionControlURLForLanguage(language);
            webClient.get(url, 10000, new DefaultJsonResponseHandler() {
                @Override
                public void handleJsonResponse(JsonReader reader) throws IOException {
                    for (DecoVersion version : readVersionsArray(reader)) {
                        version.language = language;
                        // putIfAbsent creates the inner map only once per data type, so languages
                        // arriving in separate responses accumulate: "News" from "en" and "de"
                        // gives {"News": {"en": ..., "de": ...}}.
                        result.putIfAbsent(version.dataType, Maps.<String, DataVersion>newConcurrentMap());
                        result.get(version.dataType).put(language, version);
                    }

                    // A failed request never decrements, so after any failure finished is not
                    // called; each failing language calls failed separately.
                    if (loadingCount.decrementAndGet() == 0) {
                        // we're done loading the data for all languages
                        callback.finished(result);
                    }
                }

                @Override
                public void handleException(Exception ex) {
                    // The partly filled result is dropped; only the exception reaches the caller.
                    callback.failed(ex);
                }
            });
        }
    }

    private ImmutableList<DecoVersion> readVersionsArray(JsonReader reader) throws IOException {
        ImmutableList.Builder<DecoVersion> builder = ImmutableList.builder();

        // The response body must be a top-level JSON array; any other shape makes beginArray throw
        // IOException.
        reader.beginArray();
        while (reader.hasNext()) {
                builder.add(readVersionObject(reader));
        }
        reader.endArray();

        return builder.build();
    }

    private DecoVersion readVersionObject(JsonReader reader) throws IOException {
        DecoVersion result = new DecoVersion();

        reader.beginObject();
        while (reader.hasNext()) {
            // Unknown fields are skipped; fields absent from an object leave the matching member
            // null.
            switch (reader.nextName()) {
                case "Key":
                    result.dataType = reader.nextString();
                    break;
                case "ServiceUrl":
                    result.serviceURI = reader.nextString();
                    break;
                case "Version":
                    result.version = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return result;
    }

    /**
     * Inner class whose language is not part of the JSON object; the response handler sets it
     * after parsing.
     */
    private class DecoVersion implements DataVersionLoader.DataVersion {
        private String dataType;
        private String language;
        private String serviceURI;
        private String version;

        @Override
        public String getEntityName() {
            return dataType;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String getVersionNumber() {
            return version;
        }

        @Override
        public String getChecksum() {
            // Null here and a zero timestamp send these versions down the repository's
            // version-number comparison.
            return null;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public String getUri() {
            return serviceURI;
        }
    }
}
