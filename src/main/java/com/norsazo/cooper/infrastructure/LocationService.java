package com.norsazo.cooper.infrastructure;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Positions from the device's GPS and network providers, each posted on the bus as a Location
 * while updating. Callers hold the location permission before they start it.
 */
public class LocationService implements LocationListener {

	/**
	 * Both providers are used. Each enabled one sends its own updates, so fixes from both can
	 * reach the bus interleaved.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager locationManager;
	private final Bus bus;

	@Inject
	public LocationService(LocationManager locationManager, Bus bus) {
		this.locationManager = locationManager;
		this.bus = bus;
	}

	/**
	 * @return true when a provider is enabled
	 */
	public boolean serviceAvailable() {
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	public void startUpdating(int minTimeMillis, int minDistanceMetres) {
		for (String provider : PROVIDERS) {
			// A provider disabled now gets no request, and enabling it later does not add one, as
			// onProviderEnabled does nothing.
			if (locationManager.isProviderEnabled(provider)) {
				// Callbacks come on the main looper, so locations are posted from the main thread.
				locationManager.requestLocationUpdates(provider, minTimeMillis, minDistanceMetres, this, Looper.getMainLooper());
			}
		}
	}

	public void stopUpdating() {
		// One call drops every provider's requests, as all were made with this listener.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		bus.post(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
