/*
 * Shows stockists as map markers and reports map movements to a listener, which is the parent
 * fragment or, failing that, the host activity. Its fields come from the creation arguments the
 * first time and from the saved bundle after recreation. The camera is placed once, in this order
 * of preference: the saved position, the search location, the user's location after the location
 * client connects, or the first stockist with coordinates. Stockists without coordinates are
 * geocoded by postcode before they get a marker. hasPositionedMap and
 * isMovingMapPositionAutomatically tell camera moves made by the code apart from moves made by the
 * user. Only user moves, after a one-second pause, send the camera target and a radius to the
 * listener, and updateStockists then takes the new list and redraws the markers.
 */
package com.norsazo.cooper.stockist;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Threading;
import com.norsazo.cooper.infrastructure.GeocodeService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.base.Splitter;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class StockistMapFragment extends SupportMapFragment implements SelectStockistFragment,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "StockistMapFragment";

    /**
     * These four keys are used both for the creation arguments and for the saved instance state,
     * so onCreate can read either bundle the same way.
     */
    private static final String SHOW_USER_LOCATION_EXTRA = "com.norsazo.cooper.SHOW_USER_LOCATION";
    private static final String STOCKISTS_ARRAY_EXTRA = "com.norsazo.cooper.STOCKISTS_ARRAY";
    private static final String SEARCH_LOCATION_EXTRA = "com.norsazo.cooper.SEARCH_LOCATION";
    private static final String LAST_CAMERA_POSITION_EXTRA = "com.norsazo.cooper.LAST_CAMERA_POSITION";

    private FusedLocationProviderClient fusedLocationClient;
    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    private CameraPosition lastCameraPosition;
    /**
     * The pending delayed search; each camera change cancels the previous one before posting its
     * own.
     */
    private Runnable findStockistsRunnable;

    private ArrayList<Stockist> stockists;
    private GeoLocation searchLocation;
    private Boolean showUserLocation;
    /**
     * Two-way map: info-window clicks look up the stockist by marker, and addStockistToMap uses
     * containsValue to skip stockists that already have a marker, since a HashBiMap rejects a
     * value that is already present.
     */
    private final HashBiMap<Marker, Stockist> markers = HashBiMap.create();
    /**
     * Once true, the first stockist no longer moves the camera, and user camera changes may start
     * searches.
     */
    private Boolean hasPositionedMap = false;
    /**
     * True when the next camera change comes from code or a marker tap, so that change starts no
     * search. It starts true so the first camera event after the map loads is ignored, and
     * onCameraChange clears it after every change.
     */
    private Boolean isMovingMapPositionAutomatically = true;

    @Inject
    GeocodeService geocoder;
    @Threading.MainThread
    @Inject
    Executor mainThreadExecutor;

    /**
     * A no-op listener until onAttach finds one and again after onDetach, so callbacks outside
     * that window are dropped.
     */
    private StockistMapFragmentListener mapFragmentListener = DUMMY_LISTENER;

    /**
     * Packs the creation state into arguments so that onCreate can restore it the same way it
     * restores saved state.
     */
    public static StockistMapFragment newInstance(boolean showUserLocation,
                                                  ArrayList<Stockist> stockists,
                                                  GeoLocation location) {
        StockistMapFragment fragment = new StockistMapFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_USER_LOCATION_EXTRA, showUserLocation);
        args.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, stockists);
        args.putParcelable(SEARCH_LOCATION_EXTRA, location);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A nested fragment only ever takes its parent as listener; if the chosen host does not
        // implement the interface, the no-op listener stays.
        if (getParentFragment() == null) {
            if (context instanceof StockistMapFragmentListener) {
                mapFragmentListener = (StockistMapFragmentListener) context;
            }
        } else {
            if (getParentFragment() instanceof StockistMapFragmentListener) {
                mapFragmentListener = (StockistMapFragmentListener) getParentFragment();
            }
        }
        // The clients are rebuilt on each attach; connecting googleApiClient in onStart is what
        // leads to onConnected.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mapFragmentListener = DUMMY_LISTENER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle savedState = null;
        // On first creation the fields come from the arguments, and on recreation from the bundle
        // that onSaveInstanceState filled.
        if (savedInstanceState == null) {
            Log.d(TAG, "Using fragment arguments for field variables.");
            savedState = getArguments();
        } else {
            Log.d(TAG, "Using saved instance state for field variables.");
            savedState = savedInstanceState;
        }
        if (savedState != null) {
            // A missing key yields false or null; lastCameraPosition is only ever present in saved
            // state, so it is null on first creation.
            this.showUserLocation = savedState.getBoolean(SHOW_USER_LOCATION_EXTRA);
            this.stockists = savedState.getParcelableArrayList(STOCKISTS_ARRAY_EXTRA);
            this.searchLocation = savedState.getParcelable(SEARCH_LOCATION_EXTRA);
            this.lastCameraPosition = savedState.getParcelable(LAST_CAMERA_POSITION_EXTRA);
        }
        // The fragment's own keys are removed so that super.onCreate receives the bundle without
        // them.
        if (savedInstanceState != null) {
            savedInstanceState.remove(SHOW_USER_LOCATION_EXTRA);
            savedInstanceState.remove(STOCKISTS_ARRAY_EXTRA);
            savedInstanceState.remove(SEARCH_LOCATION_EXTRA);
            savedInstanceState.remove(LAST_CAMERA_POSITION_EXTRA);
        }
        super.onCreate(savedInstanceState);
        // Supplies geocoder and mainThreadExecutor, which addStockistsToMap needs once onMapReady
        // runs.
        CooperApplication.get(getActivity()).inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean(SHOW_USER_LOCATION_EXTRA, showUserLocation);
        outstate.putParcelableArrayList(STOCKISTS_ARRAY_EXTRA, stockists);
        outstate.putParcelable(SEARCH_LOCATION_EXTRA, searchLocation);
        outstate.putParcelable(LAST_CAMERA_POSITION_EXTRA, lastCameraPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives asynchronously; until then map is null, and refreshStockists,
        // updateStockists, addStockistToMap and findStockistsAtPosition check for that before
        // using it.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMyLocationEnabled(showUserLocation);
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMyLocationButtonClickListener(this);

        // A restored camera wins: hasPositionedMap then stops both the search-location move below
        // and the first-stockist move.
        if (lastCameraPosition != null) {
            Log.d(TAG, "Restoring previous camera position");
            map.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
            hasPositionedMap = true;
        }
        if (!showUserLocation && searchLocation != null) {
            LatLng latlng = new LatLng(searchLocation.getLatitude(), searchLocation.getLongitude());
            // The green search marker is not put in markers, so refreshStockists leaves it on the
            // map.
            map.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_GREEN)));
            if (!hasPositionedMap) {
                Log.d(TAG, "Positioning map on search location");
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10));
                hasPositionedMap = true;
            }
        }
        if (stockists != null) {
            addStockistsToMap();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location client is connected only when the user's location is shown; onConnected
        // then does the positioning.
        if (showUserLocation) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * Keeps the current list and asks the listener for stockists around the current camera;
     * replacement markers arrive through updateStockists.
     */
    public void refreshStockists() {
        if (map == null) {
            return;
        }
        // Clear the map
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        findStockistsAtPosition(map.getCameraPosition());
    }

    @Override
    public void updateStockists(ArrayList<Stockist> newStockists, GeoLocation searchLocation,
                                boolean changedFromList) {
        Log.d(TAG, "Received new Stockists - processing");
        stockists = Lists.newArrayList(newStockists);
        // When the change came from the list, the camera jumps to the search location and the
        // resulting camera change is ignored. Otherwise hasPositionedMap stays true, so the camera
        // stays where the user put it and the next user move searches again. If the map or the
        // search location is missing while changedFromList is true, hasPositionedMap stays false
        // and the first stockist positions the map.
        isMovingMapPositionAutomatically = changedFromList;
        hasPositionedMap = !changedFromList;

        if (map != null && searchLocation != null && changedFromList) {
            LatLng position = new LatLng(searchLocation.getLatitude(), searchLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
            hasPositionedMap = true;
        }
        if (map != null) {
            // Existing markers are not cleared here; stockists that are already mapped are skipped
            // in addStockistToMap.
            addStockistsToMap();
        }
    }

    private void addStockistsToMap() {
        Log.d(TAG, "Adding stockists to map");
        for (final Stockist stockist : stockists) {
            Address address = stockist.getAddress();
            if (address.hasLatitude() && address.hasLongitude()) {
                addStockistToMap(stockist);
            } else {
                // Geocode the stockist and add to map
                geocoder.getFromLocationName(address.getPostalCode(), 1, new GeocodeService.ResultHandler() {
                    @Override
                    public void handleGeocodeResult(List<Address> results) {
                        // An empty geocode result leaves that stockist off the map, without an
                        // error.
                        if (results.size() > 0) {
                            final Address result = results.get(0);
                            // The coordinates and the marker are applied through
                            // mainThreadExecutor. The contains check drops stockists that a later
                            // updateStockists has replaced in the meantime.
                            mainThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    address.setLatitude(result.getLatitude());
                                    address.setLongitude(result.getLongitude());
                                    if (stockists.contains(stockist)) {
                                        addStockistToMap(stockist);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void handleGeocodeFailure(IOException e) {
                        Log.e(TAG, "Failed to geocode the stockist", e);
                    }
                });
            }
        }
    }

    private void addStockistToMap(final Stockist stockist) {
        if (map == null) {
            return;
        }
        // When nothing else has placed the camera, the first stockist added centres it at zoom 10.
        if (!hasPositionedMap) {
            Log.d(TAG, "Positioning map on first stockist");
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(stockist.getAddress().getLatitude(), stockist.getAddress().getLongitude()), 10));
            hasPositionedMap = true;
        }
        if (markers.containsValue(stockist)) {
            return;
        }
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(stockist.getAddress().getLatitude(),
                        stockist.getAddress().getLongitude()))
                .title(stockist.getName())
                .snippet(stockist.getSubtitle()));
        markers.put(marker, stockist);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Stockist stockist = markers.get(marker);
        mapFragmentListener.onShowStockistDetail(stockist);

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // With permission already granted, it returns false so the map's default my-location
        // behaviour runs.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning true consumes the button press until permission arrives; the code must
            // match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionRequestCodes.STOCKIST_MAP_REQUEST_LOCATION);
            return true;
        }
        return false;
    }

    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {
        // Recorded for every change, so onSaveInstanceState always stores the latest camera.
        lastCameraPosition = cameraPosition;
        // Debounce: each user move cancels the pending search and schedules a new one 1000 ms
        // later for its own position. Three moves within a second therefore give one search, at
        // the last position.
        if (hasPositionedMap && !isMovingMapPositionAutomatically) {
            Log.d(TAG, "Camera change - searching for new stockists");
            if (getView() != null) {
                getView().removeCallbacks(findStockistsRunnable);
            }
            findStockistsRunnable = new Runnable() {
                @Override
                public void run() {
                    findStockistsAtPosition(cameraPosition);
                }
            };
            getView().postDelayed(findStockistsRunnable, 1000);
        }
        // Cleared after every change, so the change after an automatic move counts as a user move.
        isMovingMapPositionAutomatically = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("PERMISSION", "Got permission result with requestCode " + requestCode);
        if (requestCode == PermissionRequestCodes.STOCKIST_MAP_REQUEST_LOCATION) {
            // The request code matches the one used in onMyLocationButtonClick. On a grant it
            // turns on the location layer and sets showUserLocation so it is saved, then animates
            // to the last known location if there is one; a null location leaves the camera alone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (map != null) {
                    map.setMyLocationEnabled(true);
                    showUserLocation = true;
                    fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                        if (location != null) {
                            LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                            map.animateCamera(CameraUpdateFactory.newLatLng(myPosition));
                        }
                    });
                }
            }
        }
    }

    private void findStockistsAtPosition(CameraPosition cameraPosition) {
        if (map == null) {
            return;
        }
        // Measures the diagonal of the visible region in metres and halves it in km; a 12,000 m
        // diagonal gives a radius of 6.0.
        float[] distanceInMeters = new float[1];
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        Location.distanceBetween(visibleRegion.farLeft.latitude, visibleRegion.farLeft.longitude, visibleRegion.nearRight.latitude, visibleRegion.nearRight.longitude,
                distanceInMeters);
        float radius = distanceInMeters[0] / 2000.0f; // Get the radius in KM not M
        mapFragmentListener.onMapMovedToLocation(cameraPosition.target.latitude,
                cameraPosition.target.longitude, radius);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the default marker behaviour, which moves the camera to the
        // marker; the flag keeps that move from starting a search.
        isMovingMapPositionAutomatically = true;
        return false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Position map on user's location on first connection
        if (showUserLocation && lastCameraPosition == null && map != null) {
            Log.d(TAG, "Positioning map on user's location");
            // getLastLocation completes later, but the two lines after this chain run at once, so
            // hasPositionedMap is set and the search uses the camera as it is at connect time.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            final LatLng myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 10));
                        }
                    })
                    .addOnFailureListener(e -> {
                        // Fallback bounds come from a string resource of four comma-separated
                        // numbers: south-west latitude and longitude, then north-east latitude and
                        // longitude, fitted with no padding.
                        String defaultLocation = getResources().getString(R.string.defaultMapLocation);
                        List<String> strings = Lists.newArrayList(Splitter.on(",").split(defaultLocation));
                        LatLngBounds latLngBounds = new LatLngBounds(
                                new LatLng(Double.parseDouble(strings.get(0)), Double.parseDouble(strings.get(1))),
                                new LatLng(Double.parseDouble(strings.get(2)), Double.parseDouble(strings.get(3)))
                        );
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                    });
            hasPositionedMap = true;
            findStockistsAtPosition(map.getCameraPosition());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Implemented by the host: it receives search requests for the camera target with a radius in
     * km, and the stockist behind a tapped info window.
     */
    public interface StockistMapFragmentListener {
        void onMapMovedToLocation(double latitude, double longitude, float radius);

        void onShowStockistDetail(Stockist stockist);
    }

    /**
     * Null-object listener that silently drops both callbacks.
     */
    private static final StockistMapFragmentListener DUMMY_LISTENER = new StockistMapFragmentListener() {
        @Override
        public void onMapMovedToLocation(double latitude, double longitude, float radius) {

        }

        @Override
        public void onShowStockistDetail(Stockist stockist) {

        }
    };

}
