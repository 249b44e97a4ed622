/*
 * Hosts a LocationMgmtFragment in a dialog-style layout, with a single Close button and a toolbar
 * menu for adding locations. Before either add action opens its editor, canAddLocation checks the
 * fragment adapter's zone count against ChannelCache and otherwise offers a purchase dialog.
 * menuBusy blocks further menu selections from the moment an add action is chosen until the next
 * onResume. Location permission results are reposted on the default EventBus as PermissionResult
 * events.
 */
package com.garvatec.android.poly

import android.app.Activity
import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.commit

import com.garvatec.android.ChannelCache
import com.garvatec.android.OwnershipReceiver
import com.garvatec.android.R

import name.raltelio.common.BaseApp
import name.raltelio.common.PermissionRequestor
import name.raltelio.common.PermissionResult
import name.raltelio.common.dialog.TitledDialogBuilder

import org.greenrobot.eventbus.EventBus

class LocationMgmtActivity : AppCompatActivity() {

    /**
     * Null only until onCreate runs; add actions read its adapter's zones to count the existing
     * locations.
     */
    private var contentFragment : LocationMgmtFragment? = null
    private lateinit var toolbar : Toolbar
    /**
     * Set by the add actions and cleared only in onResume, so repeated taps can't launch a second
     * editor while the first is opening.
     */
    private var menuBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(debugFlags.enabled)
            Log.d(TAG, "onCreate")
        setContentView(R.layout.activity_dialog_when_large)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // On devices where BaseApp.isArcDevice is true, no Up arrow is shown.
        if(!BaseApp.isArcDevice) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // After recreation the fragment manager already holds the fragment in R.id.content, so it
        // is reused instead of a fresh one being created; either way it is committed with replace.
        contentFragment = supportFragmentManager
                .findFragmentById(R.id.content)
                as? LocationMgmtFragment
                ?: LocationMgmtFragment()
        contentFragment?.let {
            supportFragmentManager.commit {
                replace(R.id.content, it)
            }
        }
        // The shared layout's negative button is hidden, leaving one Close button that finishes
        // the activity.
        findViewById<View>(R.id.negative_button)?.visibility = View.GONE
        findViewById<View>(R.id.positive_button)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.positive_label)?.setText(R.string.close)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if(debugFlags.enabled)
            Log.d(TAG, "onCreateOptionsMenu: ${menu.size()}")
        menuInflater.inflate(R.menu.menu_add_location, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if(debugFlags.enabled)
            Log.d(TAG, "onKeyDown() called with: event = [$event]")
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false here leaves the item unhandled while an earlier add action is still
        // pending.
        if(menuBusy)
            return false
        if(debugFlags.enabled)
            Log.d(TAG, "onOptionsItemSelected: ${item.title}")
        when (item.itemId) {
            // Up first unwinds any fragment back stack and finishes the activity only when the
            // back stack is empty.
            android.R.id.home -> if(supportFragmentManager.backStackEntryCount == 0) {
                finish()
            } else {
                supportFragmentManager.popBackStack()
            }
            R.id.menu_add_other, R.id.submenu_add_other -> {
                menuBusy = true
                // A missing fragment or adapter counts as zero locations.
                if (canAddLocation(this, contentFragment?.adapter?.zones?.size ?: 0)) {
                    val newIntent = Intent(this, EditClockDialog::class.java)
                    val options =
                            ActivityOptions.makeScaleUpAnimation(toolbar, toolbar.width, toolbar.height / 2, 0, 0)
                    startActivity(newIntent, options.toBundle())
                }
                return true
            }
            R.id.submenu_add_local -> {
                menuBusy = true
                if (canAddLocation(this, contentFragment?.adapter?.zones?.size ?: 0))
                    LocalSettingsFragment.showLocationDialog(this, true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Exactly one add entry is shown: the direct item when a LocalZone is stored, otherwise
        // the submenu that also offers setting the local location.
        val local = LocalZone.load(this) != null
        menu.findItem(R.id.menu_add_other).isVisible = local //only usable with local location set
        menu.findItem(R.id.menu_add_submenu).isVisible = !local
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers empty arrays
        if (permissions.isEmpty() || grantResults.isEmpty())
            return
        // Only the first permission and its grant result are forwarded.
        when(requestCode) {
            PermissionRequestor.LOCATION_REQUEST_CODE -> EventBus.getDefault().post(PermissionResult(permissions[0], grantResults[0]))
        }
    }

    public override fun onResume() {
        super.onResume()
        if(debugFlags.enabled)
            Log.d(TAG, "onResume")
        menuBusy = false
    }

    companion object {
        private const val TAG = "LocationMgmtActivity"
        private val debugFlags = BaseApp.DOLOG
        /**
         * Returns true when one more location than count is allowed; otherwise shows the limit
         * dialog and returns false. For example, with 3 zones it asks ChannelCache whether 4 are
         * allowed.
         */
        fun canAddLocation(activity : Activity, count: Int) : Boolean {
            if(ChannelCache.getInstance(activity).isLocationCountAllowed(count + 1))
                return true
            TitledDialogBuilder(activity).apply {
                setMessage(activity.getString(R.string.location_limit_reached, count))
                setNegativeButton(R.string.cancel, null)
                setPositiveButton(R.string.purchase, PurchaseClickListener(activity, count))
            }.show()
            return false
        }

        /**
         * Passes the current count on to OwnershipReceiver.openPurchaseScreen when the purchase
         * button is pressed.
         */
        private class PurchaseClickListener(private val activity: Activity, private val count : Int) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                OwnershipReceiver.openPurchaseScreen(activity, count)
            }
        }
    }
}
