package com.garvatec.android.clock

import android.app.Application
import android.content.Context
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
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.poly.FixedZone
import name.raltelio.common.astro.position.SunPosition
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.ui.RotatedImageView
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompassTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val paris = Location("test").apply { latitude = 48.8566; longitude = 2.3522 }

    @After
    fun clear() {
        ClockHelper.clearTimeOverride()
        ClockHelper.selectedId = null
    }

    @Test
    fun headingTurnsTheCompassSoTheSunShowsAtItsBearing() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true)
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("compass_mode", true).putBoolean("hide_calibration", true).commit()
        val place = FixedZone(app, null, "Europe/Paris", NamedPlace("Paris", paris))
        assertTrue(place.save(app))
        ClockHelper.setSelectedId(app, place.clockId)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val clock = GarvaTec(activity)
        activity.setContentView(clock, ViewGroup.LayoutParams(400, 400))
        clock.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clock.getCompassMode())

        // The device points east (magnetic); the readings are smoothed, so send a run of them.
        val orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        repeat(150) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(floatArrayOf(90f, 0f, 0f)).build())
        }
        shadowOf(Looper.getMainLooper()).idle()

        // True north is the setting: the face turns by the heading plus the local declination.
        val declination = GeomagneticField(paris.latitude.toFloat(), paris.longitude.toFloat(),
            0f, System.currentTimeMillis()).declination
        val markers = clock.findViewById<RotatedImageView>(R.id.sun_moon_markers)
        assertEquals(-(90f + declination), markers.angle, 0.5f)
        assertEquals(markers.angle, clock.findViewById<RotatedImageView>(R.id.clock_face).angle, 0.01f)

        // On the compass face the sun sits at its azimuth; turned with the markers it shows at
        // its bearing from where the device points.
        val now = DateTime(ClockHelper.getNowMillis(), DateTimeZone.forID("Europe/Paris"))
        val specs = ClockSpecs(activity, Point(400, 400), now, paris, 'c', "24")
        specs.setCompassMode(true)
        val layer = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        specs.createGraphics().drawHand(Canvas(layer), 0)
        val sun = SunPosition(now.millis, paris)
        val altitude = if (sun.altitude > -0.0145444099) sun.altitude else 0.35
        val r = (1 - altitude / (PI / 2)) * (200 - 200 * 0.06)
        val x = (200 + r * sin(sun.azimuth)).roundToInt()
        val y = (200 - r * cos(sun.azimuth)).roundToInt()
        assertEquals(Color.rgb(255, 235, 59), layer.getPixel(x, y) or Color.BLACK)
    }
}
