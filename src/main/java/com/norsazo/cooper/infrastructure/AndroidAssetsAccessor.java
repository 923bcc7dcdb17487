/*
 * Writes go only to the app's private storage. A read prefers the private file and falls back to
 * the bundled asset of the same name under the prefix.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;

import com.norsazo.base.FileSystemAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's private files; a file the app has not written is read from the assets under the
 * prefix (the bundled data).
 */
public class AndroidAssetsAccessor implements FileSystemAccess {
    private final Context context;
    private final String assetPrefix;

    public AndroidAssetsAccessor(Context context, String assetPrefix) {
        this.context = context;
        this.assetPrefix = assetPrefix;
    }

    @Override
    public OutputStream openFileOutput(String name) throws IOException {
        return context.openFileOutput(name, Context.MODE_PRIVATE);
    }

    @Override
    public InputStream openFileInput(String name) throws IOException {
        File file = context.getFileStreamPath(name);
        // The private copy wins once it exists. For example, with prefix p and name n, the asset
        // read is p+n only while no private file n exists. Deleting the private file makes reads
        // fall back to the asset again.
        return file.exists() ? new FileInputStream(file) : context.getAssets().open(assetPrefix + name);
    }

    @Override
    public File getFileStreamPath(String name) {
        return context.getFileStreamPath(name);
    }

    @Override
    public boolean deleteFile(String name) {
        return context.deleteFile(name);
    }
}
