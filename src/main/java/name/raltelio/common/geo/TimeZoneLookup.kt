/*
 * Resolves a time zone ID for a location by querying one JSON web service and, if that yields
 * nothing, a second one. Both requests block the calling thread. Each fetch or parse failure is
 * logged and leaves the result unset, so when both services fail the caller gets null instead of
 * an exception.
 */
package name.raltelio.common.geo

import android.location.Location
import android.text.TextUtils
import android.util.Log
import name.raltelio.common.BaseApp
import name.raltelio.common.BitmapFetcher
import org.json.JSONObject

object TimeZoneLookup {
    private val logFlags = BaseApp.DOLOG

    /**
     * Get the time zone ID for the given location, first from the GeoNames JSON API and then
     * from a fallback server. The network requests run on the calling thread.
     */
    @JvmStatic
    fun lookup(location: Location): String? {
        // fetch 'timeZoneId' from geocode data
        var urlSpec = LocationUtils.geoServer(BaseApp.appContext, "https://api.geonames.org") + "/timezoneJSON?username=YOUR_GEONAMES_USERNAME" +
                "&lat=" + location.latitude + "&lng=" + location.longitude

        var json: JSONObject? = null
        try {
            json = BitmapFetcher.getJson(urlSpec)
        } catch (e: Exception) {
            Log.e("GeoLookup", "Error fetching geocode data: $urlSpec")
            e.printStackTrace()
        }

        var tzName: String? = null
        if (json != null) {
            try {
                // A reply without timezoneId throws here and is logged, which leaves tzName null
                // for the fallback service.
                tzName = json.getString("timezoneId")
            } catch (e: Exception) {
                Log.e("GeoLookup", "Error parsing [" + json + "] " + "for timezone from " + urlSpec, e)
            }

        }

        // An empty or null result from the first service triggers the second, which takes latitude
        // as lat and longitude as lon.
        if (TextUtils.isEmpty(tzName)) {
            urlSpec = LocationUtils.geoServer(BaseApp.appContext, "https://timezone-server.example") + "/app_server/get_zone.php" +
                    "?lat=" + location.latitude + "&lon=" + location.longitude

            var timezoneJson: JSONObject? = null
            if (logFlags.isEnabled)
                Log.d("GeoLookup", "ZoneLookupTask, urlSpec = $urlSpec")

            try {
                timezoneJson = BitmapFetcher.getJson(urlSpec)
            } catch (e: Exception) {
                Log.e("GeoLookup", "Error fetching timezone: $urlSpec")
            }

            if (timezoneJson != null) {
                try {
                    // An error key means the server refused the request: its message is logged and
                    // tzName stays unset. Otherwise the tz field is the answer.
                    if (!timezoneJson.has("error")) tzName =
                        timezoneJson.getString("tz") else Log.w(
                        "GeoLookup",
                        "Timezone server error (" + timezoneJson.getString("error") + ")" +
                                " from " + urlSpec
                    )
                } catch (e: Exception) {
                    Log.e(
                        "GeoLookup",
                        "Error parsing [" + timezoneJson + "] " + "for timezone from " + urlSpec, e
                    )
                    // A malformed reply, including one whose error field can't be read, leaves the
                    // result null.
                    tzName = null
                }
            }
        }

        // Null or empty when neither service produced a zone.
        return tzName
    }

}
