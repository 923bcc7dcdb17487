package com.norsazo.cooper.infrastructure;

import android.net.Uri;

import java.util.Locale;

/**
 * Helpers for the addresses in the data.
 */
public final class Uris {

    private Uris() {
    }

    /** The address as a Uri, or null for no address. */
    public static Uri getUriFromUrl(String url) {
        // A blank or whitespace-only address gives null. Surrounding spaces are trimmed before
        // parsing.
        return url == null || url.trim().length() == 0 ? null : Uri.parse(url.trim());
    }

    /** Whether the address is fetched over HTTP(S) rather than read from the app's own data. */
    public static boolean isUrlAnHttpRequest(String url) {
        // Locale.US, so case folding does not depend on the device's language. A null url throws.
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
