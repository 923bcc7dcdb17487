/*
 * Wraps the file system access's byte streams in Gson's streaming JSON reader and writer, decoding
 * and encoding UTF-8, so that callers work with the data files by name as JSON tokens; deletion is
 * passed straight through.
 */
package com.norsazo.base;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * Reads and writes the app's JSON data files (UTF-8) through the file system access.
 */
public class JsonFileAccess {
    private final FileSystemAccess files;

    @Inject
    public JsonFileAccess(FileSystemAccess files) {
        this.files = files;
    }

    public JsonReader openJsonReader(String name) throws IOException {
        return new JsonReader(new BufferedReader(new InputStreamReader(files.openFileInput(name), StandardCharsets.UTF_8)));
    }

    /**
     * The caller owns the returned writer and must close it: output is buffered, so the file may
     * be incomplete until the writer is flushed or closed.
     */
    public JsonWriter openJsonWriter(String name) throws IOException {
        return new JsonWriter(new BufferedWriter(new OutputStreamWriter(files.openFileOutput(name), StandardCharsets.UTF_8)));
    }

    public boolean deleteJsonFile(String name) {
        return files.deleteFile(name);
    }
}
