/*
 * Reads a JSON array of strings into a String array, and writes strings out as such an array.
 */
package com.norsazo.cooper.infrastructure;

import com.google.common.collect.Lists;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Reading and writing JSON arrays of strings.
 */
public final class JsonParsing {

    private JsonParsing() {
    }

    public static String[] readStringArray(JsonReader reader) throws IOException {
        List<String> values = Lists.newArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            // Gson's nextString also accepts numbers and returns them as text. A null or a nested
            // value throws.
            values.add(reader.nextString());
        }
        reader.endArray();
        // An empty JSON array gives a zero-length array, not null.
        return values.toArray(new String[0]);
    }

    public static void writeStringArray(JsonWriter writer, Iterable<String> values) throws IOException {
        writer.beginArray();
        for (String value : values) {
            // Values are written in the iterable's order, and gson writes a null value as JSON
            // null.
            writer.value(value);
        }
        writer.endArray();
    }
}
