/*
 * Lets the user pick an hour and minute and returns them as "hour" and "minute" extras with
 * RESULT_OK when the positive button is pressed. The starting time and an optional "name" come
 * from saved state after recreation, otherwise from the launching intent; the name selects the
 * title. onSaveInstanceState writes the same keys, so a recreated activity restores the picker
 * where it was.
 */
package com.garvatec.android.alarm.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TimePicker
import com.garvatec.android.ClockTimeFormat
import com.garvatec.android.R
import com.garvatec.android.poly.BaseActivity

class TimePickerActivity : BaseActivity() {

    private var picker: TimePicker? = null
    private var timeName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        layoutId = R.layout.time_picker

        super.onCreate(savedInstanceState)
        picker = findViewById(R.id.picker)

        if (picker != null)
            picker!!.setIs24HourView(ClockTimeFormat(this).is24Hour())

        findViewById<View>(R.id.positive_button)?.setOnClickListener(View.OnClickListener {
            val result = Bundle(2)

            if (picker != null) {
                result.putInt("hour", picker!!.currentHour)
                result.putInt("minute", picker!!.currentMinute)
            }

            setResult(Activity.RESULT_OK, Intent().putExtras(result))
            finish()
        })
        var savedState = savedInstanceState

        // Saved state wins over the intent; when neither exists the picker keeps its default time
        // and the title is left unset. A missing hour or minute key reads as 0.
        if (savedState == null)
            savedState = intent.extras

        if (savedState != null) {
            picker?.currentHour = savedState.getInt("hour")
            picker?.currentMinute = savedState.getInt("minute")
            timeName = savedState.getString("name")

            if (timeName != null)
                setTitle(getString(R.string.time_in, timeName))
            else
                setTitle(R.string.local_time)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (picker != null) {
            outState.putInt("hour", picker!!.currentHour)
            outState.putInt("minute", picker!!.currentMinute)
        }

        outState.putString("name", timeName)

        super.onSaveInstanceState(outState)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
    }

}
