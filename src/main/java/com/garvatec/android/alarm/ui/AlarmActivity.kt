/*
 * Hosts the alarm list screen: onCreate puts an AlarmListFragment under a fixed tag into the
 * content area, hides the dialog layout's negative button and makes the positive button a close
 * control. That button and the toolbar's home item both go through navigateBack, which pops a
 * fragment back-stack entry if one exists and otherwise finishes the activity. Pending toasts are
 * cancelled when the activity is destroyed.
 */
package com.garvatec.android.alarm.ui

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.R
import com.garvatec.android.license.ViewIds
import name.raltelio.common.BaseApp

class AlarmActivity : AppCompatActivity() {

    private var listFragment: AlarmListFragment? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        if (log.enabled) Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_dialog_when_large)
        setSupportActionBar(findViewById(ViewIds.toolbar))

        if (!BaseApp.isArcDevice)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Reuses the fragment the manager restored after recreation, found by its tag, and builds
        // a new one only when none exists, so the replace below never stacks a second copy.
        listFragment =
            (supportFragmentManager.findFragmentByTag("AlarmListFragment") as? AlarmListFragment)
                ?: AlarmListFragment()

        supportFragmentManager.beginTransaction()
            .replace(R.id.content, listFragment!!, "AlarmListFragment")
            .commit()

        findViewById<View>(R.id.negative_button)?.visibility = View.GONE
        findViewById<View>(R.id.positive_button)?.setOnClickListener(View.OnClickListener {
            navigateBack()
        })
        findViewById<TextView>(R.id.positive_label)?.setText(R.string.close)
    }

    override fun onDestroy() {
        ToastHelper.cancelToast()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            navigateBack()
        return super.onOptionsItemSelected(item)
    }

    private fun navigateBack() {
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            finish()
    }

    companion object {
        private val log = BaseApp.DOLOG
        private const val TAG = "AlarmActivity"
    }

}
