/*
 * Stand-in for Google Play services, its map renderer and its location service, which these
 * machines lack (test class path). Robolectric shadows: under Check the app's Play services check
 * answers SUCCESS; under MapFragment, SupportMapFragment.getMapAsync hands over a GoogleMap built
 * on a proxy of the maps module's IGoogleMapDelegate, which keeps the markers added, the camera and
 * the listeners set, and calls those listeners when a run taps a marker, its info window or the
 * my-location button, or drags the map; the fragment's own view is an empty frame.
 * CameraUpdateFactory and BitmapDescriptorFactory get delegates as the maps module gives them when
 * it starts. Nothing is drawn. Under ApiClient the API client that GoogleApiClient.Builder builds
 * connects at once (its connection callbacks' onConnected); under FusedLocation the fused location
 * provider's last location is the device's last known one, from its LocationManager. A run asks
 * for a device with Play services with @Config(shadows = {PlayServicesStandIn.Check.class,
 * PlayServicesStandIn.MapFragment.class}), adding ApiClient and FusedLocation for its location.
 * The maps module's marker and factory interfaces and the API client are obfuscated: the names
 * below are those of play-services-maps 19.0.0 (zzah.zzo is Marker.remove, zzg its hashCode, zzE
 * its equals) and play-services-base 18.5.0 (zabe, the client that the builder builds).
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.UnaryOperator;

public final class PlayServicesStandIn {

    private PlayServicesStandIn() {
    }

    /** The Play services check: installed and up to date. */
    @Implements(GooglePlayServicesUtil.class)
    public static class Check {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS here; Play services reports other codes where it is missing, disabled
            // or out of date.
            return ConnectionResult.SUCCESS;
        }
    }

    /** A map fragment whose map is a StandInMap, handed over on the main thread; its view is empty. */
    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        private StandInMap map;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An empty frame, where SupportMapFragment shows a map view.
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (self, method, args) -> ObjectWrapper.wrap(cameraUpdate(method.getName(), args))));
            BitmapDescriptorFactory.zza(proxy(zzi.class, (self, method, args) -> ObjectWrapper.wrap(args == null ? method.getName() : args[0])));
            if (map == null) {
                map = new StandInMap();
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map.googleMap));
        }
    }

    /**
     * The API client: it keeps the connection callbacks it is built with (the client's own state is
     * not set up); connect() calls their onConnected on the main thread, as a connection that
     * succeeds does, unless disconnect() came first.
     */
    @Implements(zabe.class)
    public static class ApiClient {
        private List<GoogleApiClient.ConnectionCallbacks> callbacks;
        private boolean connected;

        @Implementation
        protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
                GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> clientBuilder, Map<?, ?> apis,
                List<GoogleApiClient.ConnectionCallbacks> callbacks, List<?> failedListeners, Map<?, ?> clients,
                int autoManageId, int signInMode, ArrayList<?> apiHolders) {
            this.callbacks = callbacks;
        }

        @Implementation
        protected void connect() {
            connected = true;
            // Every connect succeeds here, and onConnectionFailed or onConnectionSuspended are
            // never called, as a real client may.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (GoogleApiClient.ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    if (connected) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }
    }

    /** The fused location provider: its last location, a completed task. */
    @Implements(LocationServices.class)
    public static class FusedLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return proxy(FusedLocationProviderClient.class, (self, method, args) ->
                    "getLastLocation".equals(method.getName()) ? Tasks.forResult(lastKnownLocation(activity)) : null);
        }
    }

    /** The device's newest fix that its LocationManager holds, of any provider; null where it has none. */
    static Location lastKnownLocation(Context context) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locations.getAllProviders()) {
            Location fix = locations.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /** The map that this fragment (a SupportMapFragment) asked for; null before it asked. */
    public static StandInMap map(SupportMapFragment fragment) {
        return ((MapFragment) Shadow.extract(fragment)).map;
    }

    /** A camera update: how it changes the camera. */
    private static UnaryOperator<CameraPosition> cameraUpdate(String name, Object[] args) {
        switch (name) {
            case "newCameraPosition":
                return camera -> (CameraPosition) args[0];
            case "newLatLng":
                return camera -> new CameraPosition((LatLng) args[0], camera.zoom, camera.tilt, camera.bearing);
            case "newLatLngZoom":
                return camera -> new CameraPosition((LatLng) args[0], (Float) args[1], camera.tilt, camera.bearing);
            case "newLatLngBounds": {
                // the zoom at which the bounds' wider side spans the world's 360 degrees halved that often
                LatLngBounds bounds = (LatLngBounds) args[0];
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
                // Padding and view size are ignored and tilt and bearing reset, unlike the maps
                // module, which fits the bounds to the view.
                return camera -> new CameraPosition(bounds.getCenter(), (float) (Math.log(360 / span) / Math.log(2)), 0, 0);
            }
            default:
                // Zoom steps, scrolls and the like throw here; the maps module supports them.
                throw new UnsupportedOperationException("The stand-in map has no camera update " + name);
        }
    }

    /**
     * An object of the interface answered by the handler; the Object methods answer for the proxy
     * itself, and a null answer where a primitive is due is that primitive's zero.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                default:
                    Object answered = answer.invoke(self, method, args);
                    Class<?> returned = method.getReturnType();
                    if (answered == null && returned.isPrimitive() && returned != void.class) {
                        return returned == boolean.class ? false : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returned, 1), 0);
                    }
                    return answered;
            }
        }));
    }

    /** The map: its markers, camera and listeners. */
    public static final class StandInMap implements InvocationHandler {
        final GoogleMap googleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
        /** Each listener set, by its setter's name, with the maps module's interface it came as. */
        private final HashMap<String, Object[]> listeners = new HashMap<>();
        private final LinkedHashMap<Object, MarkerOptions> markers = new LinkedHashMap<>();
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private Object infoWindowShown;
        private boolean myLocationEnabled;

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.startsWith("setOn")) {
                listeners.put(name, new Object[] {args[0], method.getParameterTypes()[0]});
                return null;
            }
            switch (name) {
                case "getCameraPosition":
                    return camera;
                case "setMyLocationEnabled":
                    myLocationEnabled = (Boolean) args[0];
                    return null;
                case "moveCamera":
                case "animateCamera":
                    move((IObjectWrapper) args[0]);
                    return null;
                case "addMarker":
                    Object marker = proxy(zzah.class, this::answerMarker);
                    markers.put(marker, (MarkerOptions) args[0]);
                    return marker;
                case "getUiSettings":
                    // Every setting is dropped and every getter answers false.
                    return proxy(IUiSettingsDelegate.class, (settings, setting, values) -> null);
                case "getProjection":
                    return proxy(IProjectionDelegate.class, (projection, question, values) ->
                            "getVisibleRegion".equals(question.getName()) ? visibleRegion() : null);
                default:
                    return null;
            }
        }

        private Object answerMarker(Object marker, Method method, Object[] args) {
            switch (method.getName()) {
                case "zzo": // remove
                    markers.remove(marker);
                    return null;
                case "zzg": // hashCode
                    return System.identityHashCode(marker);
                case "zzE": // equals
                    return marker == args[0];
                default:
                    // Other marker calls, such as its position or title, answer null or zero here,
                    // unlike a real marker.
                    return null;
            }
        }

        private void move(IObjectWrapper update) {
            UnaryOperator<CameraPosition> change = ObjectWrapper.unwrap(update);
            camera = change.apply(camera);
            CameraPosition moved = camera;
            // Only the camera change listener is called; move and idle listeners are kept but
            // never called.
            new Handler(Looper.getMainLooper()).post(() -> call("setOnCameraChangeListener", moved));
        }

        /** The world is 360 degrees wide at zoom 0 and half as wide at each further level. */
        private VisibleRegion visibleRegion() {
            // A square in degrees, ignoring the view's size and the projection: zoom 2 gives 45
            // degrees either side of the target.
            double half = 180 / Math.pow(2, camera.zoom);
            LatLng target = camera.target;
            LatLng nearLeft = new LatLng(target.latitude - half, target.longitude - half);
            LatLng farRight = new LatLng(target.latitude + half, target.longitude + half);
            return new VisibleRegion(nearLeft, new LatLng(nearLeft.latitude, farRight.longitude),
                    new LatLng(farRight.latitude, nearLeft.longitude), farRight, new LatLngBounds(nearLeft, farRight));
        }

        /** Calls the listener set with this setter, if any; answers its answer. */
        private Object call(String setter, Object... args) {
            Object[] listener = listeners.get(setter);
            if (listener == null || listener[0] == null) {
                return null;
            }
            try {
                return ((Class<?>) listener[1]).getDeclaredMethods()[0].invoke(listener[0], args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }

        /** The options of the markers shown, in the order added. */
        public List<MarkerOptions> markers() {
            return new ArrayList<>(markers.values());
        }

        public CameraPosition camera() {
            return camera;
        }

        /** Whether the info window of the marker at this position shows. */
        public boolean infoWindowShown(int position) {
            return infoWindowShown != null && infoWindowShown == marker(position);
        }

        /**
         * Taps the marker at this position: its listener answers; where it leaves the tap to the
         * map, the marker's info window shows and the camera moves to it.
         */
        public void tapMarker(int position) {
            Object marker = marker(position);
            if (!Boolean.TRUE.equals(call("setOnMarkerClickListener", marker))) {
                infoWindowShown = marker;
                drag(markers.get(marker).getPosition());
            }
        }

        /** Drags the map until the camera is on this position. */
        public void drag(LatLng to) {
            move(ObjectWrapper.wrap((UnaryOperator<CameraPosition>) camera -> new CameraPosition(to, camera.zoom, camera.tilt, camera.bearing)));
        }

        /**
         * Taps the my-location button, which the map shows only where my location is enabled: its
         * listener answers; where it leaves the tap to the map, the camera goes to the device's
         * position, if it has one.
         */
        public void tapMyLocationButton() {
            if (!myLocationEnabled) {
                throw new IllegalStateException("The map shows no my-location button");
            }
            if (!Boolean.TRUE.equals(call("setOnMyLocationButtonClickListener"))) {
                Location here = lastKnownLocation(RuntimeEnvironment.getApplication());
                if (here != null) {
                    drag(new LatLng(here.getLatitude(), here.getLongitude()));
                }
            }
        }

        /** Taps the info window of the marker at this position. */
        public void tapInfoWindow(int position) {
            call("setOnInfoWindowClickListener", marker(position));
        }

        private Object marker(int position) {
            return new ArrayList<>(markers.keySet()).get(position);
        }
    }
}
