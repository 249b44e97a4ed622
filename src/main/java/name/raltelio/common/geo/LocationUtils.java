/*
 * Static helpers for the geo package: comparing providers and fixes, checking which providers the
 * device supports, formatting coordinates, bearings and addresses for display, building Location
 * objects and choosing the geo server address. isBetterLocation, built on isSameProvider, decides
 * whether DeviceLocation accepts a new fix, and isSamePosition backs NamedPlace's test for an
 * unchanged location. PlaceListener is implemented by DeviceLocation and NameListener by
 * NamedPlace.
 */
package name.raltelio.common.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Defaults;
import name.raltelio.common.FeatureCheck;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.AppStringIds;

public class LocationUtils {
    /**
     * Debuggable builds show bearings with two decimals, others with one; formatBearing uses it.
     */
    public static final String coordinateFormat;

    static {
        final BaseApp.LogState logState = BaseApp.logState;
        coordinateFormat = BaseApp.debuggable ? " %3.2f° %s" : " %3.1f° %s";
        final boolean verbose = BaseApp.debuggable;
        final boolean debugConfig = BaseApp.debuggable;
    }

    /**
     * "auto" matches itself and the fused, network and GPS providers in either argument order, but
     * not passive; null matches only null. Example: ("gps", "auto") is true, ("passive", "auto")
     * is false.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        if ("auto".equals(provider1)) {
            return "auto".equals(provider2)
                    || LocationManager.FUSED_PROVIDER.equals(provider2)
                    || LocationManager.NETWORK_PROVIDER.equals(provider2)
                    || LocationManager.GPS_PROVIDER.equals(provider2);
        }
        if ("auto".equals(provider2)) {
            return LocationManager.FUSED_PROVIDER.equals(provider1)
                    || LocationManager.NETWORK_PROVIDER.equals(provider1)
                    || LocationManager.GPS_PROVIDER.equals(provider1);
        }
        return provider1.equals(provider2);
    }

    /**
     * DeviceLocation implements this, passes itself to LocationDelegate.requestUpdates and keeps
     * its own listeners of the same type.
     */
    public interface PlaceListener {
        void onLocationChanged(NamedPlace newLocation);
    }

    public static boolean isProviderAvailable(Context context, String provider) {
        // The checks run in order and isSameProvider lets "auto" match the GPS branch, so "auto"
        // reports GPS support; only names matching no branch reach the final true.
        if (isSameProvider(provider, LocationManager.PASSIVE_PROVIDER)) {
            return FeatureCheck.hasFeature(context, LocationManager.PASSIVE_PROVIDER);
        } else if (isSameProvider(provider, LocationManager.GPS_PROVIDER)) {
            return FeatureCheck.hasFeature(context, PackageManager.FEATURE_LOCATION_GPS);
        } else if (isSameProvider(provider, LocationManager.NETWORK_PROVIDER)) {
            // Network location reports unavailable on emulators even when the feature is declared.
            return FeatureCheck.hasFeature(context, PackageManager.FEATURE_LOCATION_NETWORK) && !BaseApp.isEmulator;
        } else if (isSameProvider(provider, LocationManager.FUSED_PROVIDER)) {
            // Fused depends on Google Play services being present and usable rather than on a
            // device feature.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        }
        return true; // other providers, including auto
    }

    public interface ReverseGeocodeCallback {
        void onAddressFound(Context context, Address address);

        void onNameFound(String name);
    }

    public interface NameListener {
        void onNameChanged(String newName);
    }

    public static String formatCoordinates(Resources resources, Location location) {
        // Passes Defaults.channels as the number of decimals.
        return formatCoordinates(resources, location.getLatitude(), location.getLongitude(), Defaults.channels);
    }

    /**
     * coordinateSignificance 0 rounds to whole degrees, otherwise Utility.roundToDecimals keeps
     * that many. With resources, hemisphere abbreviations follow each value and a zero coordinate
     * gets none; without, a minus sign is inserted instead. Example with null resources, 0
     * decimals and (-33.86, 151.2): "34°", then "-34°", then "-34°, 151°", each degree sign
     * followed by a no-break space.
     */
    public static String formatCoordinates(Resources resources, double latitude, double longitude, int coordinateSignificance) {
        StringBuilder buf = new StringBuilder();
        if (coordinateSignificance == 0) {
            buf.append(Math.round(Math.abs(latitude)));
        } else {
            buf.append(Utility.roundToDecimals(Math.abs(latitude), coordinateSignificance));
        }
        buf.append('\u00B0').append('\u00A0');
        if (resources != null) {
            if (latitude < 0) buf.append(resources.getString(AppStringIds.south_abbrev));
            else if (latitude > 0) buf.append(resources.getString(AppStringIds.north_abbrev));
        } else if (latitude < 0) {
            buf.insert(0, '-');
        }

        buf.append(", ");
        if (coordinateSignificance == 0) {
            buf.append(Math.round(Math.abs(longitude)));
        } else {
            buf.append(Utility.roundToDecimals(Math.abs(longitude), coordinateSignificance));
        }
        buf.append('\u00B0').append('\u00A0');
        if (resources != null) {
            if (longitude < 0) buf.append(resources.getString(AppStringIds.west_abbrev));
            else if (longitude > 0) buf.append(resources.getString(AppStringIds.east_abbrev));
        } else if (longitude < 0) {
            // The minus is inserted just after the first ", " so it lands in front of the
            // longitude digits.
            buf.insert(buf.indexOf(", ") + 2, '-');
        }
        return buf.toString();
    }

    public static boolean isSamePosition(Location a, Location b) {
        // Two nulls count as the same place, one null does not; any NaN coordinate never matches,
        // and otherwise the positions match when less than Defaults.sampleRate metres apart.
        if (a == null || b == null) return a == null && b == null; // same only if both are null
        else if (Double.isNaN(a.getLatitude()) || Double.isNaN(a.getLongitude())
                || Double.isNaN(b.getLatitude()) || Double.isNaN(b.getLongitude()))
            return false;
        else return a.distanceTo(b) < Defaults.sampleRate;  // minimum distance to budge
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @param location            The new Location that you want to evaluate
     * @return true if the new Location is better than the current one
     */
    public static boolean isBetterLocation(Location currentBestLocation, Location location, boolean isUserInitiatedRequest) {
        if (location == null) return false;
        if (currentBestLocation == null) return true; // A new location is always better than no location

        // Check whether the new location fix is newer or older
        long timeDelta = 0;
        // The user-initiated window is 120000 ms (2 minutes), otherwise 900000 ms (15 minutes).
        long acceptableAge = isUserInitiatedRequest ? 120000L : 900000L;
        long timeDeltaLimit = acceptableAge;
        // timeDelta is the new fix's time minus the current one's, in milliseconds; beyond the
        // window either way, age alone decides. With the 2-minute window a fix 3 minutes newer
        // returns true and one 3 minutes older returns false, whatever the accuracy.
        boolean isSignificantlyNewer = (timeDelta = (location.getTime() - currentBestLocation.getTime())) > timeDeltaLimit;
        boolean isSignificantlyOlder = (timeDelta) < -timeDeltaLimit;
        boolean isNewer = timeDelta > 0;

        // If it's been more than the acceptable reading interval since the current reading, this reading is worth accepting
        if (isSignificantlyNewer) {
            return true;
            // If the new location is acceptably older than the current reading, reject it
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in metres, so a positive delta means the new fix is less accurate;
        // the int cast truncates toward zero, so a difference under one metre counts as equal.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check whether both locations are from the same source
        String currentProvider = currentBestLocation.getProvider(), newProvider = location.getProvider();
        // Within the window a more accurate fix wins even if older, a newer fix no less accurate
        // wins, and a newer fix up to 200 m worse wins only from the same provider. Example:
        // current GPS fix at 10 m, new GPS fix one minute newer at 150 m gives true; the same fix
        // from network gives false.
        boolean isFromSameProvider = isSameProvider(newProvider, currentProvider);

        // Determine location quality using a combination of timeDelta and accuracyDelta
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public static  String formatAddress(Address address,boolean include_country) {
        // Locality falls back through sub-admin area, sub-locality, feature name and admin area,
        // taking the first non-empty one.
        if (address == null) return null;
        List<String> addressParts = new ArrayList<String>();
        String locality = address.getLocality();
        if (TextUtils.isEmpty(locality)) {locality = address.getSubAdminArea();}
        if (TextUtils.isEmpty(locality)) {locality = address.getSubLocality();}
        if (TextUtils.isEmpty(locality)) {locality = address.getFeatureName();}
        if (TextUtils.isEmpty(locality)) {locality = address.getAdminArea();}
        if (!TextUtils.isEmpty(locality)) {
            addressParts.add(locality);
        }
        // When include_country is false the admin area and country are both appended; when true
        // each is added only while the list is still empty, so at most one part results. Example:
        // Springfield, Illinois, code US gives "Springfield, Illinois, USA" with false and
        // "Springfield" with true.
        if (!include_country || addressParts.isEmpty()) {
            String adminArea = address.getAdminArea();
            // An admin area that parseIntOrDefault reads as zero or more is skipped, as is one
            // equal to the locality already added.
            if (!TextUtils.isEmpty(adminArea) && Utility.parseIntOrDefault(adminArea, -1) < 0
                    && (addressParts.size() == 0 || !adminArea.equals(addressParts.get(0)))) {
                addressParts.add(address.getAdminArea());
            }
        }
        if (!include_country || addressParts.isEmpty()) {
            String cc = address.getCountryCode();
            // "US" is written as "USA"; otherwise the country name is used, then the bare code.
            if ("US".equals(cc)) {
                addressParts.add("USA");
            } else {
                String cn = address.getCountryName();
                if (!TextUtils.isEmpty(cn)) {
                    addressParts.add(cn);
                } else if (!TextUtils.isEmpty(cc)) {
                    addressParts.add(cc);
                }
            }
        }
        // Returns null when no part was found, else the parts joined with ", ".
        return addressParts.isEmpty() ? null : TextUtils.join(", ", addressParts.toArray());
    }

    @SuppressLint("DefaultLocale")
    public static CharSequence formatBearing(Context context, double radians) {
        // Each of 16 compass points spans 22.5° and rounding centres the sectors: 0.8 rad is about
        // 45.8°, 45.8 / 22.5 is 2.04, which rounds to 2, the north-east abbreviation. From 348.75°
        // upward the index rounds to 16 or more and, like angles below -11.25°, falls to the
        // default north.
        double degrees = Math.toDegrees(radians), range = degrees / 22.5;
        String rose;
        switch ((int) Math.round(range)) {
            case 0:
                rose = context.getString(AppStringIds.north_abbrev);
                break;
            case 1:
                rose = context.getString(AppStringIds.northnortheast_abbrev);
                break;
            case 2:
                rose = context.getString(AppStringIds.northeast_abbrev);
                break;
            case 3:
                rose = context.getString(AppStringIds.eastnortheast_abbrev);
                break;
            case 4:
                rose = context.getString(AppStringIds.east_abbrev);
                break;
            case 5:
                rose = context.getString(AppStringIds.eastsoutheast_abbrev);
                break;
            case 6:
                rose = context.getString(AppStringIds.southeast_abbrev);
                break;
            case 7:
                rose = context.getString(AppStringIds.southsoutheast_abbrev);
                break;
            case 8:
                rose = context.getString(AppStringIds.south_abbrev);
                break;
            case 9:
                rose = context.getString(AppStringIds.southsouthwest_abbrev);
                break;
            case 10:
                rose = context.getString(AppStringIds.southwest_abbrev);
                break;
            case 11:
                rose = context.getString(AppStringIds.westsouthwest_abbrev);
                break;
            case 12:
                rose = context.getString(AppStringIds.west_abbrev);
                break;
            case 13:
                rose = context.getString(AppStringIds.westnorthwest_abbrev);
                break;
            case 14:
                rose = context.getString(AppStringIds.northwest_abbrev);
                break;
            case 15:
                rose = context.getString(AppStringIds.northnorthwest_abbrev);
                break;
            default:
                rose = context.getString(AppStringIds.north_abbrev);
        }
        // Shows the degrees as given, not reduced to 0–360, then the abbreviation, with
        // coordinateFormat's decimals.
        return String.format(coordinateFormat, degrees, rose);
    }

    public static Location createLocation(double latitude, double longitude, String provider) {
        // Altitude defaults to 0.
        return createLocation(latitude, longitude, 0d, provider);
    }

    public static Location createLocation(double latitude, double longitude, double altitude, String provider) {
        // Only provider, coordinates and altitude are set; time and accuracy keep Location's
        // defaults.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        return location;
    }

    /**
     * Shared preference with the address (scheme, host and port, as "http://127.0.0.1:8317") that
     * the geocoding and time-zone look-ups and the map layer downloads ask instead of their own hosts.
     */
    public static final String KEY_GEO_SERVER = "geo_server";

    /**
     * @param host the service's own scheme and host
     * @return the address set in {@link #KEY_GEO_SERVER}, or host when none is set
     */
    public static String geoServer(Context context, String host) {
        // Without a context the service's own host is returned.
        if (context == null)
            return host;
        String server = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_GEO_SERVER, null);
        // An empty or unset preference falls back to host; a set value is returned as stored.
        return TextUtils.isEmpty(server) ? host : server;
    }
}
