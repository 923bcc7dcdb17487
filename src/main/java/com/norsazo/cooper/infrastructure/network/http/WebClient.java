/*
 * Runs HTTP GET and POST requests on an injected network executor and passes each response to a
 * ResponseHandler, copying session cookies between a cookie jar and the requests. Non-HTTP URIs go
 * to the JSON client instead, which only accepts a JsonResponseHandler. For HTTP, the handler gets
 * onPreExecute, then handleResponse and onPostExecute, or handleException as soon as any step
 * throws. The provider's HTTP client is closed afterwards in every case. A GET is sent at most
 * five times while the server answers 301, 302 or 307, and cookies from the final response are
 * stored under the original URI.
 */
package com.norsazo.cooper.infrastructure.network.http;

import android.net.http.AndroidHttpClient;
import android.webkit.CookieSyncManager;

import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.google.common.base.Stopwatch;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@Deprecated
@Singleton
public class WebClient {

    protected enum HttpMethod {
        POST, GET
    }

    /**
     * Every request runs on this executor, so handler callbacks run on its thread, not on the
     * caller's.
     */
    private final Executor executor;
    private final Provider<AndroidHttpClient> httpClientFactory;
    private JsonClient jsonClient;
    private final CookieJar cookieJar;

    @Inject
    public WebClient(@Threading.Network Executor executor, Provider<AndroidHttpClient> httpClientFactory, JsonClient jsonClient, CookieJar cookieJar) {
        this.executor = executor;
        this.httpClientFactory = httpClientFactory;
        this.jsonClient = jsonClient;
        this.cookieJar = cookieJar;
    }

    /**
     * A timeout of -1 sets no connection timeout, because only positive values are applied.
     */
    public void get(String uri, ResponseHandler responseHandler) {
        get(uri, -1, responseHandler);
    }

    public void post(String uri, Map<String, String> parameters, ResponseHandler responseHandler) {
        post(uri, -1, parameters, responseHandler);
    }

    public void get(String uri, int timeout, ResponseHandler responseHandler) {
        request(HttpMethod.GET, uri, null, timeout, responseHandler);
    }

    public void post(String uri, int timeout, Map<String, String> parameters, ResponseHandler responseHandler) {
        request(HttpMethod.POST, uri, parameters, timeout, responseHandler);
    }

    /**
     * Returns immediately; the outcome reaches the handler later on the executor thread.
     */
    private void request(final HttpMethod httpMethod, final String uri, final Map<String, String> parameters, final int timeout, final ResponseHandler responseHandler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Stopwatch watch = Stopwatch.createStarted();
                if (Uris.isUrlAnHttpRequest(uri)) {
                    executeHttpRequest(httpMethod, uri, parameters, timeout, responseHandler);
                } else {
                    if (responseHandler instanceof JsonResponseHandler) {
                        jsonClient.request(uri, timeout, (JsonResponseHandler) responseHandler);
                    } else {
                        // Thrown on the executor thread, so the caller of get or post never sees
                        // it.
                        throw new IllegalArgumentException("request on local uri can only be called with a JsonReponseHandler");
                    }
                }

                // Logs the elapsed time for both the HTTP and the JSON paths.
                Logger.getLogger(JsonClient.class.getSimpleName()).info("Took " + watch + " to load url " + uri);
            }

        });
    }

    private void executeHttpRequest(HttpMethod httpMethod, String uri, Map<String, String> parameters, int timeout,
            ResponseHandler responseHandler) {

        // A new client is taken from the provider for each request and closed in the finally
        // block.
        AndroidHttpClient client = httpClientFactory.get();

        try {
            HttpResponse response = null;

            HttpRequestBase message = null;
            switch (httpMethod) {
            case GET:
                message = new HttpGet(uri);
                break;
            case POST:
                message = new HttpPost(uri);
                ((HttpPost) message).setEntity(buildEntity(parameters));
                break;
            }

            HttpParams params = new BasicHttpParams();
            if (timeout > 0) {
                HttpConnectionParams.setConnectionTimeout(params, timeout);
            }
            message.setParams(params);
            // The Cookie header is added before onPreExecute, so a handler can still remove it, as
            // the login handler does.
            setSessionCookies(uri, message);
            responseHandler.onPreExecute(message);

            // Execute the request and follow redirects (up to a limited number)
            for (int count = 0; count < 5; count++) {

                response = client.execute(message);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only GET follows redirects; a POST gets its redirect response as it is. For
                // example, a 302 on every attempt leaves the fifth 302 response as the one
                // handled.
                if (httpMethod == HttpMethod.GET &&
                    (statusCode == 301 || statusCode == 302 || statusCode == 307))
                {
                    // Follow the redirect to its new location
                    message.setURI(URI.create(response.getFirstHeader("location").getValue()));
                }
                else {
                    // Not a redirect, continue to process the response
                    break;
                }
            }

            // Uses the original URI, not a redirect target, and only the Set-Cookie headers of the
            // last response.
            writeSessionCookies(uri, response);
            responseHandler.handleResponse(uri, response);
            responseHandler.onPostExecute();
        }
        catch (Exception ex) {
            responseHandler.handleException(ex);
        }
        finally {
            client.close();
        }
    }

    private void writeSessionCookies(String url, HttpResponse response) throws Exception {
        Header[] headers = response.getHeaders("Set-Cookie");
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            cookieJar.setCookie(url, header.getValue());
        }
        CookieSyncManager.getInstance().sync();// Copy cookies from RAM to persistent storage
    }

    private void setSessionCookies(String url, HttpRequestBase message) {
        String cookies = cookieJar.getCookie(url);
        // Null or blank cookie strings add no header.
        if (cookies != null && cookies.trim().length() != 0) {
            message.addHeader("Cookie", cookies);
        }
    }

    private HttpEntity buildEntity(Map<String, String> parameters) throws UnsupportedEncodingException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (parameters != null) {
            // Adds one name-value pair per map entry, in the map's iteration order.
            for (String param : parameters.keySet()) {
                nvps.add(new BasicNameValuePair(param, parameters.get(param)));
            }
        }
        return new UrlEncodedFormEntity(nvps);
    }

}
