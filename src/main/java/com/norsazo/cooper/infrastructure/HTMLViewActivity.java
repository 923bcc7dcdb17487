/*
 * Opens a titled web view. When a raw resource is given, its HTML is read as UTF-8, each {key}
 * placeholder is replaced from the template parameters extra, and the page is loaded with the
 * resources path as its base. Otherwise the intent's data URL is loaded.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A page in a web view under a title: the intent's URL (its data), or an HTML file of res/raw whose
 * {name} placeholders take the values of the "Template Parameters" extra.
 */
public class HTMLViewActivity extends BaseActivity {

    private static final String EXTRA_TITLE = "Title";
    private static final String EXTRA_RAW_RESOURCE = "RawResource";
    private static final String EXTRA_TEMPLATE_PARAMETERS = "Template Parameters";

    /**
     * This sets only the title and the raw resource. Callers that want template parameters or a
     * data URL add those extras to the intent themselves.
     */
    public static Intent createIntent(Context context, String title, int rawResource) {
        Intent intent = new Intent(context, HTMLViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_RAW_RESOURCE, rawResource);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_view);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // With no title extra, the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        WebView webView = viewById(R.id.webView);
        int rawResource = getIntent().getIntExtra(EXTRA_RAW_RESOURCE, 0);
        // A value of 0 means no resource was given, and 0 is also the default when the extra is
        // absent. In that case the page comes from the intent's data string.
        if (rawResource != 0) {
            // The base URL lets the page point at app resources by relative path.
            webView.loadDataWithBaseURL("file:///android_res/", readPage(rawResource), "text/html", "utf-8", null);
        } else {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    private String readPage(int rawResource) {
        String page;
        try (InputStream in = getResources().openRawResource(rawResource)) {
            page = new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
        } catch (IOException e) {
            // A failed read becomes an unchecked exception, so onCreate fails instead of showing
            // an empty page.
            throw new IllegalStateException(e);
        }
        Serializable parameters = getIntent().getSerializableExtra(EXTRA_TEMPLATE_PARAMETERS);
        // The extra is used only if it is a Map; any other value, or none, leaves the placeholders
        // as written.
        if (parameters instanceof Map) {
            for (Map.Entry<?, ?> parameter : ((Map<?, ?>) parameters).entrySet()) {
                // This is plain text replacement. For example, the entry "version" to 2 turns
                // "{version}" into "2". A null value becomes "null", and a placeholder with no
                // entry stays as written.
                page = page.replace("{" + parameter.getKey() + "}", String.valueOf(parameter.getValue()));
            }
        }
        return page;
    }

    @Override
    public boolean isModalWorkflow() {
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "HTMLView";
    }
}
