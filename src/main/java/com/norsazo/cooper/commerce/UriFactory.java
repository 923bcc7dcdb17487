package com.norsazo.cooper.commerce;

import android.net.Uri;

/**
 * Addresses of the shop's pages, under its base address.
 */
public class UriFactory {

    private final String baseUrl;

    public UriFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Plain concatenation with no separator added, so the path must start with "/" unless baseUrl
     * ends with one.
     */
    public Uri getUriForPath(String path) {
        return Uri.parse(baseUrl + path);
    }
}
