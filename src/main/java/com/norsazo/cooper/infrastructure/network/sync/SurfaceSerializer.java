/*
 * Converts surfaces between the server's JSON and the form fields sent back to it. fromJson reads
 * one JSON object into a new Surface. toFormData builds the parameters for a surface together with
 * its project's server id. All members are static and the constructor is private, so the class is
 * never instantiated.
 */
package com.norsazo.cooper.infrastructure.network.sync;

import android.text.Html;

import com.norsazo.cooper.project.Project;
import com.norsazo.cooper.project.overview.Surface;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SurfaceSerializer {
    /**
     * The 24-hour clock, as there is no AM/PM marker. It is a shared static SimpleDateFormat.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    private static final String ID = "id";
    private static final String PROJECT_ID = "projectId";
    private static final String SYSTEM_NAME = "systemName";
    private static final String SYSTEM_ID = "systemId";
    private static final String SELECTION_FILTERS = "selectionFilters";
    private static final String DATE_MODIFIED = "dateModified";


    private SurfaceSerializer() { }

    /**
     * The reader must be positioned at the start of an object. Keys match case-insensitively and
     * unknown keys are skipped. Ids arrive as strings, and Long.parseLong throws
     * NumberFormatException if they are not numeric.
     */
    public static Surface fromJson(JsonReader reader) throws IOException, ParseException {
        String key;
        Surface surface = new Surface();

        reader.beginObject();

        while (reader.hasNext()) {
            key = reader.nextName();

            if (ID.equalsIgnoreCase(key)) {
                surface.setServerId(Long.parseLong(reader.nextString()));
            } else if (PROJECT_ID.equalsIgnoreCase(key)) {
                surface.setProjectId(Long.parseLong(reader.nextString()));
            } else if (SYSTEM_NAME.equalsIgnoreCase(key)) {
                surface.setName(reader.nextString()) ;
            } else if (SYSTEM_ID.equalsIgnoreCase(key)) {
                surface.setPaintingSystemId(reader.nextString());
            } else if (SELECTION_FILTERS.equalsIgnoreCase(key)) {
                // selectionFilters arrives HTML-encoded; Html.fromHtml decodes entities and drops
                // markup, and the plain text is stored as the path.
                String text = Html.fromHtml(reader.nextString()).toString();
                surface.setPath(text);
            } else if (DATE_MODIFIED.equalsIgnoreCase(key)) {
                surface.setLastModifiedDate(stringToDate(reader.nextString()));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return surface;
    }

    /**
     * The id is sent only for surfaces already on the server, so its absence marks a new surface;
     * no date is sent.
     */
    public static Map<String, String> toFormData(Surface surface, Project project) {
        Map<String, String> params = new HashMap<>();

        if (surface.getServerId() != null) {
            params.put(ID, "" + surface.getServerId());
        }
        params.put(PROJECT_ID, "" + project.getServerId()); // MUST be project server ID
        params.put(SYSTEM_NAME, surface.getName());
        params.put(SYSTEM_ID, surface.getPaintingSystemId());
        params.put(SELECTION_FILTERS, checkNull(surface.getPath()));

        return params;
    }

    /**
     * Null or empty text yields a null date instead of a ParseException; any other text must match
     * yyyy-MM-dd HH:mm:ss or ParseException is thrown.
     */
    private static Date stringToDate(String date) throws ParseException {
        if (date == null || "".equals(date)) {
            return null;
        }

        return dateTimeFormat.parse(date);
    }

    /**
     * A null path becomes an empty string, so the field is still present in the form.
     */
    private static String checkNull(String val) {
        return val == null ? "" : val;
    }
}
