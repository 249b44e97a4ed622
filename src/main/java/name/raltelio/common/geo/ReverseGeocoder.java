/*
 * Finds one place near a coordinate, blocking the caller while the platform Geocoder is asked for
 * a single address. If the Geocoder is absent, throws or finds nothing, a geonames nearby-place
 * search is fetched and its first entry parsed into an Address. The first address found is
 * returned, or null if neither source yields one.
 */
package name.raltelio.common.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BitmapFetcher;
import name.raltelio.common.Defaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder {
	
	private static final BaseApp.LogState debugFlags = BaseApp.logState; 

	@SuppressLint("DefaultLocale")
	public static Address reverseGeocode(final Context context,
			final double latitude, final double longitude) {
		if (debugFlags.enabled) Log.d("ReverseGeocode", String.format("lookup: %f, %f", latitude, longitude));
		Address place = null;
		// A null context returns null before any lookup is made.
		if (context == null)
			return null;
		List<Address> results = null;
		if (Geocoder.isPresent()) {
			Geocoder coder = new Geocoder(context);
			try {
				results = coder.getFromLocation(latitude, longitude, 1);
			} catch (Exception e) {
				Log.i("ReverseGeocode", "Reverse geocoding failed", e);
				results = null;
			}
		}
		Locale locale = Locale.getDefault();
		// The fallback searches places from the cities1000 set within a radius of
		// Defaults.sampleRate / 500, using integer division, and asks for a single row.
		if (results == null || results.isEmpty()) {
				// use geonames.org reverse geocoder
				String fetch = LocationUtils.geoServer(context, "http://api.geonames.org") + "/findNearbyPlaceNameJSON?username=YOUR_GEONAMES_USERNAME&lat="
					+ latitude
					+ "&lng="
					+ longitude
					+ "&cities=cities1000&radius="
					+ Defaults.sampleRate / 500 + "&maxRows=1";
			JSONObject json = null;
			try {
				json = BitmapFetcher.fetchJson(fetch);
			} catch (Exception e) {
				Log.e("ReverseGeocode",
						"Error fetching geocode data: " + fetch, e);
				json = null;
			}

			if (json != null) {
				JSONObject jsonobj = json;
				try {
					JSONArray jsonarray = null;
					results = new ArrayList<Address>();
					int max = 0;
					try {
						jsonarray = json.getJSONArray("geonames");
						max = jsonarray.length();
					} catch (JSONException e) {
						if (debugFlags.enabled)
							Log.d("ReverseGeocode",
									"No results from geonames.org");
						max = 0;
					}
					// Only the first entry is parsed, matching the single row requested.
					max = Math.min(1, max);
					for (int j = 0; j < max; ++j) {
						jsonobj = jsonarray.getJSONObject(j);
						Address address = new Address(locale);
						// Fields are read in order, so a JSONException after the name keeps a
						// partial address, while a failure before the name skips the entry.
						try {
							address.setLatitude(jsonobj.getDouble("lat"));
							address.setLongitude(jsonobj.getDouble("lng"));
							address.setLocality(jsonobj.getString("name"));
							address.setCountryCode(jsonobj
									.getString("countryCode"));
							address.setCountryName(jsonobj
									.getString("countryName"));
							// use adminName1 when adminCode1 is missing
							// or contains digits, else adminCode1
							if (jsonobj.has("adminName1")
									&& (!jsonobj.has("adminCode1") || jsonobj
											.getString("adminCode1").matches(
													".*[0-9].*")))
								address.setAdminArea(jsonobj
										.getString("adminName1"));
							else
								address.setAdminArea(jsonobj
										.getString("adminCode1"));
						} catch (JSONException e) {
							if (TextUtils.isEmpty(address.getLocality()))
								continue;
						}
						results.add(address);
					}
				} catch (Exception e) {
					// A parse failure is logged and leaves results possibly empty, which makes the
					// method return null.
					Log.e("ReverseGeocode", "Error parsing [" + jsonobj
							+ "] for geocode from " + fetch, e);
				}
			}
		}
		// Whichever source produced a non-empty list supplies its first entry as the result.
		if (results != null && !results.isEmpty()) {
			if (debugFlags.enabled) Log.d("ReverseGeocode", "Reverse gecoding succeeded" + results.get(0));
			place = results.get(0);
		}
		return place;
	}

}
