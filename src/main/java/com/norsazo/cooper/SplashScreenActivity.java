/*
 * Runs start-up loading: the local data update, then the saved-items migration and the web data
 * update, and finally removal of invalid saved items before opening the home screen. Each step is
 * driven by bus events from the two update controllers. The activity only receives those events
 * between onResume and onPause, while it is registered.
 */
package com.norsazo.cooper;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.dataupdate.DataUpdateController;
import com.norsazo.cooper.dataupdate.Local;
import com.norsazo.cooper.dataupdate.Web;
import com.norsazo.cooper.infrastructure.PhoneGapSavedItemsMigration;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Set;

import javax.inject.Inject;

public class SplashScreenActivity extends BaseActivity {

    @Local
    @Inject
    DataUpdateController localUpdateController;

    @Web
    @Inject
    DataUpdateController webUpdateController;

    @Inject
    DataLocalization dataLocalization;

    @Inject
    Bus bus;

    @Inject
    SavedItemsRepository savedItemsRepository;

    @Inject
    PhoneGapSavedItemsMigration savedItemsMigration;

    @Inject
    Set<ConversionTracker> conversionTrackers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView loadingText = (TextView) viewById(R.id.loading_text);
        ProgressBar loadingIndicator = (ProgressBar) viewById(R.id.loading_indicator);
        // Determine what the loading text should look like.
        switch (getString(R.string.loadingTextDisplay)) {
            case "light":
                loadingText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                break;
            case "dark":
                loadingText.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
                break;
            case "none":
                loadingText.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                break;
        }

        // Every injected tracker is told about the creation.
        for (ConversionTracker conversionTracker : conversionTrackers) {
            conversionTracker.trackActivityOnCreate(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before the update starts lets events it posts reach this activity.
        bus.register(this);
        // Called on every resume, not only the first.
        localUpdateController.startUpdatingData();
        for (ConversionTracker conversionTracker : conversionTrackers) {
            conversionTracker.trackActivityOnResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Do not allow the options menu to be used for this activity.
        return false;
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Subscribe
    public void dataUpdateFinished(DataUpdateController.DataUpdateFinishedEvent event) {
        // The sender is compared by identity to tell the two controllers apart; a finish event
        // from any other sender is ignored.
        if (event.sender == localUpdateController) {
            // The migration runs after the local data is ready and before the web update begins.
            savedItemsMigration.migrateSavedItems();
            webUpdateController.startUpdatingData();
        } else if (event.sender == webUpdateController) {
            savedItemsRepository.deleteInvalidSavedItems();
            showHomeScreen();
        }
    }

    @Subscribe
    public void dataUpdateStartedUpdatingSection(DataUpdateController.DataUpdateProgressEvent event) {
        updateLoadingText(event.section);
    }

    private void updateLoadingText(String messageKey) {
        TextView loadingText = (TextView) viewById(R.id.loading_text);
        // A null section shows the generic loading message; otherwise the key is looked up in the
        // data-update message array.
        String message = messageKey == null ? getString(R.string.loading_message) : dataLocalization.localizedValue(messageKey, R.array.keyvalue_dataUpdateMessages);
        loadingText.setText(message);
    }

    private void showHomeScreen() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }
}
