/*
 * Sets up the app at start-up: it builds the object graph, injects its own fields, registers the
 * network receiver and itself on the event bus, and starts loading colour schemes. Other
 * components reach the graph through get(context) followed by inject. While registered, it shows
 * an alert dialog for each NotificationEvent posted on the bus.
 */
package com.norsazo.cooper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.StrictMode;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.norsazo.colour.ColourDataRepository;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.norsazo.cooper.video.VimeoVideoRepository;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;

import javax.inject.Inject;

public class CooperApplication extends MultiDexApplication {

    @Inject
    Bus bus;

    @Inject
    ColourDataRepository colourData;

    @Inject
    NetworkReceiver networkReceiver;

    @Inject
    VimeoVideoRepository vimeoVideoRepository;

    private ObjectGraph objectGraph;

    private WebView conversionWebview;

    @Override
    public void onCreate() {
        super.onCreate();
        // The graph has to exist before inject, and the injected fields are null until the next
        // line runs, so these steps cannot be reordered.
        objectGraph = ObjectGraph.create(Modules.list(this));
        inject(this);
        networkReceiver.register(this);
        bus.register(this);
        colourData.startLoadingColourSchemes();
    }

    private void setupStrictMode() {
        // Logs thread and VM policy violations without stopping the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    public void inject(Object object) {
        objectGraph.inject(object);
    }

    /**
     * The message is optional. The OK button has no listener, so it only dismisses the dialog.
     */
    private void displayAlert(Context context, String title, String message, int imgResourceId) {
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(context, title, imgResourceId);

        if (message != null) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static CooperApplication get(Context context) {
        // Throws ClassCastException if the application context is not a CooperApplication.
        return (CooperApplication)context.getApplicationContext();
    }

    public VimeoVideoRepository getVimeoVideoRepository() {
        return vimeoVideoRepository;
    }

// ****** Bus events **************************************************************************

    @Subscribe
    public void onNotificationEvent(NotificationEvent event) {
        // Delivered because onCreate registers this object on the bus. The event supplies the
        // context the dialog is shown in.
        displayAlert(event.context, event.title, event.message, event.getIconRes());
    }

    private void trackApplicationConversion() {
        // Uses an off-screen web view with JavaScript enabled to load a page bundled as a raw
        // resource.
        conversionWebview = new WebView(getApplicationContext());
        WebSettings settings = conversionWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        conversionWebview.loadUrl("file:///android_res/raw/conversion.html");
        // Release the web view reference after ten seconds.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                conversionWebview = null;
            }
        };
        // Delay is in milliseconds, so 10000 is ten seconds.
        conversionWebview.postDelayed(run, 10000);
    }
}
