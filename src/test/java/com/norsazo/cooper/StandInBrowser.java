package com.norsazo.cooper;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the browser engine that Robolectric's WebView lacks: fetches a page from the stand-in
 * server with the web views' cookies, following redirects hop by hop, and tells the view's client
 * of each page it starts and the one it finishes on.
 */
public final class StandInBrowser {

    /** The text of the page the last browse ended on. */
    public static String page;

    private StandInBrowser() {
    }

    /** The page the web view last loaded, browsed to its end; returns the address it ends on. */
    public static String browseLoadedPage(WebView view) throws IOException {
        return browse(view, shadowOf(view).getLastLoadedUrl());
    }

    /** Follows a link (or a typed address) in the web view; returns the address it ends on. */
    public static String browse(WebView view, String url) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // At most 10 fetches. A longer redirect chain throws.
        for (int hops = 0; hops < 10; hops++) {
            // Called for every hop, redirects included. onPageFinished is called only for the
            // last.
            client.onPageStarted(view, url, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are taken here one per loop, so cookies set on each hop are stored and
            // sent on the next.
            connection.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int status = connection.getResponseCode();
            // getHeaderField gives a single value, so one cookie per response is stored.
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                CookieManager.getInstance().setCookie(url, setCookie);
            }
            String location = connection.getHeaderField("Location");
            // Statuses from 400 have their body on getErrorStream, which may be null. The page is
            // then empty.
            try (InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                page = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A 3xx without Location ends the browse on that page.
            if (status / 100 == 3 && location != null) {
                // Location may be relative, so it is resolved against the current address.
                url = new URL(new URL(url), location).toString();
            } else {
                client.onPageFinished(view, url);
                return url;
            }
        }
        throw new IOException("too many redirects");
    }

    /** A POST of the test's own to the stand-in (e.g. marking an order paid), with the web views' cookies. */
    public static void post(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Only 200 counts. Even a 204 throws.
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + ": " + connection.getResponseCode());
        }
    }
}
