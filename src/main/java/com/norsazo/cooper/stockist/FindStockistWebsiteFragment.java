package com.norsazo.cooper.stockist;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;

/**
 * Alternative stockist finder using an embedded web view of the stockist
 * locator website.
 */
public class FindStockistWebsiteFragment extends Fragment {

    /* Permissions request response details */
    String mGeoLocationRequestOrigin;
    GeolocationPermissions.Callback mGeoLocationCallback;
    private static final int REQUEST_FINE_LOCATION = PermissionRequestCodes.STOCKIST_WEBSITE_REQUEST_LOCATION;

    /**
     * Create an instance of this fragment.
     */
    public static FindStockistWebsiteFragment newInstance() {
        return new FindStockistWebsiteFragment();
    }

    /**
     * Return the URL to use as the stockist locator website.
     */
    public String getStockistWebsiteUrl() {
        String url = getString(R.string.stockistWebsiteURL);
        // The URL comes from configuration; an empty value fails fast here rather than loading a
        // blank page.
        if (url == null || url.isEmpty()) {
            throw new AssertionError(
                "Stockist locator website (key \"stockistWebsiteURL\" in configuration.xml) does not have a valid value.");
        }
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_find_stockist_website,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView stockistWebView = (WebView) getView().findViewById(
                R.id.stockist_website_webview);

        // Enable JavaScript.
        stockistWebView.getSettings().setJavaScriptEnabled(true);

        // Process geo-location messages.
        stockistWebView.setWebChromeClient(mWebChromeClient);

        // Load the web page.
        stockistWebView.loadUrl(getStockistWebsiteUrl());
    }

    /**
     * Handle geo-location permission prompts from the web page.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Always clear previously saved request details so that each
            // request is processed separately.
            mGeoLocationRequestOrigin = null;
            mGeoLocationCallback = null;

            // Save the current response details if geo-location permission has
            // not been granted by the user.

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Save the current request details.
                mGeoLocationRequestOrigin = origin;
                // Kept so onRequestPermissionsResult can answer the page once the user decides.
                mGeoLocationCallback = callback;

                // Show one or more permission dialogues.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION);
            } else {
                // Permission was already granted, invoke the request callback.
                callback.invoke(origin, true /* allow */, false /* retain */);
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Invoke the callback for each of the request types.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (mGeoLocationCallback != null)
                        mGeoLocationCallback.invoke(mGeoLocationRequestOrigin,
                                true /* allow */, false /* retain */);
                } else {
                    // The origin is refused without retaining, so the page can prompt again later.
                    if (mGeoLocationCallback != null)
                        mGeoLocationCallback.invoke(mGeoLocationRequestOrigin,
                                false /* allow */, false /* retain */);
                }
            }
        }
    }

}
