/*
 * Checks compass mode of the main screen. It covers the calibration dialog driven by sensor
 * accuracy, and the turn of the clock face and the sun and moon markers from an orientation
 * heading. It also covers the bearing and altitude texts, under both the default true-north
 * setting and the "m" baseline preference. startCompass prepares the device and opens
 * GlobeActivity on a saved Paris clock with the time fixed; pointEast then feeds orientation
 * readings through the shadow sensor manager to the listener the screen registered. Expected
 * values come from SunPosition, MoonPosition and Android's GeomagneticField, so they follow the
 * fixed time rather than constants.
 */
package com.garvatec.android.clock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.garvatec.android.AppTestRunner
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.FixedZone
import name.raltelio.common.astro.position.OrbitalPosition
import name.raltelio.common.astro.position.MoonPosition
import name.raltelio.common.astro.position.SunPosition
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.ui.RotatedImageView
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompassTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val paris = Location("test").apply { latitude = 48.8566; longitude = 2.3522 }
    private val now = DateTime(2024, 6, 21, 15, 0, DateTimeZone.forID("Europe/Paris"))
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Magnetic declination at Paris at sea level, in degrees east of true north, evaluated at
     * System.currentTimeMillis() rather than the overridden clock time. The tests compare the
     * app's turn and bearings against this value.
     */
    private val declination
        get() = GeomagneticField(paris.latitude.toFloat(), paris.longitude.toFloat(), 0f,
            System.currentTimeMillis()).declination

    /**
     * Runs every task already due on the main looper. Assertions after sensor events or accuracy
     * changes follow a call to it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the main screen in compass mode on a device with a compass, Paris selected. */
    private fun startCompass(): DataFragment {
        // The compass feature and an orientation sensor exist before the activity is built, so the
        // compass screen can find the sensor and register a listener. The time override is also
        // set first, so everything the screen computes uses `now`.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        ClockHelper.setTimeOverride(now.millis)
        val place = FixedZone(app, null, "Europe/Paris", NamedPlace("Paris", paris))
        assertTrue(place.save(app))
        val intent = Intent("com.garvatec.android.license.action.COMPASS_MODE")
            .setClass(app, GlobeActivity::class.java).putExtra("clock_luid", place.clockId)
        val activity = Robolectric.buildActivity(GlobeActivity::class.java, intent).setup().get()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as DataFragment
    }

    /** The device points east (magnetic); the readings are smoothed, so send a run of them. */
    private fun pointEast() {
        val orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        // 150 identical readings of azimuth 90°, pitch 0 and roll 0, in the order the orientation
        // sensor reports its values.
        repeat(150) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(floatArrayOf(90f, 0f, 0f)).build())
        }
        idle()
    }

    /** The bearing and altitude, in degrees, of "Sun now: 262.3° W,\n 40.1° above the horizon". */
    private fun shownPosition(text: CharSequence): Pair<Double, Double> {
        // The regex takes the first two decimal numbers that are each followed by a degree sign,
        // skipping the non-digit text between them. Worked: "Sun now: 262.3° W,\n 40.1° above the
        // horizon" yields 262.3 and 40.1. The word "below" anywhere in the text makes the altitude
        // negative.
        val (bearing, altitude) = Regex("""([\d.]+)°[^\d]+([\d.]+)°""").find(text)!!.destructured
        return bearing.toDouble() to altitude.toDouble() * if (text.contains("below")) -1 else 1
    }

    private fun assertShows(position: OrbitalPosition, offset: Double, text: CharSequence) {
        val (bearing, altitude) = shownPosition(text)
        // offset is added to the computed bearing, so the magnetic test can expect bearings
        // shifted by the declination. Both values must match within 0.06°, a little over the one
        // decimal shown.
        assertEquals(text.toString(), Math.toDegrees(position.bearing) + offset, bearing, 0.06)
        assertEquals(text.toString(), Math.toDegrees(position.altitude), altitude, 0.06)
    }

    @Test
    fun headingTurnsTheCompassSoTheSunShowsAtItsBearing() {
        val fragment = startCompass()
        val clock = fragment.clock
        assertTrue(fragment.isCompassMode && clock.getCompassMode())

        // A compass that reports low accuracy asks for calibration; high accuracy dismisses it.
        val orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        // single() fails unless exactly one listener is registered with the sensor manager.
        val listener = shadowOf(sensorManager).listeners.single()
        listener.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.calibration_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        listener.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        idle()
        assertFalse(dialog.isShowing)

        // True north is the setting: the face turns by the heading plus the local declination.
        pointEast()
        val markers = clock.findViewById<RotatedImageView>(R.id.sun_moon_markers)
        // Worked: heading 90° with a declination of 1° gives a marker angle of −91°. The clock
        // face must turn by the same angle as the markers.
        assertEquals(-(90f + declination), markers.angle, 0.5f)
        assertEquals(markers.angle, clock.findViewById<RotatedImageView>(R.id.clock_face).angle, 0.01f)

        // The texts give the sun's and moon's true bearing and altitude now.
        val root = fragment.requireView()
        assertShows(SunPosition(now.millis, paris), 0.0, root.findViewById<TextView>(R.id.day_length).text)
        assertShows(MoonPosition(now.millis, paris), 0.0, root.findViewById<TextView>(R.id.night_length).text)

        // On the compass face the sun sits at its azimuth; turned with the markers it shows at
        // its bearing from where the device points.
        val specs = ClockSpecs(fragment.requireActivity(), Point(400, 400), now, paris, 'c', "24")
        specs.setCompassMode(true)
        val layer = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        specs.createGraphics().drawHand(Canvas(layer), 0)
        val sun = SunPosition(now.millis, paris)
        val r = (1 - sun.altitude / (PI / 2)) * (200 - 200 * 0.06)
        val x = (200 + r * sin(sun.azimuth)).roundToInt()
        val y = (200 - r * cos(sun.azimuth)).roundToInt()
        assertEquals(Color.rgb(255, 235, 59), layer.getPixel(x, y) or Color.BLACK)
    }

    @Test
    fun magneticBaselineTurnsByTheHeadingAloneAndGivesMagneticBearings() {
        // commit() writes synchronously, so the "m" baseline and hide_calibration are stored
        // before startCompass builds the activity that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("compass_baseline", "m").putBoolean("hide_calibration", true).commit()
        val fragment = startCompass()
        pointEast()
        val markers = fragment.clock.findViewById<RotatedImageView>(R.id.sun_moon_markers)
        // With the magnetic baseline the face turns by the heading alone, −90°. The shown sun
        // bearing is the true bearing minus the declination.
        assertEquals(-90f, markers.angle, 0.5f)
        val root = fragment.requireView()
        assertShows(SunPosition(now.millis, paris), -declination.toDouble(),
            root.findViewById<TextView>(R.id.day_length).text)
    }
}
