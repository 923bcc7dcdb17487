/*
 * Base of the stockist locator services. It turns a place name into coordinates with the geocoder,
 * and turns a parsed service answer or a failure into bus events posted on the main thread. Each
 * search ends in findStockists(latitude, longitude, productRange, radius), using DEFAULT_RADIUS_KM
 * when no radius is given. postAnswer and postFailure turn an answer or an exception into the
 * matching event.
 */
package com.norsazo.cooper.stockist;

import android.location.Address;

import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.google.common.collect.Lists;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the two Dulux stockist services share: the place search through the geocoder, and the
 * service's answer, {"stockists": [{name, address: [lines], town, postcode, country, phone, email,
 * website, latitude, longitude, open: [..], closed: [..]}]}, nearest first, turned into events.
 */
abstract class DuluxStockistLocatorService implements StockistLocatorService {

	/**
	 * In kilometres; used for every search made without an explicit radius.
	 */
	static final float DEFAULT_RADIUS_KM = 50;

	protected final MainThreadBus bus;
	private final GeocodeService geocoder;

	DuluxStockistLocatorService(MainThreadBus bus, GeocodeService geocoder) {
		this.bus = bus;
		this.geocoder = geocoder;
	}

	@Override
	public void findStockists(double latitude, double longitude, String productRange) {
		findStockists(latitude, longitude, productRange, DEFAULT_RADIUS_KM);
	}

	@Override
	public void findStockists(Address address, String productRange) {
		findStockists(address.getLatitude(), address.getLongitude(), productRange);
	}

	@Override
	public void findStockists(String place, final String productRange) {
		// Asks the geocoder for up to 20 candidate places.
		geocoder.getFromLocationName(place, 20, new GeocodeService.ResultHandler() {
			@Override
			public void handleGeocodeResult(List<Address> addresses) {
				List<Address> located = Lists.newArrayList();
				for (Address address : addresses) {
					// An address without both coordinates can't be searched from, so it is dropped
					// before the results are counted.
					if (address.hasLatitude() && address.hasLongitude()) {
						located.add(address);
					}
				}
				// Example: three results with one located run the search at once from that one;
				// two located post MultiplePlacesEvent so one can be picked; none located post
				// NO_LOCATIONS_FOUND.
				if (located.isEmpty()) {
					bus.postOnMainThread(new GeocoderFailedEvent(GeocoderFailedEvent.GeocoderFailureReason.NO_LOCATIONS_FOUND, null));
				} else if (located.size() == 1) {
					findStockists(located.get(0), productRange);
				} else {
					bus.postOnMainThread(new MultiplePlacesEvent(located));
				}
			}

			@Override
			public void handleGeocodeFailure(IOException e) {
				bus.postOnMainThread(new GeocoderFailedEvent(GeocoderFailedEvent.GeocoderFailureReason.NO_RESPONSE, e));
			}
		});
	}

	/** Posts the stockists found, or NO_STOCKISTS_FOUND when there are none. */
	void postAnswer(StockistsAnswer answer, double latitude, double longitude, String productRange) {
		// A null answer, a missing list and an empty list all end as NO_STOCKISTS_FOUND.
		if (answer == null || answer.stockists == null || answer.stockists.isEmpty()) {
			bus.postOnMainThread(new HttpRequestFailedEvent(HttpRequestFailedEvent.HttpRequestFailureReason.NO_STOCKISTS_FOUND, null));
			return;
		}
		ArrayList<Stockist> stockists = Lists.newArrayList();
		for (DuluxStockist stockist : answer.stockists) {
			stockists.add(stockist.toStockist());
		}
		// The event carries the search point and the product range, not any stockist's own
		// coordinates.
		bus.postOnMainThread(new StockistsFoundEvent(stockists, new GeoLocation(latitude, longitude), productRange));
	}

	void postFailure(Exception e) {
		// Only Gson's JsonSyntaxException counts as a bad format; any other exception, IOException
		// included, is reported as NO_RESPONSE.
		HttpRequestFailedEvent.HttpRequestFailureReason reason = e instanceof JsonSyntaxException
				? HttpRequestFailedEvent.HttpRequestFailureReason.BAD_RESPONSE_FORMAT
				: HttpRequestFailedEvent.HttpRequestFailureReason.NO_RESPONSE;
		bus.postOnMainThread(new HttpRequestFailedEvent(reason, e));
	}

	static class StockistsAnswer {
		/**
		 * Gson fills these fields by name. Fields missing from the JSON stay null, or 0 for the
		 * coordinates.
		 */
		List<DuluxStockist> stockists;
	}

	static class DuluxStockist {
		String name;
		List<String> address;
		String town;
		String postcode;
		String country;
		String phone;
		String email;
		String website;
		double latitude;
		double longitude;
		/**
		 * SerializedName maps the JSON keys "open" and "closed" onto these fields.
		 */
		@SerializedName("open") ArrayList<String> openingHours;
		@SerializedName("closed") ArrayList<String> closingHours;

		Stockist toStockist() {
			Address location = new Address(Locale.getDefault());
			// Address lines are numbered from 0 and the town takes the next index. Example: two
			// street lines use 0 and 1, so the town goes at 2; with no street lines it goes at 0.
			int line = 0;
			if (address != null) {
				for (String addressLine : address) {
					location.setAddressLine(line++, addressLine);
				}
			}
			if (town != null) {
				location.setAddressLine(line, town);
			}
			location.setPostalCode(postcode);
			location.setCountryName(country);
			location.setPhone(phone);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			// Missing hour lists become empty lists and a missing website or email becomes "", so
			// Stockist never gets null for those. Name, postcode, country and phone can still be
			// null.
			OpeningHours hours = new OpeningHours(
					openingHours != null ? openingHours : new ArrayList<String>(),
					closingHours != null ? closingHours : new ArrayList<String>());
			return new Stockist(name, location, website != null ? website : "", email != null ? email : "", hours);
		}
	}
}
