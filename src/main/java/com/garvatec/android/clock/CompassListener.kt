/*
 * Watches the accuracy reported by the magnetic and orientation sensors, shows a calibration
 * dialog when it drops below high, and dismisses that dialog once accuracy recovers. The
 * constructor looks up the sensors, and start() and stop() register and unregister this listener.
 * The reminder flag and the dialog on screen live in the companion object, so every listener and
 * fragment instance in the process shares them.
 */
package com.garvatec.android.clock

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.garvatec.android.R

import name.raltelio.common.BaseApp
import name.raltelio.common.FeatureCheck
import name.raltelio.common.dialog.TitledDialogBuilder

/**
 * Hide and show calibration reminders, based on the accuracy of the sensors
 */

abstract class CompassListener(private val activity: FragmentActivity) : SensorEventListener {
    protected val sensorManager: SensorManager
    private var magneticSensor: Sensor? = null
    private var orientationSensor: Sensor? = null

    init {

        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Sensors are looked up only when the device declares a compass; otherwise both stay null
        // and start() registers nothing.
        if (FeatureCheck.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        }
        // Once the flag is true it is not re-read, so a true hide_calibration preference
        // suppresses the reminder for the rest of the process.
        if (!calibrationShown) {
            calibrationShown = BaseApp.getPreferences(activity).getBoolean("hide_calibration", false)
        }
    }

    open fun stop() {
        sensorManager.unregisterListener(this)
    }

    open fun start() {
        if (magneticSensor != null)
            // A rate of 0 is SENSOR_DELAY_FASTEST.
            sensorManager.registerListener(this, magneticSensor, 0)
        if (orientationSensor != null)
            sensorManager.registerListener(this, orientationSensor, 0)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (logConfig.isEnabled) Log.i("CompassListener", "onAccuracyChanged: $accuracy")
        // HIGH is the top accuracy status, so any lower status counts as needing calibration.
        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            if (!calibrationShown && !BaseApp.DEBUG)
                // If show() throws IllegalStateException, the exception is swallowed before the
                // flag is set, so a later accuracy change can try again.
                try {
                    val calibrationFragment = CalibrationDialogFragment()
                    calibrationFragment.show(activity.supportFragmentManager, "calibration_fragment")
                    // Prevent multiple attempts if compass is flaky
                    calibrationShown = true
                } catch (e: IllegalStateException) {
                }

        } else {
            // Calibrated -> remove unnecessary dialog
            if (calibrationDialog?.isShowing == true) {
                calibrationDialog?.dismiss()
                setCalibrationDialog(null)
            }
        }
    }

    class CalibrationDialogFragment : DialogFragment() {
        override fun onCreateDialog(
                savedInstanceState: Bundle?
        ): Dialog {

            val builder = TitledDialogBuilder(requireActivity())
            builder.setNegativeButton(R.string.cancel, null)
            builder.setCancelable(false)
            builder.setMessage(R.string.calibration_message)
            val dialog = builder.create()
            setCalibrationDialog(dialog)
            return dialog
        }

        override fun onDestroyView() {
            val ownDialog = dialog
            super.onDestroyView()
            // Clears the shared reference only while it still points at this fragment's own
            // dialog, so a dialog from a newer fragment is not forgotten.
            if (calibrationDialog === ownDialog) {
                setCalibrationDialog(null)
            }
        }
    }

    companion object {

        @Suppress("PropertyName")
        private val logConfig = BaseApp.LOG_CONFIG

        private var calibrationDialog: AlertDialog? = null

        private fun setCalibrationDialog(calibrationDialog: AlertDialog?) {
            CompassListener.calibrationDialog = calibrationDialog
        }

        private var calibrationShown = false
    }
}
