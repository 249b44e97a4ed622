/*
 * An activity that shows DateTimeZoneFragment inside the preference dialog layout. It reuses a
 * fragment already registered under its tag instead of always creating a new one.
 */
package com.garvatec.android

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import name.raltelio.common.BaseApp

/**
 * Bare bones date & time editor.
 */

class DateTimeDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (config.enabled) Log.d(TAG, "onCreate")

        val fragman = fragmentManager
        // Looking the fragment up by tag first means a recreated activity keeps the existing
        // fragment rather than adding a second one.
        val fragment = fragman.findFragmentByTag(FRAGMENT_TAG)?:
            DateTimeZoneFragment()
        // This layout provides the R.id.content container that the transaction below replaces
        // into.
        setContentView(R.layout.preference_fragment_dialog)
        fragman.beginTransaction()
                .replace(R.id.content, fragment, FRAGMENT_TAG)
                .commit()
    }

    private companion object {
        const val FRAGMENT_TAG = "date_time_fragment"
        const val TAG = "DateTimeDialog"
        val config = BaseApp.logState
    }
}
