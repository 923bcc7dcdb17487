package com.norsazo.cooper.stockist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.infrastructure.PermissionUtils;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

public class StockistResultsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
        StockistMapFragment.StockistMapFragmentListener, TextView.OnEditorActionListener {

    /**
     * Intent extra for an array of stockists to display initially.
     */
    private static final String STOCKISTS_ARRAY_EXTRA = "com.norsazo.cooper.STOCKIST_ARRAY";

    /**
     * Boolean intent extra for whether to show the user's location initially.
     */
    private static final String SHOW_USER_LOCATION_EXTRA = "com.norsazo.cooper.SHOW_USER_LOCATION";

    /**
     * Intent extra for the initial location to search around.
     */
    private static final String SEARCH_LOCATION_EXTRA = "com.norsazo.cooper.SEARCH_LOCATION";

    /**
     * Request code for when we return from an individual stockist screen.
     */
    private static final int PICK_STOCKIST_REQUEST = 5678;

    /**
     * Request code for when we return from the address selection activity.
     */
    private static final int PICK_ADDRESS_REQUEST = 6789;

    /**
     * Request code for the location permission request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = PermissionRequestCodes.STOCKIST_MAP_REQUEST_LOCATION;

    /**
     * Saved state of the last hidden inner fragment, reapplied when switching back to it.
     */
    private Fragment.SavedState hiddenFragmentState;

    /**
     * Tag used to identify the map fragment.
     */
    private static final String MAP_FRAGMENT_TAG = "map";

    /**
     * Tag used to identify the list fragment.
     */
    private static final String LIST_FRAGMENT_TAG = "list";

    /**
     * The stockists to show in the map.
     */
    private ArrayList<Stockist> stockists;

    /**
     * The currently shown inner fragment.
     */
    private Fragment currentFragment;

    @Inject
    StockistPreferences stockistPreferences;

    @Inject
    ProductRangeSpinnerAdapter.Factory productRangeAdapterFactory;

    private RadioGroup radioGroup;

    /**
     * The location around which stockists are searched.
     */
    private GeoLocation searchLocation;

    /**
     * True if the UI should initially show the user's location.
     */
    private Boolean showUserLocation;

    /**
     * Event bus used to receive search events and post errors.
     */
    @Inject
    Bus bus;

    /**
     * Component used to locate stockists.
     **/
    @Inject
    StockistLocatorService stockistLocator;

    /**
     * Search box used to input free text search for things like postcodes and town names.
     */
    private EditText searchBox;

    /**
     * The button used to launch the stockist list view.
     */
    private ImageButton listButton;

    /**
     * Search state for distinguishing between entering text in the search box and panning around the map.
     */
    private enum SearchState {
        NOT_SEARCHING,
        USER_SEARCH,
        MAP_SEARCH
    }

    /**
     * Current search state.
     */
    private SearchState searchState = SearchState.NOT_SEARCHING;


    /**
     * Returns a new instance of this fragment for the given stockists, user location flag and search location.
     */
    public static StockistResultsFragment newInstance(ArrayList<Stockist> stockists, Boolean showUserLocation,
                                                      GeoLocation location) {

        final StockistResultsFragment fragment = new StockistResultsFragment();
        final Bundle args = new Bundle();
        // The stockists and location may be null; onCreate reads them back as null in that case.
        args.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, stockists);
        args.putBoolean(SHOW_USER_LOCATION_EXTRA, showUserLocation);
        args.putParcelable(SEARCH_LOCATION_EXTRA, location);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (i.e. onCreate()), e.g. upon
     * screen orientation changes.
     */
    public StockistResultsFragment() {
    }

    /**
     * Tag to use for logging.
     */
    private static final String TAG = "StockistResultsFragment";


    /**
     * Returns the appropriate title depending on whether the layout has the list/map radio group.
     */
    @Override
    public String getTitle() {
        // Used as the layout check: phone and tablet layouts differ in whether they include the
        // list/map radio group.
        if (radioGroup == null) {
            // No radio group available (not in the layout, or the view is not yet created).
            return getString(R.string.title_tab_stockists);
        } else {
            return getString(R.string.title_activity_stockist_results);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the arguments.
        final Bundle args = getArguments();
        if (args != null) {
            stockists = args.getParcelableArrayList(STOCKISTS_ARRAY_EXTRA);
            // getBoolean turns a missing value into false, but showUserLocation remains null when
            // there are no arguments at all.
            showUserLocation = args.getBoolean(SHOW_USER_LOCATION_EXTRA, false);
            searchLocation = args.getParcelable(SEARCH_LOCATION_EXTRA);
        }

        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.frameLayout);
        // On recreation the child fragment manager has already restored the inner fragment, so
        // adding another map would stack a second one in the frame. Only when a restored child
        // exists is it adopted, and the saved stockists take precedence over the arguments.
        if (savedInstanceState != null && fragment != null) {
            stockists = savedInstanceState.getParcelableArrayList(STOCKISTS_ARRAY_EXTRA);
            currentFragment = fragment;
        } else {
            // Without location permission, the map is not added here; it is added from
            // onRequestPermissionsResult once access is granted. If the user denies it, the frame
            // stays empty until a radio button is chosen.
            if (!PermissionUtils.isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            } else {
                openStockistMap();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("PERMISSION", "Got permission result with requestCode " + requestCode);

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // An empty grantResults array means the request was interrupted, so it is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openStockistMap(); // explicitly set active fragment after permissions are granted
                }
                return;
        }
    }

    private void openStockistMap() {
        // Add a new map fragment.
        currentFragment = StockistMapFragment.newInstance(
                showUserLocation, stockists, searchLocation);
        // The fragment is added under MAP_FRAGMENT_TAG so it can be found again by its tag. This
        // is called from onCreate or a permission callback, before any state is saved, so a plain
        // commit is allowed.
        getChildFragmentManager().beginTransaction().add(R.id.frameLayout, currentFragment, MAP_FRAGMENT_TAG).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stockist_results, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radioGroup = view.findViewById(R.id.radioGroup);

        searchBox = view.findViewById(R.id.search_edit_text);
        listButton = view.findViewById(R.id.stockist_list_button);

        if (searchBox != null) {
            searchBox.setOnEditorActionListener(this);
        }


        if (listButton != null) {
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStockistList();
                }
            });

        }

        final Spinner spinnerProductRange = view.findViewById(R.id.spinner_product_range);

        final ProductRangeSpinnerAdapter productRangeAdapter = productRangeAdapterFactory.create(
                getActivity());

        // The spinner is shown only when there is a real choice, that is, more than one range.
        // Otherwise it keeps its layout visibility and the preference is left unchanged.
        if (spinnerProductRange != null && productRangeAdapter != null && productRangeAdapter.getCount() > 1) {

            spinnerProductRange.setVisibility(View.VISIBLE);
            spinnerProductRange.setAdapter(productRangeAdapter);
            spinnerProductRange.setSelection(productRangeAdapter.getPosition(
                    stockistPreferences.getSelectedProductRange()));
            spinnerProductRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // If the selection has changed...
                    if (stockistPreferences.setSelectedProductRange(productRangeAdapter.getRangeFeedName(i))) {

                        // Update the current fragment if it's a map.
                        if (currentFragment != null && currentFragment instanceof StockistMapFragment) {
                            ((StockistMapFragment) currentFragment).refreshStockists();
                        }

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // Necessary override but we don't need to do anything here.
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The latest search results are saved so onCreate prefers them over the original arguments
        // on recreation.
        outState.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, stockists);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus subscriptions stay active only while the fragment is resumed. Events posted while it
        // is paused are not delivered, so an in-flight search can leave searchState set until the
        // next result.
        bus.register(this);

        if (radioGroup != null) {
            // The listener is attached only while resumed, so restoring the checked radio button
            // does not trigger a fragment swap.
            radioGroup.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.unregister(this);

        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(null);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PICK_STOCKIST_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Go to an individual stockist page
                    StockistDetailFragment resultFragment = StockistDetailFragment.newInstance(
                            Extras.stockistFromResult(data));
                    listener.transitionToFragment(resultFragment);
                }
                break;

            case PICK_ADDRESS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Search using the exact address the user selected
                    final Address address = Extras.addressFromResult(data);

                    searchState = SearchState.USER_SEARCH;
                    // USER_SEARCH is set before the lookup starts, because the result event may
                    // arrive before control returns here.
                    stockistLocator.findStockists(address, stockistPreferences.getSelectedProductRange());
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onShowStockistDetail(Stockist stockist) {

        // Go to an individual stockist page
        StockistDetailFragment resultFragment = StockistDetailFragment.newInstance(stockist);
        listener.transitionToFragment(resultFragment);
    }

    @Override
    public void onMapMovedToLocation(double latitude, double longitude, float radius) {
        // Respond to the user manually dragging the map around, but ignore this if we're already doing a search.
        if (searchState == SearchState.NOT_SEARCHING) {
            searchState = SearchState.MAP_SEARCH;
            searchLocation = new GeoLocation(latitude, longitude);
            stockistLocator.findStockists(latitude, longitude,
                                          stockistPreferences.getSelectedProductRange(), radius);
        }
    }

    /**
     * Handles a StockistsFoundEvent by updating the stockists and search location and resetting the search state.
     */
    @Subscribe
    public void onStockistsFound(StockistLocatorService.StockistsFoundEvent event) {
        Log.d(TAG, "Stockists found");

        final String selectedProductRange = stockistPreferences.getSelectedProductRange();

        // Ignore data if it is no longer for the currently selected product range.
        if (selectedProductRange != null
                && !selectedProductRange.equals(event.productRange)) {
            Log.d(TAG, "Stockists are not for the currently selected product range; ignoring response");
            searchState = SearchState.NOT_SEARCHING;
            return;
        }

        stockists = event.stockists;
        searchLocation = event.searchLocation;

        // If we're currently in the list view, update it
        if (currentFragment instanceof SelectStockistFragment) {
            final SelectStockistFragment select = (SelectStockistFragment) currentFragment;

            // A search term or chosen address counts as a user search - see performSearch() and
            // onActivityResult(PICK_ADDRESS_REQUEST).
            select.updateStockists(stockists, searchLocation, searchState == SearchState.USER_SEARCH);
        }

        // And reset the flag to say the search has completed.
        searchState = SearchState.NOT_SEARCHING;
    }

    /**
     * Handles a MultiplePlacesEvent by showing the address selection activity, and resetting the search state.
     */
    @Subscribe
    public void onMultiplePlacesFound(StockistLocatorService.MultiplePlacesEvent event) {
        Log.d(TAG, "Multiple places for search found");
        final Intent intent = ChooseAddressActivity.createIntent(
                getActivity(), event.addresses, stockistPreferences.getSelectedProductRange());
        // The state is reset before the chooser opens. Choosing an address sets USER_SEARCH again
        // in onActivityResult, while cancelling leaves the state idle.
        searchState = SearchState.NOT_SEARCHING;
        startActivityForResult(intent, PICK_ADDRESS_REQUEST);
    }

    /**
     * Handles a GeocoderFailedEvent by clearing the search state flag.
     */
    @Subscribe
    public void onGeocoderFailed(StockistLocatorService.GeocoderFailedEvent event) {
        Log.d(TAG, "Geocoder failed - resetting search state flag");
        searchState = SearchState.NOT_SEARCHING;
    }

    /**
     * Handles a HttpRequestFailedEvent by clearing the search state flag and notify user.
     */
    @Subscribe
    public void onHttpRequestFailed(StockistLocatorService.HttpRequestFailedEvent event) {
        Log.d(TAG, "HTTP Request Failed");
        searchState = SearchState.NOT_SEARCHING;

        switch (event.reason) {
            case NO_RESPONSE:
                bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_no_http_request_response)));
                break;
            case BAD_RESPONSE_FORMAT:
                bus.post(new ErrorEvent(getActivity(), getString(R.string.alert_message_bad_response_format)));
                break;
        }
    }


    /**
     * Handles the 'list' or 'map' radio button being changed.  This will swap out the contents of the view based
     * on the selected fragment tag.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.radioList) {
            showFragmentWithTag(LIST_FRAGMENT_TAG);
        } else if (checkedId == R.id.radioMap) {
            showFragmentWithTag(MAP_FRAGMENT_TAG);
        }
    }

    /**
     * Switches the currently displayed fragment to display content identified by the given fragment tag (either
     * LIST_FRAGMENT_TAG or MAP_FRAGMENT_TAG, as the fragment content is necessarily different based on which view
     * is currently visible)
     *
     * @param tag the tag of the fragment to show, either LIST_FRAGMENT_TAG or MAP_FRAGMENT_TAG.
     */
    private void showFragmentWithTag(String tag) {
        // Rejects any tag other than the two known ones, so newFragment cannot be null below.
        Preconditions.checkArgument(LIST_FRAGMENT_TAG.equals(tag) || MAP_FRAGMENT_TAG.equals(tag),
                      "Unsupported fragment tag '%s' specified.", tag);

        Fragment newFragment = null;

        if (LIST_FRAGMENT_TAG.equals(tag)) {
            newFragment = ChooseStockistFragment.newInstance(stockists, searchLocation);
        } else if (MAP_FRAGMENT_TAG.equals(tag)) {
            newFragment = StockistMapFragment.newInstance(showUserLocation, stockists, searchLocation);
        }

        // Reapply the state saved when the other view was last hidden, and then save the state
        // of the currently visible view to apply when next changing view.
        if (hiddenFragmentState != null) {
            // Setting the initial saved state must happen before the fragment is added by the
            // transaction below; the fragment manager only accepts it on a fragment that is not
            // yet added.
            newFragment.setInitialSavedState(hiddenFragmentState);
        }

        // Captures the outgoing view's state before currentFragment is reassigned, so that state
        // can be given to the other view when the user switches back. Only one hidden state is
        // kept, which works because there are exactly two views that alternate. The frame is empty
        // (no outgoing view) when the location permission was refused.
        if (currentFragment != null) {
            hiddenFragmentState = getChildFragmentManager().saveFragmentInstanceState(currentFragment);
        }

        currentFragment = newFragment;

        // swap out the right fragment
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayout, currentFragment, tag).commit();
        // call this so the inner fragment's data is instantly available in updateStockists()
        getChildFragmentManager().executePendingTransactions();
        ((SelectStockistFragment)currentFragment).updateStockists(stockists, searchLocation, true);

    }

    /**
     * Shows the stockist list activity with the current set of stockists (if not null).
     */
    private void showStockistList() {
        // The list activity cannot open until a first set of results exists, so tapping before
        // that does nothing.
        if (stockists != null) {
            final Intent intent = ChooseStockistActivity.createIntent(
                    getActivity(), stockists, searchLocation);
            startActivityForResult(intent, PICK_STOCKIST_REQUEST);
        }
    }

    /**
     * Actions the search on the current contents of the search box (on pressing search on keyboard).
     *
     * @param textView the text field displaying the search text.
     * @param actionId the key action that triggered the call.
     * @param event the event that triggered this call. May be null.
     * @return false if the event has not been fully handled and further processing may need to occur.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                performSearch(searchBox.getText().toString());
                break;
        }

        // Returning false lets the default editor handling continue, for example hiding the
        // keyboard.
        return false;
    }

    /**
     * Performs the stockist search using the given user-specified (non-empty) search string.
     *
     * @param searchString the search term specified by the user.
     */
    private void performSearch(final String searchString) {
        final String trimmedSearchString = searchString.trim();
        // Input that is blank or only whitespace, such as "  ", is ignored and leaves the search
        // state unchanged.
        if (trimmedSearchString.length() > 0) {
            // Search using the user's specified term
            searchState = SearchState.USER_SEARCH;
            stockistLocator.findStockists(trimmedSearchString, stockistPreferences.getSelectedProductRange());
        }
    }

    @Override
    public String getAnalyticsName() {
        return "StockistResults";
    }
}
