/*
 * Sends a nearby-stockists query through a Retrofit interface built from the injected RestAdapter.
 * The asynchronous result goes to the inherited postAnswer, along with the original search point
 * and range, or to postFailure.
 */
package com.norsazo.cooper.stockist;

import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.MainThreadBus;

import com.google.gson.JsonSyntaxException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Finds stockists through the Dulux DDC store locator, GET /stockists/nearby on the store-locator
 * host, answering in the Dulux form.
 */
public class StockistLocatorServiceDuluxDDC extends DuluxStockistLocatorService {

	interface StoreLocator {
		@GET("/stockists/nearby")
		void nearby(@Query("lat") double latitude, @Query("lon") double longitude, @Query("radius") float radius,
				@Query("range") String productRange, Callback<StockistsAnswer> callback);
	}

	private final StoreLocator storeLocator;

	public StockistLocatorServiceDuluxDDC(MainThreadBus bus, GeocodeService geocodeService, RestAdapter storeLocatorRestAdapter) {
		super(bus, geocodeService);
		// The RestAdapter supplies the host. create returns a proxy whose nearby calls run
		// asynchronously, because nearby takes a Callback instead of returning a value.
		this.storeLocator = storeLocatorRestAdapter.create(StoreLocator.class);
	}

	@Override
	public void findStockists(final double latitude, final double longitude, final String productRange, float radius) {
		// Retrofit leaves out a null query parameter.
		String range = productRange == null || productRange.isEmpty() ? null : productRange;
		storeLocator.nearby(latitude, longitude, radius, range, new Callback<StockistsAnswer>() {
			@Override
			public void success(StockistsAnswer answer, Response response) {
				// The answer is passed on with the caller's productRange unchanged, even when that
				// range was empty and left out of the query.
				postAnswer(answer, latitude, longitude, productRange);
			}

			@Override
			public void failure(RetrofitError error) {
				// A conversion error means the response body could not be parsed, so it is wrapped
				// as a JsonSyntaxException. Network and HTTP errors are passed on as the
				// RetrofitError itself.
				postFailure(error.getKind() == RetrofitError.Kind.CONVERSION
						? new JsonSyntaxException(error) : error);
			}
		});
	}
}
