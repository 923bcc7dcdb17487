/*
 * Reads one manifest file, a JSON object holding a CurrentContent array of entries and a Timestamp
 * string, and builds the same entity-to-language map for the callback. Each entry's file name is
 * resolved against the folder of the manifest URI. The manifest's single timestamp is copied onto
 * every entry; together with each entry's checksum it drives the repository's checksum and
 * timestamp comparison rather than the version numbers.
 */
package com.norsazo.cooper.dataupdate;

import android.net.Uri;
import android.util.Log;

import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

public class WafaVersionLoader implements DataVersionLoader {
    private static final String TAG = WafaVersionLoader.class.getSimpleName();

    /**
     * Parses with the device's default locale and time zone, so the same string can give different
     * epoch values on differently configured devices.
     */
    private final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private final ImmutableList<String> dataLocalizations;

    private final Uri manifestUri;
    private final WebClient webClient;

    public WafaVersionLoader(List<String> localizations, Uri manifestUri, WebClient webClient) {
        this.dataLocalizations = ImmutableList.copyOf(localizations);
        this.manifestUri = manifestUri;
        this.webClient = webClient;
    }

    @Override
    public void loadWebServiceVersions(final Callback<ConcurrentMap<String, ConcurrentMap<String, DataVersion>>> callback) {
        final ConcurrentMap<String, ConcurrentMap<String, DataVersion>> result = Maps.newConcurrentMap();
        webClient.get(manifestUri.toString(), 10000, new DefaultJsonResponseHandler() {
            @Override
            public void handleJsonResponse(JsonReader reader) throws IOException {
                for (WafaVersion version : readVersionsFromManifest(reader)) {
                    // An entry whose language is not configured, or that has no Language field and
                    // so a null language, throws IllegalArgumentException; entries before it are
                    // already in the map and finished is not reached.
                    Preconditions.checkArgument(dataLocalizations.contains(version.language),
                            "Version encountered in manifest file for a language unknown to this configuration");

                    result.putIfAbsent(version.entityName, Maps.<String, DataVersion>newConcurrentMap());
                    result.get(version.entityName).put(version.language, version);
                }
                // Called once for the whole manifest; an empty or missing CurrentContent array
                // yields an empty map.
                callback.finished(result);
            }

            @Override
            public void handleException(Exception ex) {
                callback.failed(ex);
            }
        });
    }

    /**
     * Returns epoch milliseconds, or 0 when parsing fails.
     */
    private long parseTimestamp(String timestamp) {
        try {
            return DATE_FORMATTER.parse(timestamp).getTime();
        }
        catch (ParseException ignore) {
            Log.wtf(TAG, "The timestamp '" + timestamp + "' from the manifest couldn't be parsed.");
            // With 0, an entity that already has a stored checksum is never judged outdated, since
            // 0 is not later than any stored timestamp.
            return 0;
        }
    }

    private ImmutableList<WafaVersion> readVersionsFromManifest(JsonReader reader) throws IOException {
        ImmutableList<WafaVersion> result = ImmutableList.of();
        long timestamp = 0;

        // The manifest must be a JSON object; Timestamp may come before or after CurrentContent
        // because stamping happens only after the whole object is read.
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "CurrentContent":
                    // If CurrentContent appears twice, the later array replaces the earlier one.
                    result = readVersionsArray(reader);
                    break;
                case "Timestamp":
                    String timestampString = reader.nextString();
                    timestamp = parseTimestamp(timestampString);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // A missing Timestamp field leaves every entry at 0.
        for (WafaVersion version : result) {
            version.timestamp = timestamp;
        }
        return result;
    }

    private ImmutableList<WafaVersion> readVersionsArray(JsonReader reader) throws IOException {
        ImmutableList.Builder<WafaVersion> builder = ImmutableList.builder();

        reader.beginArray();
        while (reader.hasNext()) {
                builder.add(readVersionObject(reader));
        }
        reader.endArray();

        return builder.build();
    }

    private WafaVersion readVersionObject(JsonReader reader) throws IOException {
        WafaVersion result = new WafaVersion();

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "EntityName":
                    result.entityName = reader.nextString();
                    break;
                case "ContentInstanceUniqueName":
                    result.fileUri = relativeUri(manifestUri, reader.nextString());
                    break;
                case "Language":
                    result.language = reader.nextString();
                    break;
                case "Version":
                    // Gson's nextInt also accepts a numeric string and throws
                    // NumberFormatException for a value that is not a whole int.
                    result.version = reader.nextInt();
                    break;
                case "CheckSum":
                    result.checksum = reader.nextString();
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
     * Drops the last path segment of the manifest URI and appends the entry name: path
     * "/data/v1/manifest.json" with "a.json" gives "/data/v1/a.json". Scheme, authority, query and
     * fragment carry over from buildUpon.
     */
    private Uri relativeUri(Uri rootUri, String relativePath) {
        // Builds from manifestUri while the segments come from rootUri; the only caller passes the
        // same URI for both.
        Uri.Builder parentUriBuilder = manifestUri.buildUpon().path("");
        List<String> paths = rootUri.getPathSegments();
        for (int i = 0; i < paths.size() - 1; i++) {
            parentUriBuilder.appendPath(paths.get(i));
        }
        // appendPath encodes its argument, so a "/" inside the entry name becomes %2F rather than
        // a new folder.
        parentUriBuilder.appendPath(relativePath);
        return parentUriBuilder.build();
    }

    private class WafaVersion implements DataVersion {
        private String entityName;
        private Uri fileUri;
        private String language;
        /**
         * Kept as an int and turned into a string by getVersionNumber, so the repository's double
         * ordering can parse it.
         */
        private int version;
        private String checksum;
        private long timestamp;

        @Override
        public String getEntityName() {
            return entityName;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String getVersionNumber() {
            return String.valueOf(version);
        }

        @Override
        public String getChecksum() {
            return checksum;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String getUri() {
            String uri = fileUri.toString();
            // A URI without scheme and authority prints as "/data/v1/a.json"; the leading slash is
            // stripped to give "data/v1/a.json".
            return uri.startsWith("/") ? uri.substring(1) : uri;
        }
    }
}
