/*
 * Builds a GET address from the configured service URL, with lat, lon, radius and, when given,
 * range as query parameters, then fetches it through the WebClient. Gson parses the JSON body into
 * a StockistsAnswer, which goes to the inherited postAnswer; an exception goes to postFailure.
 */
package com.norsazo.cooper.stockist;

import android.net.Uri;

import com.norsazo.cooper.infrastructure.GeocodeService;
import com.norsazo.cooper.infrastructure.MainThreadBus;
import com.norsazo.cooper.infrastructure.network.http.DefaultJsonResponseHandler;
import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Finds stockists through the Dulux UK web service at the configured address, which takes lat,
 * lon, radius (km) and an optional range as query parameters.
 */
public class StockistLocatorServiceDuluxUK extends DuluxStockistLocatorService {

	private final WebClient webClient;
	private final String serviceUrl;
	private final Gson gson = new Gson();

	public StockistLocatorServiceDuluxUK(MainThreadBus bus, WebClient webClient, GeocodeService geocodeService, String serviceUrl) {
		super(bus, geocodeService);
		this.webClient = webClient;
		this.serviceUrl = serviceUrl;
	}

	@Override
	public void findStockists(final double latitude, final double longitude, final String productRange, float radius) {
		// buildUpon keeps any query parameters already in serviceUrl and appends these after them,
		// percent-encoding each value.
		Uri.Builder uri = Uri.parse(serviceUrl).buildUpon()
				.appendQueryParameter("lat", Double.toString(latitude))
				.appendQueryParameter("lon", Double.toString(longitude))
				.appendQueryParameter("radius", Float.toString(radius));
		// A null or empty range is left out entirely instead of being sent as an empty range=
		// parameter.
		if (productRange != null && !productRange.isEmpty()) {
			uri.appendQueryParameter("range", productRange);
		}
		webClient.get(uri.build().toString(), new DefaultJsonResponseHandler() {
			@Override
			public void handleJsonResponse(JsonReader reader) throws IOException {
				StockistsAnswer answer = gson.fromJson(reader, StockistsAnswer.class);
				// The latitude, longitude and productRange passed on are the ones captured from
				// the request, not values read from the response.
				postAnswer(answer, latitude, longitude, productRange);
			}

			@Override
			public void handleException(Exception e) {
				postFailure(e);
			}
		});
	}
}
