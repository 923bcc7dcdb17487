/*
 * Shows the payment page in a WebView with JavaScript enabled, loading the URL that
 * createArgsBundle put in the arguments. Each page the web view starts is posted on the injected
 * bus as an event carrying its URL; the hosting activity uses these to spot the order success
 * page. The loading overlay is hidden once a page finishes.
 */
package com.norsazo.cooper.ordertesters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class PaymentFragment extends BaseFragment {

    /**
     * The same key is used to write the bundle in createArgsBundle and to read it in onCreateView.
     */
    private static final String PAYMENT_URL_ARG = "Payment URL";
    private WebView webview;

    @Inject Bus bus;

    public static class PaymentStartedLoadingUrlEvent {
        public final String url;
        public PaymentStartedLoadingUrlEvent(String url) {
            this.url = url;
        }
    }

    public static Bundle createArgsBundle(String url) {
        Bundle b = new Bundle();
        b.putString(PAYMENT_URL_ARG, url);
        return b;
    }

    @Override
    public String getAnalyticsName() {
        return "TestersPayment";
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_testers_payment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_testers_payment, container, false);

        // The arguments must come from createArgsBundle; without them this read has nothing to get
        // the URL from.
        String url = getArguments().getString(PAYMENT_URL_ARG);

        final RelativeLayout loadingLayout = (RelativeLayout) v.findViewById(R.id.loading_layout);

        webview = (WebView) v.findViewById(R.id.payment_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Posted for each page start, so every page the payment site moves through reaches
				// the subscribers.
				bus.post(new PaymentStartedLoadingUrlEvent(url));
			}
            public void onPageFinished(WebView view, String url) {
            // Nothing in this fragment shows the overlay again, so it stays hidden after the first
            // finished page.
            loadingLayout.setVisibility(View.INVISIBLE);
            };
		});
        
        // With an empty URL nothing loads, and the loading overlay stays visible.
        if(url.length() > 0) {
            webview.loadUrl(url);
        }

        return v;
    }
}
