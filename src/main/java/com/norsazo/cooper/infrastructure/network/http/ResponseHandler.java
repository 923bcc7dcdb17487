package com.norsazo.cooper.infrastructure.network.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Receives one WebClient request's response, on the network thread: onPreExecute, then
 * handleResponse and onPostExecute, or handleException if anything fails.
 */
public interface ResponseHandler {
    void onPreExecute(HttpRequestBase request);

    /**
     * Implementations here check the status themselves. Throwing sends the failure to
     * handleException.
     */
    void handleResponse(String url, HttpResponse response) throws Exception;

    void handleException(Exception e);

    void onPostExecute();
}
