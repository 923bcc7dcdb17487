/*
 * Embeds a non-interactive Google map for one stockist and tells its host, an activity or parent
 * fragment implementing OnMapReadyListener, when the map can be drawn. onAttach picks the host,
 * onCreate injects the geocoder and executor and reads the stockist, and onViewCreated requests
 * the map. When the stockist's address lacks coordinates, its postal code is geocoded first. The
 * result is written into the address before displayMap is called.
 */
package com.norsazo.cooper.stockist;

import android.app.Activity;
import android.location.Address;
import android.os.Bundle;
import android.view.View;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.GeocodeService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class StockistDetailMapFragment extends SupportMapFragment implements OnMapReadyCallback {
	/**
	 * Callbacks a host must implement. displayMap is called only once the stockist's address has
	 * both coordinates.
	 */
	public interface OnMapReadyListener {
		public void displayMap(GoogleMap map);
		public void handleGeocodeFailure(IOException ex);
	}
		
	@Inject
	GeocodeService geocoder;
	
	@Inject @Threading.MainThread
	Executor mainThreadExecutor;
	
	private OnMapReadyListener listener;
	private Stockist stockist;
	
	public static Bundle createArgsBundle(Stockist stockist) {
		Bundle args = new Bundle();
		args.putParcelable("com.norsazo.cooper.STOCKIST", stockist);
		
		return args;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A parent fragment, when present, takes precedence over the activity. A host that does
		// not implement the interface makes checkArgument throw IllegalArgumentException at attach
		// time.
		if (getParentFragment() == null) {
			Preconditions.checkArgument(activity instanceof OnMapReadyListener, "Hosting Activity must be an instance of OnMapReadyListener");
			listener = (OnMapReadyListener)activity;			
		}
		else {
			Preconditions.checkArgument(getParentFragment() instanceof OnMapReadyListener, "Parent Fragment must be an instance of OnMapReadyListener");
			listener = (OnMapReadyListener) getParentFragment();
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Injection must come before onMapReady, which uses geocoder and mainThreadExecutor.
		CooperApplication.get(getActivity()).inject(this);
		
		Bundle args = getArguments();
		if (args != null) {
			stockist = (Stockist)args.getParcelable("com.norsazo.cooper.STOCKIST");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// onMapReady runs later, after onAttach has set the listener and onCreate has read the
		// stockist.
		getMapAsync(this);		
	}
	
	@Override
	public void onMapReady(final GoogleMap map) {
         map.getUiSettings().setAllGesturesEnabled(false);
         map.getUiSettings().setZoomControlsEnabled(false);
         
         final Address address = stockist.getAddress();
         
         if (address.hasLatitude() && address.hasLongitude()) {
             listener.displayMap(map);
         }
         else {
             // Asks for at most one match, looked up from the postal code alone.
             geocoder.getFromLocationName(address.getPostalCode(), 1, new GeocodeService.ResultHandler() {
				
				@Override
				public void handleGeocodeResult(List<Address> results) {
					// With no results the host is told of a geocode failure, so it can stop its
					// spinner.
					if (results.size() > 0) {
						final Address geocodeResult = results.get(0);
						// Runs the coordinate update and the host callback on the main-thread
						// executor, so the host touches the map and its views there whatever
						// thread delivered the result.
						mainThreadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								address.setLatitude(geocodeResult.getLatitude());
								address.setLongitude(geocodeResult.getLongitude());
								
								listener.displayMap(map);
							}
						});
					}
					else {
						mainThreadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								listener.handleGeocodeFailure(new IOException("No geocode results for postal code"));
							}
						});
					}
				}
				
				@Override
				public void handleGeocodeFailure(IOException ex) {
					// Passes the service's exception to the host unchanged.
					listener.handleGeocodeFailure(ex);
				}
			});
         }
	}
}
