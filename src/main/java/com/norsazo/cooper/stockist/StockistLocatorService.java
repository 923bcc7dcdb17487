/*
 * Declares stockist searches by coordinates (with or without a radius), by Address or by place
 * name, together with the event objects that carry their outcome. Every search method returns
 * void, so results, multiple matching places and failures arrive as instances of the nested event
 * classes rather than as return values.
 */
package com.norsazo.cooper.stockist;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;

public interface StockistLocatorService {

	public void findStockists(double latitude, double longitude, String productRange, float radius);
	public void findStockists(double latitude, double longitude, String productRange);
	
	public void findStockists(Address address, String productRange);
	public void findStockists(String place, String productRange);
	
	public class StockistsFoundEvent {
		public GeoLocation searchLocation;
		public final ArrayList<Stockist> stockists;
		public final String productRange;

		/**
		 * The list must be an ArrayList, since it is cast rather than copied; any other List type
		 * throws ClassCastException here.
		 */
		public StockistsFoundEvent(List<Stockist> stockists, GeoLocation searchLocation, String productRange) {
			super();
			this.stockists = (ArrayList<Stockist>)stockists;
			this.searchLocation = searchLocation;
			this.productRange = productRange;
		}
	}
	
	public class MultiplePlacesEvent {
		public final ArrayList<Address> addresses;

		/**
		 * Same cast as above: the addresses must already be held in an ArrayList.
		 */
		public MultiplePlacesEvent(List<Address> addresses) {
			super();
			this.addresses = (ArrayList<Address>)addresses;
		}
	}
	
	/**
	 * Pairs a geocoding failure reason with the exception behind it.
	 */
	public class GeocoderFailedEvent {
		public enum GeocoderFailureReason {
			NO_RESPONSE,
			NO_LOCATIONS_FOUND,
			NO_ADDRESS_AT_LOCATION
		}
		
		public final GeocoderFailureReason reason;
		public final Exception exception;
		
		public GeocoderFailedEvent(GeocoderFailureReason reason, Exception exception) {
			super();
			this.reason = reason;
			this.exception = exception;
		}
	}
	
	/**
	 * Its reasons describe a failed stockist request rather than a failed place lookup, and it
	 * carries the exception alongside.
	 */
	public class HttpRequestFailedEvent {
		public enum HttpRequestFailureReason {
			NO_RESPONSE,
			NO_STOCKISTS_FOUND,
			NO_LOCATIONS_FOUND,
			BAD_RESPONSE_FORMAT
		}
		
		public final HttpRequestFailureReason reason;
		public final Exception exception;
		
		public HttpRequestFailedEvent(HttpRequestFailureReason reason, Exception exception) {
			super();
			this.reason = reason;
			this.exception = exception;
		}
	}
}
