/*
 * Runs the stockist jobs end to end under Robolectric, each starting the home screen and opening
 * its stockists tab. Place lookups are answered from the static `BY_NAME` map of
 * StockistScreens.Places, registered as a shadow for the whole class. Device positions are fed
 * through the shadow LocationManager. Tests without the PlayServicesStandIn shadows get a result
 * list and a map button. Tests with them get an embedded map whose markers, camera and gestures
 * the test reads and drives. A Resources shadow defined here sets the website locator's address
 * for one test, whose tab then shows a web page.
 */
package com.norsazo.cooper.stockist;

import static com.norsazo.cooper.HomeScreen.idleUntil;
import static com.norsazo.cooper.HomeScreen.openTab;
import static com.norsazo.cooper.HomeScreen.start;
import static com.norsazo.cooper.stockist.StockistScreens.click;
import static com.norsazo.cooper.stockist.StockistScreens.current;
import static com.norsazo.cooper.stockist.StockistScreens.place;
import static com.norsazo.cooper.stockist.StockistScreens.search;
import static com.norsazo.cooper.stockist.StockistScreens.stockistRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.PlayServicesStandIn;

/** The stockist jobs, each from the launcher through the home screen's stockists tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StockistScreens.Places.class)
public class StockistJobsTest {

    /**
     * The Robolectric application, used for permissions, system services and the activities the
     * app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by each test, directly or through `tradeCentresNearSlough`; later lookups of the current
     * screen read it.
     */
    private HomeActivity home;

    /** Finds the trade centres near Slough through the tab's text search; the list shows. */
    private ListView tradeCentresNearSlough() throws Exception {
        home = start();
        View find = openTab(home, R.string.title_tab_stockists).getView();
        Spinner ranges = find.findViewById(R.id.spinner_product_range);
        // Position 1 of the range spinner is the trade centres range; selecting it narrows the
        // search to that range.
        assertEquals("Trade centres", ranges.getAdapter().getItem(1));
        ranges.setSelection(1);

        // Registers the place the typed name resolves to, with its country and coordinates, so the
        // search needs no geocoder.
        StockistScreens.Places.BY_NAME.put("Slough", Arrays.asList(place("Slough", "GB", 51.5105, -0.5950)));
        search(find, "Slough");
        // The search screen is replaced by the list of stockists once results arrive.
        idleUntil(() -> current(home) instanceof ChooseStockistFragment);
        return ((ChooseStockistFragment) current(home)).getListView();
    }

    @Test
    public void findsTheStockistsOfTheChosenRangeNearAPlaceTypedInNearestFirst() throws Exception {
        // Rows are ordered nearest first, each with its distance rounded to whole miles.
        assertEquals(Arrays.asList("Slough Decorating Centre (1 mile away)", "Hammersmith Decorators Merchant (16 miles away)",
                "Reading Trade Paints (18 miles away)"), stockistRows(tradeCentresNearSlough()));
    }

    /** The device's GPS finds this position, accurate to 25 m, now. */
    private void giveFix(double latitude, double longitude) {
        // A GPS fix stamped with the current time, so it counts as recent.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        // The shadow location manager hands the fix to the app's registered location listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void findsTheStockistsNearTheDevicesPositionOnceLocationIsAllowed() throws Exception {
        home = start();
        View find = openTab(home, R.string.title_tab_stockists).getView();
        // The near-location button asks for fine location permission before any search.
        find.findViewById(R.id.button_near_location).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The shadow must grant the permission as well as the activity hearing the result.
        // Otherwise a later permission check would still fail.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // A fix near Windsor, which makes that stockist nearest.
        giveFix(51.4816, -0.6096);
        idleUntil(() -> current(home) instanceof ChooseStockistFragment);

        // Only the two nearest rows are pinned down.
        assertEquals(Arrays.asList("Windsor Paint & Paper (0 miles away)", "Slough Decorating Centre (3 miles away)"),
                stockistRows(((ChooseStockistFragment) current(home)).getListView()).subList(0, 2));
    }

    @Test
    public void aStockistsDetailsCallMapAndAddToContacts() throws Exception {
        // Declares telephony on the device, so the call button can dial.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Opens the first, nearest row of the trade centres found near Slough.
        click(tradeCentresNearSlough(), 0);
        View details = ((StockistDetailFragment) current(home)).getView();

        // The address lines are joined with line breaks.
        assertEquals("12 Bath Road,\nSlough,\nBerkshire,\nSL1 3UA\nUnited Kingdom",
                ((TextView) details.findViewById(R.id.textview_stockist_details)).getText().toString());
        assertEquals("Mon-Fri 08:00-17:30\nSat 08:00-12:00",
                ((TextView) details.findViewById(R.id.textview_stockist_open_hours)).getText().toString());
        assertEquals("Sun", ((TextView) details.findViewById(R.id.textview_stockist_closed_hours)).getText().toString());

        Button call = details.findViewById(R.id.button_call_stockist);
        assertEquals("01753 555 010", call.getText().toString());
        call.performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into a tel: URI with its spaces encoded as %20.
        assertEquals("tel:01753%20555%20010", dial.getDataString());

        // no Play services here: the map button instead of the embedded map
        View map = details.findViewById(R.id.button_find_on_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        // The map button starts a geo URI carrying the stockist's coordinates, both as the
        // position and as the query.
        assertEquals("geo:51.5105,-0.601?q=51.5105%2C-0.601&z=17", shadowOf(app).getNextStartedActivity().getDataString());

        // Adding to contacts starts the contacts insert action, prefilled with the stockist's name
        // and phone.
        details.findViewById(R.id.button_add_to_contacts).performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Slough Decorating Centre", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("01753 555 010", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /**
     * The address the shadow below answers for the locator website setting.
     */
    static final String LOCATOR_URL = "http://localhost:18089/stockists/locator";

    /** The configuration with the stockist website locator's address set. */
    @Implements(Resources.class)
    public static class WebsiteLocatorConfigured extends ShadowResources {
        /**
         * The Resources instance being shadowed, needed to reach its real methods.
         */
        @RealObject
        Resources real;

        /**
         * Answers the locator address for the website URL string. Every other id goes to the real
         * `getText` through the reflector.
         */
        @Implementation
        protected CharSequence getText(int id) {
            return id == R.string.stockistWebsiteURL ? LOCATOR_URL : org.robolectric.util.reflector.Reflector.reflector(Text.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Text {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    @Config(shadows = WebsiteLocatorConfigured.class)
    public void whereTheLocatorsWebsiteIsSetTheTabShowsItsPage() throws Exception {
        home = start();
        // With the address set, the stockists tab is the website fragment; the cast fails
        // otherwise.
        FindStockistWebsiteFragment website = (FindStockistWebsiteFragment) openTab(home, R.string.title_tab_stockists);
        WebView page = website.getView().findViewById(R.id.stockist_website_webview);
        assertEquals(LOCATOR_URL, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // the page asks for the position: the app asks for the permission first
        List<Boolean> allowed = new ArrayList<>();
        // The callback records each allow decision the app gives the page.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(LOCATOR_URL, (origin, allow, retain) -> allowed.add(allow));
        // The page's request for the position makes the app ask for location permission first.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Running the main looper delivers the app's answer to the page's callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer was given, and it allowed the position.
        assertEquals(Arrays.asList(true), allowed);
    }

    @Test
    @Config(shadows = {PlayServicesStandIn.Check.class, PlayServicesStandIn.MapFragment.class})
    public void withPlayServicesTheResultsShowOnAMapWhoseMarkersOpenTheStockistsDetails() throws Exception {
        // Granted up front, so no permission request interrupts the search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = start();
        View find = openTab(home, R.string.title_tab_stockists).getView();
        // The typed place resolves to Reading's coordinates.
        StockistScreens.Places.BY_NAME.put("Reading", Arrays.asList(place("Reading", "GB", 51.4543, -0.9781)));
        search(find, "Reading");
        // With Play services, results open the map-and-list screen rather than the list alone.
        idleUntil(() -> current(home) instanceof StockistResultsFragment);
        StockistResultsFragment results = (StockistResultsFragment) current(home);

        // the search's place (a marker without a title), then a marker per stockist found
        PlayServicesStandIn.StandInMap map = shownMap(results);
        // Markers appear in this order: the untitled searched place, then one per stockist, titled
        // by name.
        assertEquals(Arrays.asList(null, "Reading Trade Paints", "Windsor Paint & Paper", "Slough Decorating Centre", "Uxbridge Colour Store"), titles(map));
        // The camera centres on the searched place at zoom 10.
        assertEquals(new LatLng(51.4543, -0.9781), map.camera().target);
        assertEquals(10, map.camera().zoom, 0);

        // the list, then the map again
        ((RadioButton) results.getView().findViewById(R.id.radioList)).setChecked(true);
        // The list is a child fragment found by its tag, "list".
        ListView list = ((ChooseStockistFragment) results.getChildFragmentManager().findFragmentByTag("list")).getListView();
        // The nearest row here is the Reading stockist, one mile away.
        assertEquals("Reading Trade Paints (1 mile away)", stockistRows(list).get(0));
        ((RadioButton) results.getView().findViewById(R.id.radioMap)).setChecked(true);
        // The map is read again after switching back to it.
        map = shownMap(results);

        // a marker's info window opens the stockist's details, with its map
        map.tapMarker(3);
        // Index 3 is the fourth marker from the list above, the Slough stockist; tapping it shows
        // its info window.
        assertTrue(map.infoWindowShown(3));
        map.tapInfoWindow(3);
        idleUntil(() -> current(home) instanceof StockistDetailFragment);
        StockistDetailFragment details = (StockistDetailFragment) current(home);
        // With an embedded map, the map button is hidden.
        assertEquals(View.GONE, details.getView().findViewById(R.id.button_find_on_map).getVisibility());
        PlayServicesStandIn.StandInMap detailMap = shownMap(details);
        // The detail map marks the stockist at its coordinates, zoomed closer, to 14.
        assertEquals(new LatLng(51.5105, -0.601), detailMap.markers().get(0).getPosition());
        assertEquals(14, detailMap.camera().zoom, 0);
    }

    @Test
    @Config(shadows = {PlayServicesStandIn.Check.class, PlayServicesStandIn.MapFragment.class,
            PlayServicesStandIn.ApiClient.class, PlayServicesStandIn.FusedLocation.class})
    public void withPlayServicesNearMeCentresTheMapOnTheDeviceWhoseMyLocationButtonBringsItBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = start();
        View find = openTab(home, R.string.title_tab_stockists).getView();
        // The API client and fused location shadows let the near-location search use Play
        // services.
        find.findViewById(R.id.button_near_location).performClick();
        giveFix(51.47, -0.62);
        idleUntil(() -> current(home) instanceof StockistResultsFragment);
        StockistResultsFragment results = (StockistResultsFragment) current(home);
        // Collects the search position of every StockistsFoundEvent; `lastSearch` answers the
        // latest one, or null before any.
        List<LatLng> searched = new ArrayList<>();
        Supplier<LatLng> lastSearch = () -> searched.isEmpty() ? null : searched.get(searched.size() - 1);
        // The listener is registered on the results screen's own bus, so it hears the searches
        // that screen starts.
        results.bus.register(new Object() {
            @Subscribe
            public void found(StockistLocatorService.StockistsFoundEvent found) {
                searched.add(new LatLng(found.searchLocation.getLatitude(), found.searchLocation.getLongitude()));
            }
        });

        // on the device's position, and the search around it once the map settles
        LatLng here = new LatLng(51.47, -0.62);
        PlayServicesStandIn.StandInMap map = shownMap(results);
        // The camera moves to the device's position asynchronously, so the test waits for it.
        idleUntil(() -> here.equals(map.camera().target));
        assertEquals(10, map.camera().zoom, 0);
        // The search around the map's centre follows only after the map settles.
        settled(() -> here.equals(lastSearch.get()));

        // dragged away, then back through the my-location button
        LatLng reading = new LatLng(51.4543, -0.9781);
        // Dragging the map moves the centre; once settled, a new search runs around Reading.
        map.drag(reading);
        settled(() -> reading.equals(lastSearch.get()));
        map.tapMyLocationButton();
        // The my-location button moves the camera back at once; the new search follows after
        // settling.
        assertEquals(here, map.camera().target);
        settled(() -> here.equals(lastSearch.get()));
    }

    /** Lets the map's pause before a search pass until the condition holds. */
    private static void settled(BooleanSupplier condition) throws InterruptedException {
        // On each pass the main looper's clock moves 500 ms ahead, letting delayed search posts
        // run; passes repeat until the condition holds.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** The stand-in map of the screen's map, once it shows its markers. */
    private static PlayServicesStandIn.StandInMap shownMap(Fragment screen) throws InterruptedException {
        // Runs pending child transactions, so the map fragment is attached before it is fetched.
        screen.getChildFragmentManager().executePendingTransactions();
        // The map fragment is taken to be the screen's first child fragment.
        SupportMapFragment fragment = (SupportMapFragment) screen.getChildFragmentManager().getFragments().get(0);
        // Waits until the map exists and has at least one marker.
        idleUntil(() -> PlayServicesStandIn.map(fragment) != null && !PlayServicesStandIn.map(fragment).markers().isEmpty());
        return PlayServicesStandIn.map(fragment);
    }

    /**
     * Titles in marker order; an untitled marker gives null.
     */
    private static List<String> titles(PlayServicesStandIn.StandInMap map) {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : map.markers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
