/*
 * Keeps one process-wide record of the device's place, seeded from the "<package>_location" shared
 * preferences and refreshed from a LocationDelegate. Callers register PlaceListeners through
 * startUpdates and stopUpdates, whose request type indexes requestCounts: types 1 and 2 keep
 * continuous updates running, and only type 2 may open the permission screen. Without permission
 * the instance waits on EventBus for a PermissionResult and resumes tracking when location is
 * granted. Each delegate fix passes through onLocationChanged and isBetterLocation into setPlace,
 * and the updateNameAndLocation override saves the accepted place, calls every listener and sends
 * a broadcast limited to this package.
 */
package name.raltelio.common.geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.ContextCompat;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import name.raltelio.common.BaseApp;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.PermissionResult;
import name.raltelio.common.ResourcePrefs;
import name.raltelio.common.geo.LocationUtils.PlaceListener;
import name.raltelio.common.spacetime.AppStringIds;

/**
 * Access and persistence for the current device's coordinates, delegating to a LocationDelegate
 * (requires the app to hold ACCESS_FINE_LOCATION).
 */
@SuppressLint("ParcelCreator")
public class DeviceLocation extends NamedPlace implements PlaceListener {
    private static final BaseApp.LogState debugConfig = BaseApp.logState;
    @SuppressLint("StaticFieldLeak")
    private static DeviceLocation instance;

    /**
     * Holds the application context, because the constructor converts any other context, so the
     * static instance keeps no activity or receiver.
     */
    private Context context;
    private SharedPreferences prefs;
    private LocationDelegate locationSource;
    /**
     * Used as a concurrent set: only the keys matter and the value is always 0, so
     * broadcastLocation can drop a failing listener while iterating.
     */
    private final static Map<PlaceListener, Integer> listeners = new ConcurrentHashMap<>();
    /**
     * Counts distinct listeners per request type, indexed by the requestType passed to
     * startUpdates and stopUpdates, so that argument must be 0, 1 or 2. Index 0 is counted, but
     * neither hasActiveRequests nor startTracking reads it.
     */
    private static int[] requestCounts = new int[3];

    private DeviceLocation(Context context) {
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();    // serve the app, not a receiver or activity
        }
        this.context = context;
        // Publishes the application context for NamedPlace.updateNameAndLocation, which passes
        // BaseApp.instance to resolveName for reverse-geocoding lookups.
        BaseApp.instance = context;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static String getPrefsName(Context context) {
        return context.getPackageName()+"_location";
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasLocationPermission(Context context) {
        int state = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return state == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Synchronized so only one instance is built; init then loads the stored place with force and
     * asks the delegate for a fresh fix.
     */
    public static synchronized DeviceLocation getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLocation(context);
            instance.init();
        }
        return instance;
    }

    /**
     * An existing instance reloads preferences without force, so a stored point within
     * Defaults.sampleRate metres of the held one keeps the held location; a new fix is then
     * requested.
     */
    public static synchronized DeviceLocation refresh(Context context) {
        DeviceLocation instance = DeviceLocation.instance;
        if (instance == null) {
            instance = getInstance(context);
        } else {
            instance.loadFromPrefs(false);
            instance.requestLocation();
        }
        return instance;
    }

    public static void requestPermission(Context context) {
        if (debugConfig.enabled) Log.d("DeviceLocation", "requestPermission");
        final ResourcePrefs prefs = new ResourcePrefs(context);
        // The rationale screen is launched only while ResourcePrefs has no mark for fine location,
        // so calls made after the request is marked do nothing.
        if (!PermissionRequestor.isRequestMarked(prefs, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Intent i = new Intent(context, PermissionRequestor.class).putExtra("rationale", context.getString(AppStringIds.location_rationale));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
            // Activity caller instead suppresses the transition animation.
            if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    private void broadcastLocation() {
        if (debugConfig.enabled) Log.d("DeviceLocation", "broadcastLocation: " + getLocation());
        // A listener that throws is removed and the rest are still called; the ConcurrentHashMap
        // iterator tolerates the removal.
        for (PlaceListener listener : listeners.keySet()) {
            try {
                listener.onLocationChanged(this);
            } catch (Exception e) {
                e.printStackTrace();
                listeners.remove(listener);
            }
        }
        // Its KEY_LOCATION_CHANGED extra is a copy of the held location, or null when none is
        // held.
        String action = context.getPackageName() + ".action.GEO_LOCATION_CHANGE";
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, getLocation()));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private synchronized DeviceLocation startTracking() {
        if (prefs == null) {
            prefs = DeviceLocation.getPrefs(context);
        }
        if (hasLocationPermission(context)) {
            // With permission, continuous updates start only when a type 1 or type 2 request is
            // registered.
            if (requestCounts[2] + requestCounts[1] > 0) {
                startLocationUpdates();
            }
        } else {
            // Checked first because EventBus rejects registering the same subscriber twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);    // wait for the permission result
            }
            // Only type 2 requests may bring up the permission screen; other types just wait for a
            // later grant.
            if (requestCounts[2] > 0) {
                requestPermission(context);
            }
        }
        return this;
    }

    private void init() {
        prefs = getPrefs(context);
        loadFromPrefs(true);
        requestLocation();
    }

    /**
     * Creates a new delegate on every call, after stopping the old one's updates. A cached last
     * location is used at once; the code subscribes to updates when there is none or while
     * updates are being tracked.
     */
    public void requestLocation() {
        if (hasLocationPermission(context)) {
            // The old delegate's updates are removed before it is replaced, so it stops calling
            // onLocationChanged.
            stopLocationUpdates();
            locationSource = LocationDelegate.create(context);
            Location newLocation = locationSource.getLastLocation();
            if (newLocation != null) {
                // The cached fix goes straight to setLocation without isBetterLocation, so it
                // replaces the held place whenever the two are at least Defaults.sampleRate metres
                // apart, and that move clears the name for a new lookup.
                setLocation(newLocation, false);
            }
            // Updates are requested when there is no cached fix, or while a type 1 or type 2
            // request is active.
            if (newLocation == null || hasActiveRequests()) {
                locationSource.requestUpdates(this, true);
            }
        } else {
            if (debugConfig.enabled) Log.w("DeviceLocation", "App doesn't have location permission");
            if (requestCounts[2] > 0) {
                requestPermission(context);
            }
        }
    }

    /**
     * Type 0 is excluded, so a listener registered only with type 0 never keeps updates running.
     */
    private boolean hasActiveRequests() {return requestCounts[1] + requestCounts[2] > 0;}

    private DeviceLocation startLocationUpdates() {
        // requestLocation creates the delegate, or leaves it null when permission is missing, in
        // which case nothing is requested here.
        if (locationSource == null) {
            requestLocation();
        }
        if (locationSource != null) {
            locationSource.requestUpdates(this, true);
        }
        return this;
    }

    private DeviceLocation stopLocationUpdates() {
        if (locationSource != null) {
            locationSource.removeUpdates(this);
        }
        return this;
    }

    /** Stops the location updates and the permission wait once the local clock is deleted. */
    public void release() {
        stopLocationUpdates();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Discard the last location and acquire a new one. */
    public void resetLocation() {
        // Without permission nothing is cleared. When a place was held, clearing goes through the
        // updateNameAndLocation override, which removes the stored keys and broadcasts the null
        // location before a new fix is requested.
        if (hasLocationPermission(context)) {
            this.setLocation((Location) null, false);
            requestLocation();
        }
    }

    public NamedPlace saveLocation() {
        Location location = getLocation();
        if (debugConfig.enabled) Log.d("DeviceLocation", "saveLocation: "+location);
        SharedPreferences.Editor editor = prefs.edit();

        // With no location all three keys are removed, which loadFromPrefs later reads as the 999
        // default and clears the place.
        if (location == null) {
            editor.remove("provider").remove("latitude").remove("longitude");
        } else {
            // Coordinates are stored as strings and parsed back by loadFromPrefs with
            // Double.parseDouble.
            editor.putString("provider", this.getProvider())
                    .putString("latitude", String.valueOf(location.getLatitude()))
                    .putString("longitude", String.valueOf(location.getLongitude()));
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a reader in this process sees the new values immediately.
        editor.apply();
        return this;
    }

    public NamedPlace saveName() {
        if (debugConfig.enabled) Log.d("DeviceLocation", "saveName: " + getName());
        SharedPreferences.Editor editor = prefs.edit();
        // A blank name removes "placename" rather than storing an empty string.
        if (this.hasName()) {
            editor.putString("placename", this.getName());
        } else {
            editor.remove("placename");
        }
        editor.apply();
        return this;
    }

    @Subscribe public void onEvent(PermissionResult permission) {
        // Fine and coarse results both count; a result for any other permission leaves the
        // subscription in place.
        if (permission.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.getPermissionName().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (permission.getResult() == PackageManager.PERMISSION_GRANTED) {
                startTracking();
            }
            // The subscription ends after the first location result, granted or denied, so a later
            // grant is noticed only after startTracking registers again.
            EventBus.getDefault().unregister(this);
        }
    }

    public static void stopUpdates(Context context, PlaceListener listener, int requestType) {
        if (debugConfig.enabled) Log.d("DeviceLocation", "stopUpdates: " + listener);
        listeners.remove(listener);
        // Floored at zero: with requestCounts[2] at 1, two stopUpdates calls leave it at 0.
        requestCounts[requestType] = Math.max(0, requestCounts[requestType] - 1);
        // When no type 1 or type 2 request remains the delegate stops; getInstance creates and
        // initialises the instance if none exists yet.
        if (requestCounts[2] + requestCounts[1] <= 0) {
            DeviceLocation instance = DeviceLocation.getInstance(context);
            instance.stopLocationUpdates();
        }
        // With no listeners left nothing waits for a permission result, so the EventBus
        // subscription is dropped.
        if (listeners.isEmpty()) {
            EventBus bus = EventBus.getDefault();
            DeviceLocation instance = getInstance(context);
            if (bus.isRegistered(instance)) {
                bus.unregister(instance);
            }
        }
    }

    public static DeviceLocation startUpdates(Context context, PlaceListener listener, int requestType) {
        if (debugConfig.enabled) Log.d("DeviceLocation", "startUpdates: " + listener);
        // A listener already present doesn't bump any count, even under another type: registering
        // the same listener twice with type 2 leaves requestCounts[2] at 1, and one stopUpdates
        // brings it back to 0.
        if (!listeners.containsKey(listener)) {
            requestCounts[requestType]++;
        }
        listeners.put(listener, 0); // track each listener only once
        DeviceLocation instance = DeviceLocation.getInstance(context);
        // Runs on every call, so each registration re-checks permission and starts updates when a
        // type 1 or 2 request is active.
        instance.startTracking();
        return instance;
    }

    @Override public void onNameChanged(String name) {
        // super stores the name and notifies name listeners first; saveName then persists what the
        // lookup found.
        super.onNameChanged(name);
        if (debugConfig.enabled) Log.d("DeviceLocation", "onReverseGeocodeCompleted: " + name);
        this.saveName();
    }

    @Override public void onLocationChanged(NamedPlace place) {
        // With a type 1 or 2 request active, isBetterLocation uses a 2-minute age window instead
        // of 15 minutes; a fix 5 minutes newer but 300 m less accurate is accepted only while such
        // a request is active.
        if (LocationUtils.isBetterLocation(this.getLocation(), place.getLocation(), hasActiveRequests())) {
            setPlace(place, false);
        }
    }

    @Override
    protected boolean updateNameAndLocation(String name, Location location, boolean force) {
        // Saving and broadcasting happen only when the base class reports a moved location, a new
        // name or a forced update, so repeated identical fixes cause no writes or broadcasts.
        if (super.updateNameAndLocation(name, location, force)) {
            saveName();
            saveLocation();
            broadcastLocation();
            return true;
        }
        return false;
    }

    private void loadFromPrefs(boolean force) {
        // 999 lies outside any valid latitude or longitude, so it marks a missing or unparseable
        // value.
        double latitude = 999d, longitude = 999d;
        try {
            latitude = Double.parseDouble(prefs.getString("latitude", "999"));
        } catch (Exception e) { /* use default */ }
        try {
            longitude = Double.parseDouble(prefs.getString("longitude", "999"));
        } catch (Exception e) {  /* use default */ }

        String provider = null;
        if (latitude != 999d && longitude != 999d) {
            if (debugConfig.enabled) Log.v("DeviceLocation", "loaded location from preference: " + latitude + ", " + longitude);
            // A stored place without a provider gets "prefs".
            provider = prefs.getString("provider", "prefs");
        }
        if (latitude != 999d && longitude != 999d) {
            String storedName = prefs.getString("placename", null);
            // The rebuilt Location carries no fix time, so a live fix compared in
            // onLocationChanged is far newer than the age window and replaces it.
            setPlace(new NamedPlace(storedName, LocationUtils.createLocation(latitude, longitude, provider)), force);
        }
        // If either coordinate is missing the held place is cleared, even when the other one was
        // stored.
        if (latitude == 999d || longitude == 999d) {
            clearLocation();
        }
        if (debugConfig.enabled) Log.d("DeviceLocation", "loadFromPrefs: " + this);
    }

}
