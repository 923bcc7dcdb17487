/*
 * The fragment starts a stockist search either from text the user types or from the device's
 * current location. While a search is pending, it swaps the controls panel for a loading panel. A
 * location search asks for fine-location permission if needed, starts LocationService updates and
 * arms a 30-second timeout on a Handler; the first fresh, accurate fix stops the updates and asks
 * StockistLocatorService for stockists at those coordinates. Results and failures arrive as Otto
 * bus events, which are acted on only while gettingStockists is set, and end in a fragment
 * transition or an ErrorEvent. Bus registration spans onResume to onPause, so events posted while
 * paused are not delivered here.
 */
package com.norsazo.cooper.stockist;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.infrastructure.LocationService;
import com.norsazo.cooper.infrastructure.NetworkReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Search for colour stockists near a specified location. This fragment
 * provides a text box for the user to enter and submit a location.
 */
public class FindStockistFragment extends BaseFragment implements
        View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "FindStockistFragment";
    /**
     * Passed to locService.startUpdating as its second argument, after TIME_INTERVAL.
     */
    private static final int DISTANCE_INTERVAL = 500;
    private static final int TIME_INTERVAL = 1000;
    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes; a fix whose getTime() is further than this
     * behind System.currentTimeMillis() is ignored.
     */
    private static final int LOCATION_AGE_THRESHOLD = 5 * 60 * 1000;
    /**
     * Compared with Location.getAccuracy(), which is an accuracy radius in metres, so a fix less
     * precise than 2000 m is ignored.
     */
    private static final int LOCATION_ACCURACY_THRESHOLD = 2000;
    /**
     * Delay in milliseconds given to handler.postDelayed; if no fix is accepted within 30 s,
     * handleTimeout ends the search.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Lets onRequestPermissionsResult pick out the fine-location request that onClick issues.
     */
    private static final int LOCATION_REQUEST_CODE = PermissionRequestCodes.STOCKIST_REQUEST_LOCATION;

    /* Location determination fields */
    private Handler handler = new Handler();
    /**
     * True while a search is pending. It changes only through setGettingStockists, and every bus
     * result handler checks it before acting.
     */
    private boolean gettingStockists = false;
    /**
     * Posted when a location search starts. It rechecks the flag so that it does nothing if the
     * search has already been reset by the time it runs.
     */
    private Runnable timeoutOccurred = new Runnable() {
        @Override
        public void run() {
            if (gettingStockists)
                handleTimeout();
        }
    };

    /* Fragment views */
    private ViewGroup controlLayout;
    private ViewGroup loadingLayout;
    private ViewGroup connectivityLayout;
    private EditText locationText;
    /**
     * Set to true by searchNearLocation and to false by the search button. It is passed to
     * StockistResultsFragment so the map knows the search was centred on the user.
     */
    private Boolean showUserLocation = false;
    /**
     * Set after a granted permission so that the next onResume skips its reset and the search that
     * has just started keeps its loading state.
     */
    private Boolean onResumeOverride = false;

    @Inject
    Bus bus;
    @Inject
    LocationService locService;
    @Inject
    StockistLocatorService stockistLocator;
    @Inject
    StockistPreferences stockistPreferences;
    @Inject
    ProductRangeSpinnerAdapter.Factory productRangeAdapterFactory;

    @Override
    public String getTitle() {
        return getString(R.string.title_tab_stockists);
    }

    /**
     * Create an instance of this fragment.
     */
    public static FindStockistFragment newInstance() {
        return new FindStockistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_stockist, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set button click handlers
        view.findViewById(R.id.button_near_location).setOnClickListener(this);
        view.findViewById(R.id.button_search).setOnClickListener(this);

        // Cache references to UI elements
        controlLayout = view.findViewById(R.id.layout_controls);
        loadingLayout = view.findViewById(R.id.layout_loading);
        connectivityLayout = view.findViewById(R.id.layout_connectivity);
        locationText = view.findViewById(R.id.edittext_location);

        // Load product range menu
        // When searching, the search is constrained to the list of stockists
        // that offer product from the selected product range.
        // The menu is only shown when more than one product range is
        // available. Its default value is the one matching the user
        // preference for product range.
        locationText.setOnEditorActionListener(this);
        // The factory returns null when no product ranges are configured. The spinner is therefore
        // shown only when there are at least two ranges; otherwise the layout keeps its default
        // visibility.
        Spinner spinner = view.findViewById(R.id.spinner_product_range);
        final ProductRangeSpinnerAdapter productRangeAdapter = productRangeAdapterFactory
                .create(getActivity());
        if (spinner != null && productRangeAdapter != null
                && productRangeAdapter.getCount() > 1) {
            // Show the product range selector
            LinearLayout layout = view.findViewById(R.id.layout_product_range);
            layout.setVisibility(View.VISIBLE);

            // Set the spinner adapter and default value
            spinner.setAdapter(productRangeAdapter);
            // ArrayAdapter.getPosition searches the underlying raw feed names, not the localized
            // strings from getItem, so it matches the stored preference directly.
            spinner.setSelection(productRangeAdapter
                    .getPosition(stockistPreferences.getSelectedProductRange()));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Stores the unlocalized feed name rather than the displayed label, because
                    // getSelectedProductRange is passed straight to findStockists.
                    stockistPreferences
                            .setSelectedProductRange(productRangeAdapter
                                    .getRangeFeedName(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a permission grant, onRequestPermissionsResult has already called
        // searchNearLocation before this resume, and resetting here would hide the loading state.
        if (onResumeOverride) {
            // Don't run reset code right after a granted location
            // permission request (see onRequestPermissionsResult).
            onResumeOverride = false;
        } else {
            // Returns to the controls view. onPause has already stopped location updates and the
            // timeout for any pending search, but it left the flag set.
            setGettingStockists(false);
        }

        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a pending search has updates and a timeout to cancel. The flag stays true here, and
        // onResume clears it.
        if (gettingStockists) {
            locService.stopUpdating();
            handler.removeCallbacks(timeoutOccurred);
        }
        bus.unregister(this);
    }

    private void hideKeyboard() {
        if (locationText != null) {
            InputMethodManager keyboard = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(locationText.getWindowToken(), 0);
        }
    }

    /**
     * Ignored while a search is pending, so a connectivity change cannot replace the loading panel
     * mid-search.
     */
    @Subscribe
    public void networkStatusUpdated(final NetworkReceiver.NetworkStatusEvent networkStatusEvent) {
        // Disable network connectivity dependent actions.
        if (!gettingStockists) {
            if (networkStatusEvent.isConnected()) {
                enableControls(true);
                connectivityLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.VISIBLE);
            } else {
                enableControls(false);
                connectivityLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space of the controls in the layout.
                controlLayout.setVisibility(View.INVISIBLE);
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Respond to requests to use location information.
     * <p>
     * If permission is granted, use the current location. Otherwise, disable
     * the near-location button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("PERMISSION", "Got permission result with requestCode "
                + requestCode);

        // A cancelled request gives an empty grantResults, which takes the denial branch.
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Check if the location permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Startup requests
                searchNearLocation();

                // Capture resultant onPause and onResume state changes to prevent a
                // reset.
                onResumeOverride = true;
            } else {
                // Disable the near-location button
                View view = getView();
                // Disables the near-location button only in the current view. A recreated view
                // inflates it enabled again.
                view.findViewById(R.id.button_near_location).setEnabled(false);
                bus.post(new ErrorEvent(getActivity(),
                        "Permission to location was denied."));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The permission is requested only when missing. A grant resumes the search via
        // onRequestPermissionsResult; otherwise searchNearLocation runs immediately.
        if (v.getId() == R.id.button_near_location) {
            // Check for location permission before searching
            if (ContextCompat.checkSelfPermission(
                    getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);
            } else {
                // Permission is already available, we can search near location
                searchNearLocation();
            }
        } else if (v.getId() == R.id.button_search) {
            // A text search is not centred on the user, so the results map is told not to show the
            // user's location.
            showUserLocation = false;
            hideKeyboard();
            performSearch();
        }
    }

    /**
     * showUserLocation is set before the availability check. If locService reports that it is
     * unavailable, an error is posted and the loading state is never entered.
     */
    private void searchNearLocation() {
        showUserLocation = true;
        if (locService.serviceAvailable()) {
            locService.startUpdating(TIME_INTERVAL, DISTANCE_INTERVAL);
            setGettingStockists(true);
            // Armed after the flag is set, so the runnable sees gettingStockists true when the 30
            // s elapse without an accepted fix.
            handler.postDelayed(timeoutOccurred, TIMEOUT);
        } else {
            bus.post(new ErrorEvent(getActivity(),
                    getString(R.string.alert_message_location_provider_disabled)));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false in every case, so the listener never reports the action as consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            performSearch();
        }
        return false;
    }

    public void performSearch() {
        // Surrounding whitespace is trimmed before the check. For example, "  " passes the first
        // length test (2) but trims to an empty query, so no search starts.
        if (locationText.getText().length() > 0) {
            String query = locationText.getText().toString().trim();
            if (query.length() > 0) {
                // Show the loading state.
                setGettingStockists(true);

                // Notify StockistLocatorService
                stockistLocator.findStockists(query,
                        stockistPreferences.getSelectedProductRange());
            }
        }
    }

    /**
     * Updates keep arriving until a fix passes both checks or the timeout fires. For example, a
     * 6-minute-old fix gives timeDiff 360000 > 300000 and is dropped, while a 1-minute-old fix
     * with 50 m accuracy is accepted.
     */
    @Subscribe
    public void notifyLocationUpdated(Location location) {
        Log.d(TAG, "Location received:\nTime:      " + location.getTime()
                + "\nAccuracy:  " + location.getAccuracy());

        long timeDiff = System.currentTimeMillis() - location.getTime();
        if (timeDiff > LOCATION_AGE_THRESHOLD
                || location.getAccuracy() > LOCATION_ACCURACY_THRESHOLD) {
            // Location is too old or inaccurate
            return;
        }

        // Updates and the timeout are stopped before the lookup. gettingStockists stays true, so
        // the result events that follow are still handled.
        locService.stopUpdating();
        handler.removeCallbacks(timeoutOccurred);

        Log.d(TAG, "Start finding list of stockists at (" + location.getLatitude() + ", " + location.getLongitude() + ")");

        // Notify StockistLocatorService
        stockistLocator.findStockists(location.getLatitude(),
                location.getLongitude(), stockistPreferences
                        .getSelectedProductRange());
    }

    private void enableControls(boolean isEnabled) {
        enableControls(isEnabled, controlLayout);
    }

    /**
     * Walks nested groups recursively and sets the enabled state only on leaf views. The
     * ViewGroups themselves are left unchanged.
     */
    private void enableControls(boolean isEnabled, ViewGroup v) {
        if (v != null) {
            for (int i = 0; i < v.getChildCount(); i++) {
                View child = v.getChildAt(i);
                if (child instanceof ViewGroup)
                    enableControls(isEnabled, (ViewGroup) child);
                else
                    child.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Does nothing, including leaving the flag unchanged, until onViewCreated has cached
     * loadingLayout. The visibility of the panels and the enabled state of the controls always
     * move together with the flag.
     */
    private void setGettingStockists(boolean gettingStockists) {
        if (loadingLayout != null) {
            enableControls(!gettingStockists);
            loadingLayout.setVisibility(gettingStockists ? View.VISIBLE
                    : View.GONE);
            controlLayout.setVisibility(gettingStockists ? View.INVISIBLE
                    : View.VISIBLE);
            this.gettingStockists = gettingStockists;
        }
    }

    /**
     * Stops updates and resets the UI before posting the error, so the user is returned to the
     * controls with the message.
     */
    private void handleTimeout() {
        Log.d(TAG, "Location took too long to find (more than "
                + TIMEOUT
                + " milliseconds have elapsed)");
        locService.stopUpdating();
        setGettingStockists(false);
        bus.post(new ErrorEvent(getActivity(),
                getString(R.string.alert_message_location_timeout)));
    }

    @Subscribe
    public void notifyMultiplePlacesFound(StockistLocatorService.MultiplePlacesEvent e) {
        // The flag filters out events that arrive after the search has been reset, for example by
        // a timeout or a resume.
        if (gettingStockists) {
            // Transition to 'Choose address' screen.
            ChooseAddressFragment chooseAddress = ChooseAddressFragment
                    .newInstance(e.addresses,
                            stockistPreferences.getSelectedProductRange());
            listener.transitionToFragment(chooseAddress);
            // Resets after the transition is requested, so the controls are restored if the user
            // returns to this fragment.
            setGettingStockists(false);
        }
    }

    @Subscribe
    public void notifyGeocoderFailedLookup(StockistLocatorService.GeocoderFailedEvent e) {
        // Each listed reason maps to its own message string. A reason outside these cases posts no
        // error, but the flag is still reset below.
        if (gettingStockists) {
            // Show alert dialog explaining failure type.
            switch (e.reason) {
                case NO_RESPONSE:
                    bus.post(new ErrorEvent(
                            getActivity(),
                            getString(R.string.alert_message_no_geocoder_response)));
                    break;
                case NO_LOCATIONS_FOUND:
                    bus.post(new ErrorEvent(getActivity(),
                            getString(R.string.alert_message_no_places_found)));
                    break;
                case NO_ADDRESS_AT_LOCATION:
                    bus.post(new ErrorEvent(
                            getActivity(),
                            getString(R.string.alert_message_no_places_at_location)));
                    break;
            }
            setGettingStockists(false);
        }
    }

    @Subscribe
    public void notifyStockistsFound(StockistLocatorService.StockistsFoundEvent e) {
        // Unlike the failure and multiple-places handlers, this one does not reset the flag after
        // transitioning.
        if (gettingStockists) {

            // Test Google Play Services version on device
            int availability = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(getActivity());

            // With Google Play Services available, the map-based results screen is shown.
            // Otherwise a list fragment is used, which does not receive showUserLocation.
            if (availability == ConnectionResult.SUCCESS) {
                // Transition to the map-based results screen.
                StockistResultsFragment results = StockistResultsFragment
                        .newInstance(e.stockists, showUserLocation, e.searchLocation);
                listener.transitionToFragment(results);
            } else {
                ChooseStockistFragment results = ChooseStockistFragment
                        .newInstance(e.stockists, e.searchLocation);
                listener.transitionToFragment(results);
            }
        }
    }

    @Subscribe
    public void notifyHttpRequestFailed(StockistLocatorService.HttpRequestFailedEvent e) {
        // Same pattern as the geocoder handler: one message per listed reason, then a return to
        // the controls.
        if (gettingStockists) {
            // Show alert dialog explaining failure type.
            switch (e.reason) {
                case NO_RESPONSE:
                    bus.post(new ErrorEvent(getActivity(),
                            getString(R.string.alert_message_no_http_request_response)));
                    break;
                case NO_LOCATIONS_FOUND:
                    bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_no_places_found)));
                    break;
                case BAD_RESPONSE_FORMAT:
                    bus.post(new ErrorEvent(getActivity(),
                            getString(R.string.alert_message_bad_response_format)));
                    break;
            }
            setGettingStockists(false);
        }
    }

    /**
     * The scale is the inner width divided by the drawable's intrinsic width, applied on both axes
     * with no translation, so the image fills the width anchored at the top-left. For example, a
     * view 1080 px wide with 20 px padding on each side and a 520 px drawable gives 1040 / 520 =
     * 2.0.
     */
    @SuppressWarnings("unused")
    private static void alignImageTopFillWidth(ImageView view) {
        // Align image to top, fill width
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;
        int intrinsicWidth = view.getDrawable().getIntrinsicWidth();
        scale = (float) (view.getWidth() - view.getPaddingLeft() - view
                .getPaddingRight()) / (float) intrinsicWidth;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        view.setImageMatrix(matrix);
    }

    @Override
    public String getAnalyticsName() {
        // Fixed screen name returned to whatever reads getAnalyticsName, independent of the title
        // shown on the tab.
        return "StockistLanding";
    }

}
