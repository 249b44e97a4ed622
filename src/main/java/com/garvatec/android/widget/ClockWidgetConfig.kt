/*
 * Shows the clock widget settings screen, reusing the fragment found by tag after recreation or
 * creating a WidgetConfigFragment, and passes it the clock preference resource.
 */
package com.garvatec.android.widget

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.R
import name.raltelio.common.BaseApp

class ClockWidgetConfig : AppCompatActivity() {
    companion object {
        @Suppress("ConstantName")
        private val logSettings = BaseApp.DOLOG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (logSettings.enabled)
            Log.d("ClockWidgetConfig", "onCreate")
        val manager = supportFragmentManager
        val settingsFragment =
            manager.findFragmentByTag("ClockWidgetConfig") ?:
                    WidgetConfigFragment()
        settingsFragment.arguments = Bundle(1)
            .apply { putInt("pref_resource", R.xml.clock_widget_config) }
        setContentView(R.layout.preference_fragment_dialog)
        manager.beginTransaction()
            .replace(R.id.content, settingsFragment, "ClockWidgetConfig")
            .commit()
        // Starting with RESULT_CANCELED means leaving before another result is set tells the
        // launcher not to add the widget.
        setResult(RESULT_CANCELED, null)
    }
}
