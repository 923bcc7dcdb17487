/*
 * Finds stockists through a web service and reports every outcome as an event posted on the
 * main-thread bus, never as a return value. The coordinate overloads fill the service URL
 * template, and the JSON list that comes back is turned into Stockist objects through
 * DecoStockist. The text overload geocodes the place first and keeps only addresses in the allowed
 * countries. One match leads on to a coordinate search, and several matches are handed back for
 * the user to choose. The instance-wide attemptingAlternativeSearch flag links a failed parse to a
 * single retry.
 */
package com.norsazo.cooper.stockist;

import android.location.Address;
import android.location.Location;

import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class StockistLocatorServiceDecoWS implements StockistLocatorService {

  private final MainThreadBus bus;
  private final WebClient webClient;
  private final GeocodeService geocoder;

  /**
   * Country codes a geocoded address must carry; when "CY" is listed, an address whose locality is
   * exactly "Nicosia" is also admitted whatever its country code.
   */
  private final List<String> countries;
  /**
   * URL template with {lat}, {lon}, {radius} and {lang} placeholders and an optional {range}
   * placeholder, whose presence decides whether a product range is required.
   */
  private final String serviceUrl;
  /**
   * Range sent in place of {range} for a "TINTED_PRODUCTS" search, so that the service returns all
   * stores and the tinted filter is applied locally.
   */
  private final String allStoresProductRange;
  private final String language;

  private final Gson gson = new Gson();
  /**
   * Shared by every request made through this instance: set just before the single retry and
   * cleared on the next successful parse or on the second parse failure.
   */
  private boolean attemptingAlternativeSearch = false;

  @Inject
  public StockistLocatorServiceDecoWS(
      MainThreadBus bus, WebClient webClient, GeocodeService geocoder,
      List<String> countries,
      String serviceUrl,
      String allStoresProductRange,
      String language) {
    this.bus = bus;
    this.webClient = webClient;
    this.geocoder = geocoder;
    this.countries = countries;
    this.serviceUrl = serviceUrl;
    this.allStoresProductRange = allStoresProductRange;
    this.language = language;
  }

  @Override
  public void findStockists(Address address, final String productRange) {
    // Delegates to the three-argument overload, so address searches use the default radius of 50.
    findStockists(address.getLatitude(), address.getLongitude(), productRange);
  }

  @Override
  public void findStockists(final double lat, final double lon, final String productRange, float radius) {
    // The product range must match the template: with {range} it must be non-empty, and without it
    // it must be null or empty. For example, a template without {range} plus range "PAINT" throws
    // IllegalArgumentException before any request is made.
    boolean serviceHasRangeTag = serviceUrl.contains("{range}");
    if (serviceHasRangeTag) {
      Preconditions.checkArgument(
          productRange != null && !productRange.isEmpty(),
          "When the stockist URL contains a {range} tag, the product range shouldn't be null");
    } else {
      Preconditions.checkArgument(
          productRange == null || productRange.isEmpty(),
          "When the stockist URL doesn't contain a {range} tag, the product range should be null");
    }
    String endpoint = serviceUrl
        .replace("{lat}", Double.toString(lat))
        .replace("{lon}", Double.toString(lon))
        .replace("{radius}", Float.toString(radius))
        .replace("{lang}", language);
    // Case-insensitive, so "tinted_products" also selects the mixing-machine filter below.
    final boolean searchingForMixingMachineStockist = "TINTED_PRODUCTS".equalsIgnoreCase(productRange);
    if (serviceHasRangeTag) {
      if (searchingForMixingMachineStockist) {
        endpoint = endpoint.replace("{range}", allStoresProductRange);
      } else {
        endpoint = endpoint.replace("{range}", productRange);
      }
    }
    webClient.get(endpoint, new DefaultJsonResponseHandler() {
      @Override
      public void handleJsonResponse(JsonReader reader) throws IOException {
        List<DecoStockist> decoStockists = gson.fromJson(reader, new TypeToken<List<DecoStockist>>() {
        }.getType());
        List<Stockist> stockists = Lists.newArrayList();
        for (DecoStockist decoStockist : decoStockists) {
          // Ordinary searches keep every entry; a tinted search keeps only entries whose
          // hasMixingMachine() is true.
          if (!searchingForMixingMachineStockist || decoStockist.hasMixingMachine()) {
            stockists.add(decoStockist.getStockist(lat, lon));
          }
        }
        // The event carries the caller's coordinates and range, not the substituted all-stores
        // range.
        bus.postOnMainThread(new StockistsFoundEvent(stockists, new GeoLocation(lat, lon), productRange));
        attemptingAlternativeSearch = false;
      }

      @Override
      public void handleException(Exception e) {
        // A parse failure triggers one retry with a 50 radius, and with an empty range where the
        // URL has no {range} tag (a {range} URL needs the range, so it is kept there).
        if (e instanceof JsonSyntaxException) {
          // Worked case: a first parse failure at radius 80 sets the flag and repeats the search
          // at radius 50. If that also fails, BAD_RESPONSE_FORMAT is posted and the flag is
          // cleared for later searches.
          if (!attemptingAlternativeSearch) {
            attemptingAlternativeSearch = true;
            findStockists(lat, lon, serviceHasRangeTag ? productRange : "", 50);
          } else {
            bus.postOnMainThread(new HttpRequestFailedEvent(
                HttpRequestFailedEvent.HttpRequestFailureReason.BAD_RESPONSE_FORMAT, e));
            attemptingAlternativeSearch = false;
          }
        } else {
          // Failures other than a parse error post NO_RESPONSE straight away, with no retry and no
          // change to the flag.
          bus.postOnMainThread(new HttpRequestFailedEvent(
              HttpRequestFailedEvent.HttpRequestFailureReason.NO_RESPONSE, e));
        }
      }
    });
  }

  @Override
  public void findStockists(String location, final String productRange) {
    // Asks the geocoder for at most 20 candidate addresses.
    geocoder.getFromLocationName(location, 20, new GeocodeService.ResultHandler() {
      @Override
      public void handleGeocodeResult(List<Address> addresses) {
        List<Address> allowedAddresses = Lists.newArrayList();
        for (Address address : addresses) {
          if (countries.contains(address.getCountryCode())
              || (countries.contains("CY") && "Nicosia".equals(address.getLocality()))) {
            allowedAddresses.add(address);
          }
        }
        // With zero allowed addresses it posts NO_LOCATIONS_FOUND with no exception. With exactly
        // one, it searches that point at the default radius. With more than one, it posts the list
        // as a MultiplePlacesEvent so the choice happens elsewhere.
        if (allowedAddresses.size() == 0) {
          bus.postOnMainThread(new GeocoderFailedEvent(GeocoderFailedEvent.GeocoderFailureReason.NO_LOCATIONS_FOUND, null));
        } else if (allowedAddresses.size() == 1) {
          findStockists(allowedAddresses.get(0).getLatitude(), allowedAddresses.get(0).getLongitude(), productRange);
        } else if (allowedAddresses.size() > 1) {
          bus.postOnMainThread(new MultiplePlacesEvent(allowedAddresses));
        }
      }

      @Override
      public void handleGeocodeFailure(IOException e) {
        bus.postOnMainThread(new GeocoderFailedEvent(GeocoderFailedEvent.GeocoderFailureReason.NO_RESPONSE, e));
      }
    });
  }

  @Override
  public void findStockists(double lat, double lon, String productRange) {
    // Default search radius, also used by the address and geocoded-text overloads.
    findStockists(lat, lon, productRange, 50);
  }

  /**
   * Gson target for one service entry, with the nested store and product sections kept as untyped
   * maps and read by key in getStockist.
   */
  public class DecoStockist {

    @SerializedName("Name")
    private String name;

    @SerializedName("StoreDetails")
    private Map<String, Object> storeDetails;

    @SerializedName("ProductDetails")
    private Map<String, Object> productDetails;

    public Stockist getStockist(double lat, double lon) {
      try {
        // The nested values are cast without checks; a section of the wrong type raises
        // ClassCastException, which is rethrown below as JsonSyntaxException, the same exception
        // type as malformed JSON.
        Map<String, Object> contactDetails = (Map<String, Object>) storeDetails.get("ContactDetails");
        // A missing EmailAddress or Homepage_URL becomes an empty string rather than null.
        String email = contactDetails.containsKey("EmailAddress") ? (String) contactDetails.get("EmailAddress") : "";
        String website = contactDetails.containsKey("Homepage_URL") ? (String) contactDetails.get("Homepage_URL") : "";

        Map<String, String> location = (Map<String, String>) storeDetails.get("Location");

        OpeningHours openingHours = OpeningHours.getInstance((Map<String, String>) storeDetails.get("OpeningHours"));

        Address address = new Address(Locale.getDefault());
        int addressLine = 0;
        String[] locationFields = {"Address", "AddressAddition", "AddresssAddition", "Town", "Region"};
        for (String locationField : locationFields) {
          if (location.containsKey(locationField)) {
            address.setAddressLine(addressLine++, location.get(locationField));
          }
        }
        address.setCountryName(location.get("Country"));
        address.setPostalCode(location.get("Postcode"));
        address.setPhone((String) contactDetails.get("Phone"));
        address.setLatitude(Double.parseDouble(location.get("Latitude")));
        address.setLongitude(Double.parseDouble(location.get("Longitude")));

        float[] results = new float[3];
        Location.distanceBetween(lat, lon, address.getLatitude(), address.getLongitude(), results);

        return new Stockist(name, address, website, email, openingHours);
      } catch (ClassCastException e) {
        throw new JsonSyntaxException("Unexpected Json format", e);
      }
    }

    /**
     * A string value goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives
     * false. A Boolean is used as is, and a missing key or any other type gives false.
     */
    public boolean hasMixingMachine() {
      Object isTinted = productDetails.get("Tinted");
      if (isTinted instanceof String) {
        return Boolean.parseBoolean((String) isTinted);
      } else if (isTinted instanceof Boolean) {
        return (Boolean) isTinted;
      }
      return false;
    }
  }
}
