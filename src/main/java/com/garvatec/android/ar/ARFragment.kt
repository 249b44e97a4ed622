/*
 * Shows a camera preview with an overlay that turns with the device, and decides whether that view
 * can run or must show a paused message. updatePermissionState looks at the selected place and at
 * the location and camera permissions. It then either sets a message with a click action on
 * pausedLabel, or starts the sensors, hides the paused view and gives the place to the overlay.
 * OrientationListener turns sensor events into smoothed angles and passes them to refreshOverlay.
 * refreshOverlay adds the declination that updatePermissionState stored and switches
 * keep-screen-on. Permission results, time changes and resume all run updatePermissionState again.
 * Drawer movement stops the sensors and closing the drawer starts them again.
 */
package com.garvatec.android.ar

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.clock.CompassListener
import com.garvatec.android.globe.GlobeUI
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.poly.ClockEntry
import com.garvatec.android.poly.EditClockDialog
import com.garvatec.android.poly.LocalSettingsFragment
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase

import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck
import name.raltelio.common.PermissionRequestor
import name.raltelio.common.PermissionResult
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.spacetime.TimeChangeReceiver
import name.raltelio.common.ui.IntQuadListener
import name.raltelio.common.ui.SizedRelativeLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Acts as its own click, drawer, time-change and size-change listener, so each callback below is
 * registered with this fragment directly.
 */
class ARFragment : Fragment(), View.OnClickListener, DrawerLayout.DrawerListener, TimeChangeReceiver.TimeChangeListener, IntQuadListener {
    /**
     * Set only in the branch where a user place has a location and camera access is granted;
     * otherwise it keeps any earlier value, and while null refreshOverlay adds no declination.
     */
    private var geomagneticField: GeomagneticField? = null

    /**
     * Picks exactly one of three states: no place at all, a place that is not a user place, or a
     * user place. Only the last starts the AR sensors. The click listener on pausedLabel is
     * replaced on each call, so it always matches the latest state. Returns at once when the
     * fragment is detached.
     */
    private fun updatePermissionState() {
        val activity = activity ?: return
        // When no place is selected, the first row of queryAllZones is used; entry stays null if
        // that query is empty.
        var entry: ClockEntry? = ClockHelper.getSelectedPlace(activity)
        if (entry == null) {
            val c = UserDatabase.get(activity).queryAllZones()
            // use closes the cursor even if createZone throws.
            c.use {
                if (it.moveToFirst()) {
                    entry = UserDatabase.createZone(activity, it)
                }
            }
        }

        val hasLocationPermission = DeviceLocation.hasLocationPermission(activity)
        // Together with hasLocationPermission, this stops the location rationale from being shown
        // again once the permission has been asked for.
        val permissionRequested = PermissionRequestor.isPermissionRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION)

        // entry is a var that a lambda writes to, so Kotlin cannot smart-cast it; this val copy
        // allows the null checks and the capture by the click listeners below.
        val e = entry

        if(e == null) {
            if(!hasLocationPermission && !permissionRequested) {
                val reason = getString(R.string.ar_rationale_location)
                PermissionRequestor.showRationaleAndRequest(activity, reason)
            }
            pausedLabel?.setText(R.string.no_locations)
            pausedLabel?.setOnClickListener{
                // hasLocationPermission is the value at the time the listener was set, not at the
                // time of the click.
                if(hasLocationPermission) {
                    LocalSettingsFragment.showLocationDialog(this@ARFragment.activity, true)
                } else {
                    val intent = Intent(context, EditClockDialog::class.java)
                    // The new screen grows from the centre of the label; width and height fall
                    // back to 0 if the label has gone.
                    val options = ActivityOptions.makeScaleUpAnimation(pausedLabel,
                        (pausedLabel?.width ?: 0) / 2, (pausedLabel?.height ?: 0) / 2, 0, 0)
                    startActivity(intent, options.toBundle())
                    this@ARFragment.activity?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
                }
            }
        } else if(!e.isUserPlace) {
            // The location permission is requested only for the current-location place; for other
            // places the label leads to editing that clock by its clockId.
            if (e.isCurrentLocation && !hasLocationPermission && !permissionRequested) {
                val reason = getString(R.string.ar_rationale_location)
                PermissionRequestor.showRationaleAndRequest(activity, reason)
            }
            pausedLabel?.setText(R.string.no_location)
            pausedLabel?.setOnClickListener {
                if(e.isCurrentLocation) {
                    LocalSettingsFragment.showLocationDialog(activity, false)
                } else {
                    val intent = Intent(context, EditClockDialog::class.java).putExtra("clock_luid", e.clockId)
                    val options = ActivityOptions.makeScaleUpAnimation(pausedLabel,
                        (pausedLabel?.width ?: 0) / 2, (pausedLabel?.height ?: 0) / 2, 0, 0)
                    startActivity(intent, options.toBundle())
                    this@ARFragment.activity?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
                }
            }
        } else {
            // A user place can show AR only after camera access is granted.
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Sensors start before the paused view is hidden, so the overlay gets angles as
                // soon as it appears.
                orientationListener?.start()
                overlayView?.registerRotationVectorSensor()
                pausedView?.visibility = View.GONE
                val location = e.getLocation()
                if(location != null) {
                    // The declination depends on position and date, so it is computed for the
                    // place's coordinates and the current time.
                    geomagneticField = GeomagneticField(location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(), System.currentTimeMillis())
                }
                overlayView?.location = e
            } else {
                // rationaleShown limits the automatic prompt to once per fragment instance;
                // tapping the label can still ask again.
                if (!rationaleShown) {
                    val reason = getString(R.string.ar_rationale_camera)
                    PermissionRequestor.showRationaleAndRequest(activity, reason, Manifest.permission.CAMERA)
                    rationaleShown = true
                }
                pausedLabel?.setText(R.string.ar_rationale_camera)
                pausedLabel?.setOnClickListener {
                    val reason = getString(R.string.ar_rationale_camera)
                    PermissionRequestor.showRationaleAndRequest(activity, reason, Manifest.permission.CAMERA)
                }
            }
        }
    }

    private var rationaleShown: Boolean = false
    private var prefs: ResourcePrefs? = null
    private var overlayView: OverlayView? = null
    private var rootLayout: SizedRelativeLayout? = null
    private var fullscreenButton: ImageButton? = null
    /**
     * Created in onActivityCreated, so it is null before then and every call site uses ?.
     */
    private var orientationListener: OrientationListener? = null
    private var pausedView: View? = null
    private var pausedLabel: TextView? = null
    private var cameraPreview: CameraPreview? = null

    /**
     * prefs must be assigned before OrientationListener is built, because its init block reads
     * prefs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(DOLOG.value) Log.d("ARFragment", "onActivityCreated")
        val activity = activity
        if(activity != null) {
            prefs = ResourcePrefs(activity)
            orientationListener = OrientationListener(activity)
        }
    }

    override fun onClick(v: View) {
        if (DOLOG.value) Log.d("ARFragment", "onClick $v")
        when (v.id) {
            // The button acts only while it is not fully transparent; the cast throws if the host
            // is not a GlobeActivity.
            R.id.fullscreen -> if (v.alpha > 0) (activity as GlobeActivity).hideSystemUI()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(DOLOG.value) Log.d("ARFragment", "onCreate")
        // Fields such as rationaleShown, prefs and lastBucket survive configuration changes, while
        // views are found again in onCreateView.
        retainInstance = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(DOLOG.value) Log.d("ARFragment", "onCreateView")
        // The root reports its size changes to onIntsChanged.
        val v = inflater.inflate(R.layout.ar_fragment, container, false) as SizedRelativeLayout
        v.sizeChangeListener = this
        overlayView = v.findViewById<OverlayView?>(R.id.camera_overlay)?.also {
            it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            it.setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // The result of the gesture detector decides whether the touch is handled
                    // here.
                    return gestureDetector.onTouchEvent(event)
                }
            })
        }
        pausedView = v.findViewById(R.id.paused)
        pausedLabel = v.findViewById(R.id.paused_label)
        cameraPreview = v.findViewById(R.id.camera_view)
        fullscreenButton = v.findViewById<ImageButton?>(R.id.fullscreen)?.also{ fullscreen ->
            if(BaseApp.isNook) {
                fullscreen.visibility = View.GONE
            }else {
                fullscreen.bringToFront()
                fullscreen.setOnClickListener(this)
                (fullscreen.layoutParams as RelativeLayout.LayoutParams).also {
                    // The start margin is one fab width plus two field margins, which leaves the
                    // top-left tap zone handled by gestureDetector clear.
                    it.marginStart = fullscreen.resources.getDimensionPixelOffset(R.dimen.gray_fab_size) +
                                     fullscreen.resources.getDimensionPixelOffset(R.dimen.camera_field_margin) * 2
                    // Counts as 0 zones when the fragment is detached.
                    val zones = if(activity != null) UserDatabase.get(activity!!).countZones() else 0
                    // In pane mode 1 with at most one zone, the button moves down by the action
                    // bar height and the add button is hidden; in every other case it gets the
                    // normal margin and add is shown.
                    if (GlobeActivity.getPaneMode() == 1 && zones <= 1) {
                        it.topMargin = fullscreen.resources.getDimensionPixelSize(R.dimen.action_bar_default_height_material)
                        activity?.findViewById<ImageButton?>(R.id.add)?.visibility = View.GONE
                    } else {
                        it.topMargin = fullscreen.resources.getDimensionPixelSize(R.dimen.camera_field_margin)
                        activity?.findViewById<ImageButton?>(R.id.add)?.visibility = View.VISIBLE
                    }
                }
            }
        }
        rootLayout = v
        return v
    }

    /**
     * A tap inside the top-left square whose side is field margin plus fab size opens the location
     * action. With a 16px margin and a 40px fab, a tap at (30, 50) is inside the 56px square; a
     * tap at (30, 60) is not.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val tapMargin = resources.getDimensionPixelSize(R.dimen.camera_field_margin) + resources.getDimensionPixelSize(R.dimen.gray_fab_size)
            if(e.x < tapMargin && e.y < tapMargin) {
                val globeActivity = activity as GlobeActivity
                globeActivity.onActionSelected(R.id.menu_location)
            }
            return true
        }
    })

    @Subscribe
    fun onEvent(result: PermissionResult) {
        // Only results for the camera and fine-location permissions are handled; a denial still
        // refreshes the state.
        if(result.permissionName == Manifest.permission.CAMERA ||
            result.permissionName == Manifest.permission.ACCESS_FINE_LOCATION) {
            if (result.result == PackageManager.PERMISSION_GRANTED) {
                // replace the preview so the camera is opened again with the new permission
                cameraPreview?.also { cp ->
                    rootLayout?.removeView(cp)
                    // The preview is replaced only if one already exists. Adding the new one at
                    // index 0 keeps it beneath the overlay and the buttons.
                    cameraPreview = CameraPreview(context)
                    rootLayout?.addView(cameraPreview, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
                }
            }
            updatePermissionState()
        }
    }

    /*
     * Activity lifecycle handlers
     */

    override fun onPause() {
        if(DOLOG.value) Log.d("ARFragment", "onPause")
        // The paused label is set only when the view is not already showing, so an existing
        // permission message is kept. Its click action is cleared.
        if(activity?.isFinishing != true) {
            if(pausedView?.visibility != View.VISIBLE) {
                pausedView?.visibility = View.VISIBLE
                pausedLabel?.setText(R.string.camera_paused)
                pausedLabel?.setOnClickListener(null)
            }
        }
        // Sensors stop and keep-screen-on is cleared, because refreshOverlay may have left that
        // flag set.
        overlayView?.unregisterRotationVectorSensor()
        orientationListener?.stop()
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onResume() {
        super.onResume()
        if(DOLOG.value) Log.d("ARFragment", "onResume")
        (activity as? GlobeActivity)?.selectMode(R.string.ar_long_name)
        prefs?.putAny("last_activity", 3)
        // Restarts the sensors and hides the paused view when the place and permissions allow it.
        updatePermissionState()
        // Paired with the unregister in onStop.
        timeChangeBus.register(activity)
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber is registered twice, so the check guards repeated
        // onStart calls.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        activity?.findViewById<DrawerLayout?>(R.id.drawer_layout)?.addDrawerListener(this)
    }

    override fun onStop() {
        activity?.findViewById<DrawerLayout?>(R.id.drawer_layout)?.removeDrawerListener(this)
        EventBus.getDefault().unregister(this)
        timeChangeBus.unregister(activity)
        super.onStop()
    }

    override fun onIntsChanged(w: Int, h: Int, ow: Int, oh: Int) {
        if(DOLOG.value) Log.d("ARFragment", "onSizeChanged $w" + "x" + h)
        // isInMultiWindowMode exists from API 24, and the && makes sure it is only read there. The
        // fullscreen button is hidden when system UI is already hidden or when in multi-window
        // mode.
        if((activity as GlobeActivity).systemUiHidden || Build.VERSION.SDK_INT >= 24 && activity?.isInMultiWindowMode == true) {
            fullscreenButton?.visibility = View.GONE
        } else {
            fullscreenButton?.visibility = View.VISIBLE
        }
        cameraPreview?.requestLayout()
    }

    /**
     * A time change may change the selected place or its data, so the whole state is worked out
     * again.
     */
    override fun onTimeChanged(action: String?, extras: Bundle) {
        updatePermissionState()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Any drawer movement stops the sensors; onDrawerOpened does nothing, so they stay off
        // until onDrawerClosed.
        orientationListener?.stop()
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    override fun onDrawerClosed(drawerView: View) {
        orientationListener?.start()
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Sends time changes to onTimeChanged while registered, which is from onResume until onStop.
     */
    private val timeChangeBus = TimeChangeBus(this, 65535)
    /**
     * Bucket of the last angle sum seen by refreshOverlay, used to tell whether the device is
     * moving.
     */
    private var lastBucket: Int = 0
    /**
     * An inner class, so it can read prefs and call refreshOverlay. It uses either the rotation
     * vector sensor or the accelerometer, never both.
     */
    inner class OrientationListener(activity: FragmentActivity) : CompassListener(activity) {

        /**
         * SensorManager accepts 9- or 16-element matrices; 16 is used for each of them.
         */
        private val rotationMatrix = FloatArray(16)
        private val inclinationMatrix = FloatArray(16)
        private val remappedMatrix = FloatArray(16)
        private val orientation = FloatArray(3)
        /**
         * Latest raw readings; each stays null until its sensor reports.
         */
        private var gravity: FloatArray? = null
        private var geomagnetic: FloatArray? = null
        /**
         * Starts at 0 degrees on each axis and is filtered toward the raw angles on every event.
         */
        private val smoothed = FloatArray(3)
        private val rawAngles = FloatArray(3)

        private val sensorGyro: Sensor?
        private val sensorAccel: Sensor?

        init {
            // The rotation vector sensor is used only when the camera_gyro pref is true, with
            // GlobeUI.configureGyroThreshold giving the default value.
            sensorGyro = if(prefs?.getBoolean("camera_gyro", GlobeUI.configureGyroThreshold(activity)) == true) {
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            } else null
            // The accelerometer is chosen only when no rotation vector sensor was chosen and the
            // device reports that feature.
            sensorAccel = if (sensorGyro == null && FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            } else null
        }

        override fun start() {
            super.start()
            if (sensorGyro != null) {
                // Uses a UI sampling rate with a 100 microsecond maximum report latency.
                sensorManager.registerListener(this, sensorGyro, SensorManager.SENSOR_DELAY_UI, 100)
            } else {
                sensorManager.registerListener(this, sensorAccel, SensorManager.SENSOR_DELAY_UI)
            }
        }

        override fun stop() {
            super.stop()
            // Unregisters this listener from every sensor at once.
            sensorManager.unregisterListener(this)
        }

        override fun onSensorChanged(event: SensorEvent) {
            val sensor = event.sensor
            when (sensor.type) {
                // The values are cloned because the framework may reuse the array of the event.
                Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
                Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // Only the first four components go into the matrix conversion; if it throws,
                    // the event is dropped and the smoothed angles stay as they were.
                    val v = FloatArray(4)
                    System.arraycopy(event.values, 0, v, 0, Math.min(event.values.size, 4))
                    try {
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, v)
                    } catch (ex: IllegalArgumentException) {
                        return
                    }

                    // The axes are remapped so that the angles describe where the back of an
                    // upright device points, not a device lying flat.
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix)
                    SensorManager.getOrientation(remappedMatrix, orientation)
                    rawAngles[0] = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    rawAngles[1] = Math.toDegrees(orientation[1].toDouble()).toFloat()
                    rawAngles[2] = Math.toDegrees(orientation[2].toDouble()).toFloat()
                    // Clearing both readings makes the accelerometer and magnetic block below skip
                    // this event.
                    gravity = null
                    geomagnetic = null
                }
            }

            val magnetic = geomagnetic
            if (magnetic != null) {
                val accel = gravity
                if (accel != null) {
                    // Runs only once both an accelerometer and a magnetic reading are held.
                    SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accel, magnetic)
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix)
                    SensorManager.getOrientation(remappedMatrix, orientation)
                    rawAngles[0] = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    rawAngles[1] = Math.toDegrees(orientation[1].toDouble()).toFloat()
                    rawAngles[2] = Math.toDegrees(orientation[2].toDouble()).toFloat()
                }
            }

            // bring each raw angle within 180 degrees of the smoothed one, then low-pass filter it
            for (i in 0..2) {
                // The raw angle is moved by 360 until it is within 180 of the smoothed one. For
                // raw 170 and smoothed -170, raw becomes -190, then smoothed = -190*0.05 +
                // -170*0.95 = -171, not a jump through 0. Smoothed values can therefore leave the
                // -180..180 range.
                while (Math.abs(rawAngles[i] - smoothed[i]) > 180) {
                    if (rawAngles[i] > smoothed[i]) {
                        rawAngles[i] -= 360f
                        continue
                    }
                    if (rawAngles[i] < smoothed[i]) {
                        rawAngles[i] += 360f
                    }
                }
                // A low-pass filter with weight 0.05: each event moves the smoothed angle 5% of
                // the way toward the raw one.
                smoothed[i] = rawAngles[i] * 0.05f + smoothed[i] * (1 - 0.05f)
            }
            // getOrientation gives azimuth, pitch and roll in that order; roll is shifted by -90
            // and passed second.
            refreshOverlay(smoothed[0], smoothed[2] - 90, smoothed[1])
        }
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so -30 becomes 330 and 725 becomes 5.
     */
    private fun normalizeDegrees(degrees: Float): Float {
        val f = degrees % 360f
        return if (f >= 0) f else f + 360f
    }

    private fun refreshOverlay(yaw: Float, roll: Float, pitch: Float) {
        var yaw = yaw
        var roll = roll
        var pitch = pitch
        // The declination turns a magnetic heading into a true heading; it adds 0 when no field
        // has been computed.
        yaw += (geomagneticField?.declination ?: 0f)
        // Fixed offsets are added on devices where BaseApp.isGlass is set.
        if(BaseApp.isGlass) {
            yaw += 7f
            pitch -= 4f
            roll -= 90f
        }
        overlayView?.apply {
            this.yaw = normalizeDegrees(yaw)
            this.pitch = pitch
            this.roll = roll
            // postInvalidate schedules a redraw of the overlay.
            postInvalidate()
        }
        // keep the screen on only while the device is moving
        val bucket = ((yaw + pitch + roll).toInt()) / 5
        if(bucket == lastBucket) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lastBucket = bucket
        }
    }

    companion object {
        private val DOLOG = BaseApp.DOLOG

        /**
         * Whether the device has the camera and compass that the AR view needs.
         */
        @JvmStatic
        @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
        fun isArSupported(context: Context): Boolean {
            val packageManager = context.packageManager
            // True only when both the camera and compass features are reported; the rotation
            // vector and accelerometer sensors are not checked here.
            return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        }
    }
}
