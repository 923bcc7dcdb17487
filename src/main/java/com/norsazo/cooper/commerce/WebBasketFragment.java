package com.norsazo.cooper.commerce;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;

import javax.inject.Inject;

/**
 * The shop's web basket, where the checkout and payment happen, in the session of the app's shop
 * calls. Once the checkout reaches the shop's success page the order is paid, and the basket on
 * the device is read back from the online one.
 */
public class WebBasketFragment extends BaseFragment {

    @Inject OnlineBasketController basketController;

    @Override
    public String getTitle() {
        return getString(R.string.commerce_checkout);
    }

    @Override
    public String getAnalyticsName() {
        return "CommerceWebBasket";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_basket, container, false);
        final View loadingWheel = view.findViewById(R.id.loading_wheel);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        // WebKit's cookie store is filled from the app's calls by WebKitCookieHandler, so these
        // pages share that session.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A prefix match, so the success address with a query or a deeper path still
                // counts. This runs on each load of such a page, including a reload.
                if (url.startsWith(basketController.uriForCheckoutSuccess().toString())) {
                    basketController.updateLocalBasket();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden once the first page finishes, and never shown again for later pages.
                loadingWheel.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(basketController.uriForShoppingBasket().toString());
        return view;
    }
}
