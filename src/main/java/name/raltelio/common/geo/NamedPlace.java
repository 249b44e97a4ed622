/*
 * Holds a place as an optional display name plus an optional Location, parcelable, with listeners
 * told when the name changes. updateNameAndLocation replaces the location only when forced or
 * moved by at least Defaults.sampleRate metres, taking the given name on a move (null through
 * setLocation), then either notifies name listeners or starts a reverse-geocoding lookup through
 * resolveName. Lookups run on a background task and report back through onNameChanged;
 * nameUnavailable blocks further lookups after one finds nothing, until an update with an empty
 * name resets it. lastName records the name last seen so listeners hear only real changes.
 */
package name.raltelio.common.geo;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.geo.LocationUtils.NameListener;

public class NamedPlace implements Parcelable, NameListener {
    private static final BaseApp.LogState debugConfig = BaseApp.logState;
    /**
     * Set whenever onNameChanged brings an empty name, including a lookup that found nothing;
     * resolveName then starts no lookup.
     */
    boolean nameUnavailable = false;
    private String name;
    private Location location;
    /**
     * The name as of the last change check; onNameChanged and updateNameAndLocation compare
     * against it so an unchanged name is not rebroadcast.
     */
    private String lastName;

    /**
     * Used as a concurrent set with value 0, so broadcastName can remove a throwing listener while
     * iterating.
     */
    private final Map<NameListener,Integer> nameListeners=new ConcurrentHashMap<>();

    public static final Creator<NamedPlace> CREATOR = new Creator<NamedPlace>() {
        @Override
        public NamedPlace createFromParcel(Parcel incomingParcel) {
            // Fields are read in the order writeToParcel writes them; nameUnavailable and the
            // listeners are not carried.
            String name = incomingParcel.readString();
            Location location = incomingParcel.readParcelable(Location.class.getClassLoader());
            return new NamedPlace(name, location);
        }

        @Override
        public NamedPlace[] newArray(int i) {
            return new NamedPlace[i];
        }

    };

    public static String formatAddress(Address address) {
        if (address == null) return null;
        return LocationUtils.formatAddress(address,false);
    }

    public NamedPlace() {
        this(null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty names come back as null.
     */
    public String getName() {return TextUtils.isEmpty(name) ? null : name;}

    public double getLatitude() {
        return hasLocation() ? location.getLatitude() : Double.NaN;
    }

    public Location getLocation() {
        // Returns a copy, so callers can't change the held fix.
        return hasLocation() ? new Location(location) : null;
    }

    public double getLongitude() {
        return hasLocation() ? location.getLongitude() : Double.NaN;
    }

    public String getProvider() {
        // "manual" when there is no location.
        return hasLocation() ? location.getProvider() : "manual";
    }

    public String getShortName() {
        // Returns the text before the first comma: "Springfield, Illinois, USA" gives
        // "Springfield"; a name starting with a comma gives null.
        if (TextUtils.isEmpty(name)) return null;
        String nameParts[] = name.split(",");
        String shortName = !TextUtils.isEmpty(nameParts[0]) ? nameParts[0] : null;
        return shortName;
    }

    public NamedPlace(NamedPlace place) {
        // Copies nameUnavailable too, but not the listeners.
        this(place.name, place.location);
        this.nameUnavailable = place.nameUnavailable;
    }

    public NamedPlace(String name, Location location) {
        this.name=name;
        // A location with a NaN coordinate is stored as none.
        if (location == null || Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
            this.location = null;
        } else {
            this.location = new Location(location);
        }
    }

    /** Returns true if the other location is farther away than minDistance, or is null. */
    public boolean isBeyond(Location otherLocation, int minDistance) {
        if (otherLocation == null) {
            return true; // what exactly are you asking?
        }
        // If this place has no location, distanceTo is infinite and the answer is true.
        return this.distanceTo(otherLocation) > minDistance;
    }

    public float distanceTo(Location otherLocation) {
        // Distance in metres, infinite when either side lacks a location.
        return otherLocation != null && this.hasLocation() ?
                this.location.distanceTo(otherLocation) : Float.POSITIVE_INFINITY;
    }

    public NamedPlace addNameListener(NameListener listener) {
        if (debugConfig.enabled) Log.d("NamedPlace", "addNameListener "+listener);
        nameListeners.put(listener,0);
        return this;
    }

    public NamedPlace removeNameListener(NameListener listener) {
        if (debugConfig.enabled) Log.d("NamedPlace", "removeNameListener "+listener);
        nameListeners.remove(listener);
        return this;
    }


    @Override
    public void onNameChanged(String name) {
        this.name = name;
        nameUnavailable = TextUtils.isEmpty(name);
        // Listeners hear only a name different from lastName.
        if (!TextUtils.equals(lastName, this.name)) {
            broadcastName();
        }
        lastName = this.name;
    }

    protected void broadcastName() {
        if (debugConfig.enabled) Log.d("NamedPlace", "broadcastName: " + this.name+" to " + nameListeners.values());
        for (NameListener listener : nameListeners.keySet()) {
            try {
                listener.onNameChanged(this.name);
            } catch (Exception e) {
                e.printStackTrace();
                nameListeners.remove(listener);
            }
        }
    }

    /**
     * Returns the stored or short name at once. With no name, a location and no failed lookup, it
     * starts a background reverse geocode and returns null; the answer arrives later through
     * onNameChanged and the name listeners. A null context starts nothing and still returns null.
     */
    public final String resolveName(Context context, boolean short_name) {
        String name = short_name ? getShortName() : getName();
        if (debugConfig.enabled) Log.d("NamedPlace", "getName: " + name);
        if (TextUtils.isEmpty(name) && hasLocation() && !nameUnavailable) {
            if (context != null) {
                // Prepares a Looper on a thread that has none before the task is created.
                if (Looper.myLooper() == null)
                    Looper.prepare();
                Activity activity = context instanceof Activity ? (Activity)context : null;
                new Utility.BackgroundTask<Context, Void, String>(activity) {
                    @Override
                    protected String doInBackground(Context... params) {
                        // Holding this place's lock makes lookups for one place run one at a time;
                        // the state is rechecked because an earlier lookup may have set the name
                        // or the unavailable flag meanwhile.
                        synchronized (NamedPlace.this) {
                            if (NamedPlace.this.nameUnavailable) return null;
                            if (!TextUtils.isEmpty(NamedPlace.this.name)) return NamedPlace.this.name; // whatever we were waiting for is here
                            if (debugConfig.enabled)
                                Log.d("NamedPlace", "lookupName");
                            Address address = null;
                            if (NamedPlace.this.hasLocation() && params[0] != null) {
                                address = ReverseGeocoder.reverseGeocode(params[0], NamedPlace.this.location.getLatitude(), NamedPlace.this.location.getLongitude());
                            }
                            // A failed or empty geocode yields null, which onNameChanged turns
                            // into nameUnavailable.
                            return address != null ? NamedPlace.formatAddress(address) : null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String name) {
                        NamedPlace.this.onNameChanged(name);
                    }
                }.execute(context);
            }
            name = null;
        }
        return name;
    }

    public boolean hasName() {return !TextUtils.isEmpty(name); }

    public boolean hasLocation() {return location != null && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude()); }

    public boolean setLocation(Location location, boolean force) { return updateNameAndLocation(null,location,force); }

    public boolean isSameLocation(Location location) { return LocationUtils.isSamePosition(this.location,location); }

    /**
     * Passes the other place's name and location; setLocation passes null for the name.
     */
    protected boolean setPlace(NamedPlace place,boolean force) { return updateNameAndLocation(place.name,place.location,force); }

    protected void clearLocation() {
        setLocation((Location)null,false);
    }

    protected boolean updateNameAndLocation(String name, Location location,boolean force) {
        boolean updated = true;
        boolean locationChanged = true;
        // Forced or moved: location and name are both replaced, so setLocation on a new point
        // clears the name.
        if (force || !isSameLocation(location)) {
            if (location == null) {
                this.location = null;
            } else {
                this.location = new Location(location);
            }
            this.name = name;
        } else {
            locationChanged = false; // we have a location here, and it's same as the one we're given
            // Same spot: a blank name may be filled but a held name is kept. Example: holding
            // "Springfield", setLocation on a point within Defaults.sampleRate metres keeps the
            // name and returns false.
            if (TextUtils.isEmpty(this.name) || !TextUtils.isEmpty(name)) {
                this.name=name; // this might go from back null to non-null, but not to null
            }
        }

        // A forced or changed empty name resets nameUnavailable and starts a lookup with
        // BaseApp.instance; a non-empty one goes to the listeners.
        if (force || !TextUtils.equals(lastName, this.name)) {
            if (TextUtils.isEmpty(this.name)) {
                nameUnavailable=false; // allow a new lookup
                resolveName(BaseApp.instance,false);
            } else {
                broadcastName();
            }
        } else {
            // Otherwise the result reports only whether the location moved; a forced or
            // name-changing call returns true.
            updated = locationChanged;
        }
        lastName = this.name;
        return updated;
    }

    @Override
    public String toString() {
        return "'"+this.name+"': "+this.location;
    }

    @Override
    public void writeToParcel(Parcel outgoingParcel, int flags) {
        outgoingParcel.writeString(name);
        outgoingParcel.writeParcelable(location, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NamedPlace)) return false;
        NamedPlace place = ((NamedPlace) o);
        // Two places with locations are equal when both coordinates differ by less than 0.0001
        // degrees; otherwise only the same object is equal.
        if (hasLocation() && place.hasLocation())
            return Math.abs(location.getLatitude() - place.location.getLatitude()) < 0.0001 && Math.abs(location.getLongitude() - place.location.getLongitude()) < 0.0001;
        else {
            return super.equals(o);
        }
    }

    /** Clear the name and position, but DO NOT phone home for them. */
    public void clear() {
        // Forcing runs the name branch even when nothing changed; with no location, resolveName
        // starts no lookup.
        setPlace(new NamedPlace(),true);
    }
}
