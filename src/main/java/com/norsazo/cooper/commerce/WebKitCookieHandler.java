/*
 * Bridges java.net's CookieHandler to WebKit's CookieManager singleton: get turns the stored
 * cookie string for a URI into one Cookie request header, and put copies each Set-Cookie or
 * Set-Cookie2 response value into the store for that URI.
 */
package com.norsazo.cooper.commerce;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the cookies of the HTTP client in WebKit's cookie store, so that the shop's web pages and
 * its web service calls share one session.
 */
@Singleton
public class WebKitCookieHandler extends CookieHandler {

    @Inject
    public WebKitCookieHandler() {
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        // No stored cookies, null or empty, yields an empty map so the request carries no Cookie
        // header at all.
        if (cookies == null || cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are matched ignoring case, as HTTP field names are case-insensitive;
            // all other headers are skipped.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    cookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
    }
}
