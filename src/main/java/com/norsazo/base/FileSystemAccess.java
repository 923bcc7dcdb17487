package com.norsazo.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's own files by name: written to private storage, read from there or, for files the app
 * has not written, from the data bundled with it.
 */
public interface FileSystemAccess {
    OutputStream openFileOutput(String name) throws IOException;

    InputStream openFileInput(String name) throws IOException;

    File getFileStreamPath(String name);

    /**
     * Once the file is deleted, reads of that name fall back to the bundled data.
     */
    boolean deleteFile(String name);
}
