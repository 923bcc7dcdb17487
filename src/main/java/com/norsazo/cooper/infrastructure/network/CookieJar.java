package com.norsazo.cooper.infrastructure.network;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * The session cookies, shared with the app's web views (the WebKit cookie store).
 */
public class CookieJar {

    public CookieJar(Context context) {
        CookieSyncManager.createInstance(context);
        // Cookies must be accepted for the session cookie from logging in to be kept.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /** The Cookie header value for the address, or null. */
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /** Stores a Set-Cookie header value received from the address. */
    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    public void removeAllCookies() {
        // With a null callback the removal runs asynchronously and nobody is told when it is done.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
