/*
 * Holds a username and password as form parameters for an authentication request and records the
 * response's status line for the caller to read afterwards. Before the request runs, it strips the
 * Cookie header, so the call goes out without session cookies. Failures are only logged, which
 * leaves the status line null.
 */
package com.norsazo.cooper.infrastructure.network;

import android.util.Log;

import com.norsazo.cooper.infrastructure.network.http.ResponseHandler;

import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

public class SessionLoginHandler implements ResponseHandler {

    private String username;
    private String password;
    private StatusLine statusLine = null;

    public SessionLoginHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void handleResponse(String url, HttpResponse response) throws Exception {
        // Only the status line is kept; the response body is not read.
        statusLine = response.getStatusLine();
    }

    @Override
    public void handleException(Exception e) {
        Log.e("SessionLoginHandler", "Could not perform authentication", e);
    }

    @Override
    public void onPreExecute(HttpRequestBase request) {
        //remove cookies.
        request.removeHeaders("Cookie");
    }

    @Override
    public void onPostExecute() {
        // NOP, no action necessary.
    }

    /**
     * Gets the status line
     * 
     * @return the status line. This will return 'null' if not yet a request has been executed.
     */
    public StatusLine getStatusLine() {
        return statusLine;
    }
 
    public Map<String, String> getServiceParameters() {
        // A fresh map is built on each call with the keys "username" and "password". Hashtable
        // rejects null values, so both credentials must be non-null here.
        Map<String, String> result = new Hashtable<String, String>();
        result.put("username", username);
        result.put("password", password);
        return result;
    }
}
