/*
 * Exercises the stockist screens end to end under Robolectric, starting from the stockists tab
 * that setUp opens on a fresh home activity. Place names are answered by the Geocoder shadow in
 * StockistScreens from its BY_NAME map. Stockist answers come from the local StubServer or from
 * files published with HomeScreen.publish. Before reading the fragment shown, a list's rows or the
 * latest alert, each step idles the main looper, directly or through current, click and idleUntil,
 * because the screens change through posted work. Location and permission results are fed in
 * through the shadows and onRequestPermissionsResult.
 */
package com.norsazo.cooper.stockist;

import static com.norsazo.cooper.HomeScreen.home;
import static com.norsazo.cooper.HomeScreen.idleUntil;
import static com.norsazo.cooper.HomeScreen.launch;
import static com.norsazo.cooper.HomeScreen.openTab;
import static com.norsazo.cooper.stockist.StockistScreens.alert;
import static com.norsazo.cooper.stockist.StockistScreens.click;
import static com.norsazo.cooper.stockist.StockistScreens.current;
import static com.norsazo.cooper.stockist.StockistScreens.place;
import static com.norsazo.cooper.stockist.StockistScreens.rows;
import static com.norsazo.cooper.stockist.StockistScreens.search;
import static com.norsazo.cooper.stockist.StockistScreens.stockistRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.http.WebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

import stubs.StubServer;

/** The rules the stockist jobs rest on, from the stockists tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StockistScreens.Places.class)
public class StockistRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    /**
     * Root view of the stockists tab; searches type into it, and its controls and loading layouts
     * are checked for visibility.
     */
    private View find;

    @Before
    public void setUp() throws Exception {
        // The local server has to be up before any search reaches the stockist service.
        StubServer.start();
        home = home();
        find = openTab(home, R.string.title_tab_stockists).getView();
        // BY_NAME is static, so this entry is put again before each test; of its three places only
        // the two with country code GB are expected to be offered.
        StockistScreens.Places.BY_NAME.put("High Street", Arrays.asList(place("High Street, Slough", "GB", 51.5105, -0.5950),
                place("Rue Haute, Paris", "FR", 48.85, 2.35), place("High Street, Manchester", "GB", 53.4808, -2.2475)));
    }

    /**
     * The address gets coordinates only when lat is non-null; with lat null, lon is ignored and
     * the address has none, which is how the unplaced row is made. Website and email are empty
     * strings.
     */
    private static Stockist stockist(String name, Double lat, Double lon) {
        Address address = new Address(Locale.UK);
        if (lat != null) {
            address.setLatitude(lat);
            address.setLongitude(lon);
        }
        return new Stockist(name, address, "", "");
    }

    @Test
    public void theListIsNearestFirstWithDistancesRoundedUpInTheConfiguredMiles() {
        // All four lie on longitude 0 near the search point 51.5, 0.0: 0.009 degrees of latitude
        // is about 1.0 km or 0.62 miles, shown as 1 mile, and 0.09 degrees about 10.0 km or 6.2
        // miles, shown as 7, so distances round up.
        home.transitionToFragment(ChooseStockistFragment.newInstance(new ArrayList<>(Arrays.asList(
                stockist("Ten km north", 51.59, 0.0), stockist("Here", 51.5, 0.0), stockist("Unplaced", null, null),
                stockist("One km north", 51.509, 0.0))), new GeoLocation(51.5, 0.0)));

        // The unplaced stockist is expected first and with no distance text, so its joined row
        // trims to the name alone.
        assertEquals(Arrays.asList("Unplaced", "Here (0 miles away)", "One km north (1 mile away)", "Ten km north (7 miles away)"),
                stockistRows(((ChooseStockistFragment) current(home)).getListView()));
    }

    @Test
    public void anAmbiguousPlaceAsksWhichOfItsAddressesInTheConfiguredCountriesIsMeant() throws Exception {
        search(find, "High Street");
        // Waiting is needed because the switch of fragment follows the geocoder answer through
        // posted work.
        idleUntil(() -> current(home) instanceof ChooseAddressFragment);
        ListView addresses = ((ChooseAddressFragment) current(home)).getListView();
        // Rue Haute, Paris is not offered because its country code FR is outside the configured
        // countries; the other two keep BY_NAME's order.
        assertEquals(Arrays.asList("High Street, Slough", "High Street, Manchester"), rows(addresses, R.id.address_name));

        // Position 1 is Manchester, so stockists are searched around 53.4808, -2.2475 and the
        // single one found is expected at 0 miles.
        click(addresses, 1);
        idleUntil(() -> current(home) instanceof ChooseStockistFragment);
        assertEquals(Arrays.asList("Manchester Colour Centre (0 miles away)"), stockistRows(((ChooseStockistFragment) current(home)).getListView()));
    }

    @Test
    public void aPlaceNotFoundABadAnswerOrNoStockistNearbyIsToldToTheUser() throws Exception {
        // The only Paris place is in FR, so filtering leaves none; the no-places alert shows and
        // the search controls stay visible for another try.
        StockistScreens.Places.BY_NAME.put("Paris", Arrays.asList(place("Paris", "FR", 48.85, 2.35)));
        search(find, "Paris");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.alert_message_no_places_found), alert());
        assertEquals(View.VISIBLE, find.findViewById(R.id.layout_controls).getVisibility());

        // an answer that can't be read (a position in numbers, not strings), also when asked again
        HomeScreen.publish("unreadable/stockists.json", "[{\"Name\":\"Northampton Paint Depot\",\"StoreDetails\":{\"ContactDetails\":{},"
                + "\"OpeningHours\":{},\"Location\":{\"Latitude\":52.2367,\"Longitude\":-0.8985}}}]");
        // The fragment's own locator is swapped for one whose executors run in place; it is put
        // back below so the Penzance search uses the served locator again.
        FindStockistFragment screen = (FindStockistFragment) current(home);
        StockistLocatorService served = screen.stockistLocator;
        Executor inPlace = Runnable::run;
        // Only GB is configured, and the URL has a range placeholder but no radius, so a retry
        // fetches the same unreadable file and the search ends in the bad-format alert.
        screen.stockistLocator = new StockistLocatorServiceDecoWS((MainThreadBus) screen.bus,
                new WebClient(inPlace, () -> AndroidHttpClient.newInstance("Cooper"), new JsonClient(app.getAssets()), new CookieJar(app)),
                new GeocodeService(new Geocoder(app), inPlace), Arrays.asList("GB"),
                "http://localhost:18089/data/unreadable/stockists.json?range={range}", app.getString(R.string.allStoresProductRange), "en");
        StockistScreens.Places.BY_NAME.put("Northampton", Arrays.asList(place("Northampton", "GB", 52.2367, -0.8985)));
        search(find, "Northampton");
        idleUntil(() -> app.getString(R.string.alert_message_bad_response_format).equals(alert()));
        assertEquals(View.VISIBLE, find.findViewById(R.id.layout_controls).getVisibility());
        screen.stockistLocator = served;

        // Penzance is in GB and so is searched, but the served answer is expected to hold no
        // stockist near it, which gives an empty list rather than an alert.
        StockistScreens.Places.BY_NAME.put("Penzance", Arrays.asList(place("Penzance", "GB", 50.1186, -5.5372)));
        search(find, "Penzance");
        idleUntil(() -> current(home) instanceof ChooseStockistFragment);
        assertEquals(0, ((ChooseStockistFragment) current(home)).getListView().getAdapter().getCount());
    }

    @Test
    public void nearMeWantsLocationOnAndAFreshAccurateFixWithinThirtySeconds() {
        View nearMe = find.findViewById(R.id.button_near_location);
        // Granting fine location first sends the click to the provider checks instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the GPS and network providers both off, the click is expected to alert at once
        // without waiting for a location.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        nearMe.performClick();
        assertEquals(app.getString(R.string.alert_message_location_provider_disabled), alert());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        nearMe.performClick();
        // Turning on only the network provider is enough to start waiting, which the loading
        // layout shows.
        assertEquals(View.VISIBLE, find.findViewById(R.id.layout_loading).getVisibility());
        // One reading is six minutes old with good accuracy and the other is current but accurate
        // only to 5000 metres; neither is expected to be taken, so the wait goes on.
        Location stale = fix(25, System.currentTimeMillis() - 6 * 60 * 1000);
        Location vague = fix(5000, System.currentTimeMillis());
        locations.simulateLocation(stale);
        locations.simulateLocation(vague);
        // At 29 seconds the latest alert is still the disabled-provider one from before, so
        // nothing new has shown; one more second reaches 30 and brings the timeout alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(app.getString(R.string.alert_message_location_provider_disabled), alert());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.alert_message_location_timeout), alert());
        assertEquals(View.GONE, find.findViewById(R.id.layout_loading).getVisibility());
        // After the timeout no location request is left registered with the network provider.
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // refused: the button is turned off
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, the click asks for it, and the denial is fed back with the
        // request's own code and permissions.
        nearMe.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nearMe.isEnabled());
    }

    /**
     * Builds a network-provider reading at one fixed point, with accuracy in metres and time in
     * milliseconds since the epoch.
     */
    private static Location fix(float accuracy, long time) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.4816);
        fix.setLongitude(-0.6096);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void theResultsScreenSearchesThroughTheAddressChooserListsInPlaceOfARefusedMapAndOpensAStockistFromTheListChooser() throws Exception {
        // The results screen opens with no location and no results and asks for location
        // permission at once; the last request is answered with a denial.
        home.transitionToFragment(StockistResultsFragment.newInstance(null, false, null));
        StockistResultsFragment results = (StockistResultsFragment) current(home);
        View screen = results.getView();
        // location refused: no map
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Without permission no child fragment is placed in the map frame.
        assertNull(results.getChildFragmentManager().findFragmentById(R.id.frameLayout));
        // The queue of started activities is cleared so that an earlier start cannot satisfy the
        // check that the list button starts nothing while there are no results.
        shadowOf(home).clearNextStartedActivities();
        screen.findViewById(R.id.stockist_list_button).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        EditText searchBox = screen.findViewById(R.id.search_edit_text);
        searchBox.setText("High Street");
        // The search action starts the address chooser because High Street matches more than one
        // configured place.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent choosing = shadowOf(home).getNextStartedActivity();
        // The chooser runs as its own activity; position 1 is Manchester, and its result is handed
        // back to home as if the chooser had returned.
        ChooseAddressActivity addressChooser = (ChooseAddressActivity) launch(choosing).get();
        click(((ChooseAddressFragment) current(addressChooser)).getListView(), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(addressChooser).getResultCode());
        shadowOf(home).receiveResult(choosing, Activity.RESULT_OK, shadowOf(addressChooser).getResultIntent());

        // The list button is clicked on each pass until it starts an activity, because the
        // Manchester search finishes some passes after the address result arrives.
        idleUntil(() -> {
            screen.findViewById(R.id.stockist_list_button).performClick();
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        Intent listing = shadowOf(home).getNextStartedActivity();
        // with the map refused, the list takes its place
        ((RadioButton) screen.findViewById(R.id.radioList)).setChecked(true);
        assertEquals(Arrays.asList("Manchester Colour Centre (0 miles away)"), stockistRows(
                ((ChooseStockistFragment) results.getChildFragmentManager().findFragmentById(R.id.frameLayout)).getListView()));

        // The listing intent opens the stockist chooser as its own activity; clicking the first
        // row finishes it, and home answers the result by showing that stockist's details.
        ChooseStockistActivity stockistChooser = (ChooseStockistActivity) launch(listing).get();
        ListView stockists = ((ChooseStockistFragment) current(stockistChooser)).getListView();
        assertEquals(Arrays.asList("Manchester Colour Centre (0 miles away)"), stockistRows(stockists));
        click(stockists, 0);
        assertTrue(stockistChooser.isFinishing());
        shadowOf(home).receiveResult(listing, Activity.RESULT_OK, shadowOf(stockistChooser).getResultIntent());
        assertEquals("Manchester Colour Centre", ((StockistDetailFragment) current(home)).getView()
                .<TextView>findViewById(R.id.textview_stockist_name).getText().toString());
    }
}
