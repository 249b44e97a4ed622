/*
 * Checks the one-time upgrade that SpaceTimeApp runs in onCreate when the stored previous version
 * is lower than the installed one. The test sets old location keys in the app preferences, raises
 * the package version code to 2 and records 1 as the previous version, then calls onCreate again.
 * The keys must appear, some renamed, in DeviceLocation's store and be gone from the old one.
 */
package name.raltelio.common.spacetime

import com.garvatec.android.AppTestRunner
import name.raltelio.common.BaseApp
import name.raltelio.common.geo.DeviceLocation
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = SpaceTimeApp::class)
class SpaceTimeAppTest {
    @Test
    fun upgradeMovesOldLocationSettingsToTheDeviceLocationStore() {
        val app = RuntimeEnvironment.getApplication() as SpaceTimeApp
        // A Paris offset of one hour at this instant shows that time-zone data is available in the
        // test app.
        assertEquals(3600000, DateTimeZone.forID("Europe/Paris").getOffset(1705320000000L)) // zone data loaded

        val old = BaseApp.getPreferences(app)
        // Coarse off and fine on are expected to become location_auto and location_gps_only.
        // Locality becomes placename, and longitude, which was never set, must not appear.
        old.edit().putBoolean("location_coarse", false).putBoolean("location_fine", true)
            .putString("latitude", "48.85").putString("locality", "Paris").putString("countryName", "France")
            .commit()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        old.edit().putInt("previous_app_version", 1).commit()
        // A second onCreate call runs the upgrade against the values just prepared.
        app.onCreate()

        val moved = DeviceLocation.getPrefs(app)
        assertTrue(moved.getBoolean("location_auto", false))
        assertTrue(moved.getBoolean("location_gps_only", false))
        assertEquals("48.85", moved.getString("latitude", null))
        assertEquals("Paris", moved.getString("placename", null))
        assertFalse(moved.contains("longitude"))
        for (key in listOf("location_coarse", "location_fine", "latitude", "locality", "countryName"))
            assertFalse(key, old.contains(key))
    }
}
