/*
 * Runs StockistLocatorServiceDecoWS and two other locator classes directly against the local
 * StubServer and reads what they post on a MainThreadBus. The bus, web client and geocode service
 * share one executor that runs tasks on the calling thread. This test registers itself on that
 * bus. Success events are kept whole and failure events only as their reason, so a failure is
 * checked by comparing events with a list of reasons. Geocoder answers come from Robolectric's
 * Geocoder shadow through setFromLocation.
 */
package com.norsazo.cooper.stockist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.net.http.AndroidHttpClient;
import android.os.Looper;

import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.JsonClient;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.network.CookieJar;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.norsazo.cooper.stockist.StockistLocatorService.GeocoderFailedEvent;
import com.norsazo.cooper.stockist.StockistLocatorService.HttpRequestFailedEvent;
import com.norsazo.cooper.stockist.StockistLocatorService.MultiplePlacesEvent;
import com.norsazo.cooper.stockist.StockistLocatorService.StockistsFoundEvent;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import retrofit.RestAdapter;
import stubs.StubServer;

/**
 * Stockist searches answered by the stand-in stockist service, with the executors run in place so
 * each search has posted its event when the call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class StockistSearchTest {

    private static final double SLOUGH_LAT = 51.5105, SLOUGH_LON = -0.5950;

    private final Executor inPlace = Runnable::run;
    /**
     * Every event received, in order; cleared between searches within one test.
     */
    private final List<Object> events = new ArrayList<>();
    private Application app;
    private MainThreadBus bus;
    private WebClient webClient;
    private Geocoder geocoder;
    private GeocodeService geocodeService;

    @Subscribe public void found(StockistsFoundEvent e) { events.add(e); }
    @Subscribe public void places(MultiplePlacesEvent e) { events.add(e); }
    /**
     * Keeping only the reason lets one assertEquals check both that the search failed and why.
     */
    @Subscribe public void geocoderFailed(GeocoderFailedEvent e) { events.add(e.reason); }
    @Subscribe public void requestFailed(HttpRequestFailedEvent e) { events.add(e.reason); }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        bus = new MainThreadBus(inPlace);
        bus.register(this);
        webClient = new WebClient(inPlace, () -> AndroidHttpClient.newInstance("Cooper"), new JsonClient(app.getAssets()), new CookieJar(app));
        geocoder = new Geocoder(app);
        geocodeService = new GeocodeService(geocoder, inPlace);
    }

    /**
     * Countries come from the geocodeCountries resource. The url may carry placeholders such as
     * {lat}, {lon}, {range} and {radius}, which the retry test uses to pick a file by range and
     * radius.
     */
    private StockistLocatorServiceDecoWS decoWS(String url) {
        return new StockistLocatorServiceDecoWS(bus, webClient, geocodeService,
                Arrays.asList(app.getResources().getStringArray(R.array.geocodeCountries)),
                url, app.getString(R.string.allStoresProductRange), "en");
    }

    private StockistLocatorServiceDecoWS decoWS() {
        return decoWS(app.getString(R.string.stockistLocatorServiceURL));
    }

    private static Address place(String country, double lat, double lon) {
        Address address = new Address(Locale.UK);
        address.setCountryCode(country);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    private List<String> namesFound() {
        // Fails unless exactly one event came, and the cast below also fails when that event is
        // not a StockistsFoundEvent.
        assertEquals(1, events.size());
        List<String> names = new ArrayList<>();
        for (Stockist stockist : ((StockistsFoundEvent) events.get(0)).stockists) {
            names.add(stockist.getName());
        }
        return names;
    }

    @Test
    public void findsTheStockistsNearAPlaceNearestFirst() {
        // The geocoder answers a single GB place, so the name search goes straight to stockists
        // near it instead of offering a choice.
        shadowOf(geocoder).setFromLocation(Arrays.asList(place("GB", SLOUGH_LAT, SLOUGH_LON)));
        decoWS().findStockists("Slough", "ALL");

        assertEquals(Arrays.asList("Slough Decorating Centre", "Windsor Paint & Paper", "Uxbridge Colour Store",
                "Hammersmith Decorators Merchant", "Reading Trade Paints", "Camden Paint Shop"), namesFound());
        StockistsFoundEvent found = (StockistsFoundEvent) events.get(0);
        assertEquals(SLOUGH_LAT, found.searchLocation.getLatitude(), 0);
        assertEquals("ALL", found.productRange);
        Stockist nearest = found.stockists.get(0);
        // Each street line ends with a comma before its line break, the postcode line does not,
        // and the country comes last.
        assertEquals("12 Bath Road,\nSlough,\nBerkshire,\nSL1 3UA\nUnited Kingdom", nearest.getFormattedAddress());
        assertEquals("01753 555 010", nearest.getPhoneNumber());
        assertEquals(Arrays.asList("Mon-Fri 08:00-17:30", "Sat 08:00-12:00"), nearest.getOpeningHours().open);
        // A stockist with no email gives an empty string, not null.
        assertEquals("", found.stockists.get(1).getEmailAddress());

        events.clear();
        // Searching by coordinates does not go through the geocoder.
        decoWS().findStockists(52.0406, -0.7594, "ALL"); // Milton Keynes
        assertEquals(Arrays.asList("Northampton Paint Depot"), namesFound());
    }

    @Test
    public void keepsOnlyStockistsWithinTheRadiusThatCarryTheRange() {
        // Other ranges at the same point keep different subsets, each still nearest first.
        decoWS().findStockists(SLOUGH_LAT, SLOUGH_LON, "TRADE");
        assertEquals(Arrays.asList("Slough Decorating Centre", "Hammersmith Decorators Merchant", "Reading Trade Paints"), namesFound());

        events.clear();
        decoWS().findStockists(SLOUGH_LAT, SLOUGH_LON, "TINTED_PRODUCTS");
        assertEquals(Arrays.asList("Slough Decorating Centre", "Windsor Paint & Paper", "Hammersmith Decorators Merchant"), namesFound());

        events.clear();
        // A 5 km radius leaves the two nearest of the six found when no radius is given.
        decoWS().findStockists(SLOUGH_LAT, SLOUGH_LON, "ALL", 5);
        assertEquals(Arrays.asList("Slough Decorating Centre", "Windsor Paint & Paper"), namesFound());
    }

    @Test
    public void placesOutsideTheConfiguredCountriesAreDroppedAndSeveralAreOffered() {
        // The FR place is dropped as outside the configured countries, leaving two GB places, so a
        // choice is offered instead of a search.
        shadowOf(geocoder).setFromLocation(Arrays.asList(place("FR", 48.85, 2.35), place("GB", 51.51, -0.59), place("GB", 53.48, -2.24)));
        decoWS().findStockists("High Street", "ALL");
        assertEquals(2, ((MultiplePlacesEvent) events.get(0)).addresses.size());

        events.clear();
        // With only the FR place nothing is left, and the failure is reported as no locations
        // found.
        shadowOf(geocoder).setFromLocation(Arrays.asList(place("FR", 48.85, 2.35)));
        decoWS().findStockists("Paris", "ALL");
        assertEquals(Arrays.asList(GeocoderFailedEvent.GeocoderFailureReason.NO_LOCATIONS_FOUND), events);
    }

    @Test
    public void aMalformedAnswerIsRetriedOnceWithinTheDefaultRadiusKeepingTheRange() throws Exception {
        // the test's own answers, by range and radius: within 100 km an entry whose position is
        // numbers, not the strings the service sends, within the retry's 50 km one that reads
        String location = "{\"Name\":\"%s\",\"StoreDetails\":{\"ContactDetails\":{},\"OpeningHours\":{},\"Location\":{\"Latitude\":%s,\"Longitude\":%s}}}";
        String unreadable = "[" + String.format(location, "Northampton Paint Depot", "52.2367", "-0.8985") + "]";
        HomeScreen.publish("retry/TRADE-100.0.json", unreadable);
        HomeScreen.publish("retry/TRADE-50.0.json", "[" + String.format(location, "Slough Decorating Centre", "\"51.5105\"", "\"-0.5950\"") + "]");
        HomeScreen.publish("retry/ALL-50.0.json", unreadable);
        String url = "http://localhost:18089/data/retry/{range}-{radius}.json?lat={lat}&lon={lon}";
        // TRADE at 100 fetches TRADE-100.0.json, which is unreadable, and the one retry fetches
        // TRADE-50.0.json, which reads; the result keeps the TRADE range.
        decoWS(url).findStockists(SLOUGH_LAT, SLOUGH_LON, "TRADE", 100);
        assertEquals(Arrays.asList("Slough Decorating Centre"), namesFound());
        assertEquals("TRADE", ((StockistsFoundEvent) events.get(0)).productRange);

        events.clear();
        // Only ALL-50.0.json is published for ALL, and it is unreadable, so the search without a
        // radius is expected to end with a bad response format.
        decoWS(url).findStockists(52.2367, -0.8985, "ALL");
        assertEquals(Arrays.asList(HttpRequestFailedEvent.HttpRequestFailureReason.BAD_RESPONSE_FORMAT), events);

        events.clear();
        // A path the server does not serve gives no response, not a bad format.
        decoWS("http://localhost:18089/stockists/unknown?lat={lat}&lon={lon}&range={range}").findStockists(SLOUGH_LAT, SLOUGH_LON, "ALL");
        assertEquals(Arrays.asList(HttpRequestFailedEvent.HttpRequestFailureReason.NO_RESPONSE), events);
    }

    @Test
    public void theDuluxServicesFindTheSameStockistsInTheirForm() throws Exception {
        // This locator reads its own answer form from the nearby path and is expected to find the
        // same TRADE stockists; its formatted address has no county line.
        new StockistLocatorServiceDuluxUK(bus, webClient, geocodeService, "http://localhost:18089/stockists/nearby")
                .findStockists(SLOUGH_LAT, SLOUGH_LON, "TRADE");
        assertEquals(Arrays.asList("Slough Decorating Centre", "Hammersmith Decorators Merchant", "Reading Trade Paints"), namesFound());
        Stockist nearest = ((StockistsFoundEvent) events.get(0)).stockists.get(0);
        assertEquals("12 Bath Road,\nSlough,\nSL1 3UA\nUnited Kingdom", nearest.getFormattedAddress());
        assertEquals(Arrays.asList("Sun"), nearest.getOpeningHours().closed);

        events.clear();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("http://localhost:18089").build();
        // This locator goes through a Retrofit RestAdapter instead of the in-place executors, so
        // its event may not be there when the call returns; the loop sleeps and idles the main
        // looper for up to ten seconds until it is posted.
        new StockistLocatorServiceDuluxDDC(bus, geocodeService, restAdapter).findStockists(SLOUGH_LAT, SLOUGH_LON, "ALL", 5);
        long deadline = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Slough Decorating Centre", "Windsor Paint & Paper"), namesFound());

        events.clear();
        // At 55.0, -7.0 with a null range the served answer is expected to hold no stockist,
        // reported as no stockists found.
        new StockistLocatorServiceDuluxUK(bus, webClient, geocodeService, "http://localhost:18089/stockists/nearby")
                .findStockists(55.0, -7.0, null);
        assertEquals(Arrays.asList(HttpRequestFailedEvent.HttpRequestFailureReason.NO_STOCKISTS_FOUND), events);
    }
}
