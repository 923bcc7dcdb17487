/*
 * Looks up addresses for a place name without blocking the caller. On API 33 and later it uses the
 * geocoder's asynchronous listener; on older versions it runs the blocking call on the injected
 * network executor. Both paths report through the same ResultHandler.
 */
package com.norsazo.cooper.infrastructure;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.norsazo.cooper.base.Threading;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Looks up places by name through the platform's geocoder, off the main thread. The handler may be
 * called on any thread.
 */
public class GeocodeService {

	public interface ResultHandler {
		void handleGeocodeResult(List<Address> addresses);
		void handleGeocodeFailure(IOException e);
	}

	private final Geocoder geocoder;
	private final Executor executor;

	@Inject
	public GeocodeService(Geocoder geocoder, @Threading.Network Executor executor) {
		this.geocoder = geocoder;
		this.executor = executor;
	}

	public void getFromLocationName(final String locationName, final int maxResults, final ResultHandler handler) {
		// From API 33 the geocoder delivers results itself through a listener, so the executor is
		// not used on this path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(locationName, maxResults, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					handler.handleGeocodeResult(addresses);
				}

				@Override
				public void onError(String errorMessage) {
					// The error text is wrapped in an IOException, so handlers see the same
					// failure type on both paths.
					handler.handleGeocodeFailure(new IOException(errorMessage));
				}
			});
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// This is the blocking lookup, run on the executor's thread. The handler
						// is called there, not on the main thread.
						handler.handleGeocodeResult(geocoder.getFromLocationName(locationName, maxResults));
					} catch (IOException e) {
						handler.handleGeocodeFailure(e);
					}
				}
			});
		}
	}
}
