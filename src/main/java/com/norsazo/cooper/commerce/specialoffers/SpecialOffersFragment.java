/*
 * Shows a web page of special offers, with a loading or error overlay on top, and sends each
 * tapped link to a product list, a product detail screen or another app. The WebViewClient
 * callbacks call setState, which switches which overlay views and web view are visible.
 * onDestroyView saves the web view's state into webViewState, and onViewCreated restores it,
 * unless nothing was saved or the last state was ERROR, in which case the page is loaded again.
 * Links are routed in a fixed order: a brand path or searchString query first, then a known
 * product code, and otherwise an ACTION_VIEW intent.
 */
package com.norsazo.cooper.commerce.specialoffers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.commerce.UriFactory;
import com.norsazo.cooper.product.ProductDetailsFragment;
import com.norsazo.cooper.product.ProductListFragment;
import com.norsazo.product.ProductRepository;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SpecialOffersFragment extends BaseFragment {
    
    private static final String TAG = "SpecialOffersFragment";
    
    private WebView webView;
    /**
     * Null until the view is first destroyed, and onViewCreated reads null as "load the page
     * fresh". Because it lives on the fragment, it survives the view being torn down and rebuilt.
     */
    private Bundle webViewState;
    
    /**
     * Each value fixes the overlay: LOADING shows the wheel and loading text, ERROR shows the
     * offline message without the wheel, and PAGE_LOADED hides the overlay and shows the web view.
     */
    private enum State {
        LOADING,
        PAGE_LOADED,
        ERROR,
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.title_fragment_special_offers);
    }
    
    @Inject
    UriFactory uriFactory;
    
    @Inject
    ProductRepository productRepo;
    
    /**
     * Last state applied to the views. It is kept across view recreation so that onViewCreated can
     * force a reload after an error.
     */
    private State state;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());
        return localInflater.inflate(R.layout.fragment_special_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        webView = (WebView) view.findViewById(R.id.web_view);
        
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setState(State.PAGE_LOADED);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                setState(State.ERROR);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Uri uri = Uri.parse(urlString);
                
                List<String> matchingProductCodes = getProductCodesForUri(uri);
                if (matchingProductCodes != null) {
                    listener.transitionToFragment(ProductListFragment.newInstance(matchingProductCodes));
                } else if (shouldShowProduct(uri)) {
                    showProduct(uri);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }
        });
        
        // A saved state that ended in ERROR would only restore the failed page, so that case
        // reloads like a first visit.
        if (webViewState == null || state == State.ERROR) {
            setState(State.LOADING);
            webView.loadUrl(uriFactory.getUriForPath("/api/special-offers").toString());
        } else {
            webView.restoreState(webViewState);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // A fresh Bundle each time, so no keys from an earlier save linger.
        webViewState = new Bundle();
        webView.saveState(webViewState);
    }
    
    private void setState(State newState) {
        if (getView() == null) {
            // We've not been created yet, or have been destroyed. Avoid
            // crashing by dropping any state changes now. 
            return;
        }
        
        // once an error has been shown, a later page-finished event
        // doesn't replace it
        if( newState == State.PAGE_LOADED && state == State.ERROR ) {
            return;
        }
        
        state = newState;
        // Views are looked up on every call rather than cached, so they always belong to the
        // current view after it has been recreated.
        ViewGroup loadingLayout = (ViewGroup) getView().findViewById(R.id.loading_layout);
        ProgressBar loadingWheel = (ProgressBar) getView().findViewById(R.id.loading_wheel);
        TextView loadingText = (TextView) getView().findViewById(R.id.loading_text);
        WebView pageView = (WebView) getView().findViewById(R.id.web_view);
        
        // The loading text is also set for PAGE_LOADED, but the overlay is hidden then, so only
        // LOADING and ERROR show any text.
        String text = state == State.ERROR
                ? getString(R.string.special_offers_offline_message)
                : getString(R.string.commerce_label_loading_text);
        
        loadingLayout.setVisibility( state == State.PAGE_LOADED ? View.GONE : View.VISIBLE);
        loadingWheel.setVisibility( state == State.LOADING ? View.VISIBLE : View.GONE);
        loadingText.setText(text);
        pageView.setVisibility( state == State.PAGE_LOADED ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns a map from query parameter name to its first value. getQueryParameterNames throws
     * for opaque URIs such as mailto:, so those get an empty map instead. A name repeated in the
     * query appears once, because the names come back as a set.
     */
    private Map<String, String> getQueryItems(final Uri uri) {
        if (uri.isOpaque()) {
            return Collections.emptyMap();
        }
        return FluentIterable
                .from(uri.getQueryParameterNames())
                .toMap(new Function<String, String>() {
                    @Override
                    public String apply(String parameterName) {
                        return uri.getQueryParameter(parameterName);
                    }
                });
    }
    
    /**
     * searchString wins over the path. For "/brand/Blue_Sky" with no searchString, the term is
     * "Blue Sky". Null is returned both when the URI doesn't match and when no product names
     * contain the term, so the caller moves on to the product-code check either way.
     */
    private List<String> getProductCodesForUri(Uri uri) {
        if ((uri.getPath() == null || !uri.getPath().startsWith("/brand/")) && !getQueryItems(uri).containsKey("searchString")) {
            return null;
        }
        
        String searchString = getQueryItems(uri).get("searchString");
        if (searchString == null) {
            searchString = uri.getPath().replace("/brand/", "").replace("_", " ");
        }
        
        List<String> productCodes = productRepo.getProductCodesForNamesContaining(searchString);
        if (productCodes.size() > 0) {
            return productCodes;
        } else {
            Log.w(TAG, String.format("No products were found for search term '%s'", searchString));
            return null;
        }
    }
    
    /**
     * True only when a "code" query parameter exists and the repository returns a product for it,
     * looked up with an empty set as the second argument. An unknown code is logged and falls
     * through to the external intent.
     */
    private boolean shouldShowProduct(Uri uri) {
        String productCode = getQueryItems(uri).get("code");
        if (productCode != null) {
            if (productRepo.getProductByCode(productCode, Sets.newHashSet()) != null) {
                return true;
            } else {
                Log.w(TAG, String.format("No product was found for code '%s'", productCode));
            }
        }
        return false;
    }
    
    private void showProduct(Uri uri) {
        Map<String, String> queryItems = getQueryItems(uri);
        // itemId is passed as null when the URI has no such parameter.
        listener.transitionToFragment(ProductDetailsFragment.newInstance(queryItems.get("code"), queryItems.get("itemId")));
    }
    
    @Override
    public String getAnalyticsName() {
        return "SpecialOffers";
    }
}
