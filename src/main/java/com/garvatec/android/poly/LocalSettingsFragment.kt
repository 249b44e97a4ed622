/*
 * Builds a preference screen, shown inside a dialog, where the user gives the local clock a label
 * and chooses between the device time zone and one looked up from the current location. Between
 * onStart and onStop the fragment listens to DeviceLocation for place and name changes and updates
 * the place preference on the main thread. A static instance reference lets the companion's zone
 * lookup coroutine and the dialog's click listener reach the live fragment. A lookup result lands
 * in pendingZone, which the positive button writes through LocalZone. pendingZone's id is kept in
 * the saved instance state so it survives recreation.
 */
package com.garvatec.android.poly

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.garvatec.android.R
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.ClockHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.BaseApp
import name.raltelio.common.PermissionRequestor
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.geo.TimeZoneLookup
import name.raltelio.common.preference.NoValueSummaryProvider
import name.raltelio.common.preference.PreferenceFragmentBase
import name.raltelio.common.preference.RadioPreferenceX
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.dialog.TitledDialogBuilder
import org.joda.time.DateTimeZone

/**
 * Acts as the PlaceListener and NameListener registered with DeviceLocation in onStart and removed
 * in onStop.
 */
class LocalSettingsFragment: PreferenceFragmentBase(), LocationUtils.PlaceListener,
    LocationUtils.NameListener {

    /**
     * Set true in onCreateView and false once any dialog button other than refresh is handled.
     * lookupZoneFor checks it to choose between updating this screen and writing the result
     * straight to the stored LocalZone.
     */
    private var viewCreated = false
    private var placePreference: Preference? = null
    private var deviceZonePreference: RadioPreferenceX? = null
    private var locationZonePreference: RadioPreferenceX? = null
    private var localLabelPreference: EditTextPreference? = null
    /**
     * Zone picked for the location option but not yet saved. It is null until applyZone sets it,
     * and it is written only by the positive button while the location option is checked.
     */
    private var pendingZone: DateTimeZone? = null
    /**
     * True when no LocalZone was stored at restore time. Cancelling then deletes the stored zone,
     * so backing out of a first setup leaves none behind.
     */
    private var zoneMissing = false
    /**
     * Delayed refresh coroutine started from the overflow menu. It is cancelled before each new
     * refresh and on detach.
     */
    private var refreshJob: Job? = null

    override fun onAttach(parent: Context) {
        super.onAttach(parent)
        if(logConfig.enabled)
            Log.d(TAG, "onAttach")
        DeviceLocation.getPrefs(parent)
    }

    /**
     * Sets the static reference to this Fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(logConfig.enabled)
            Log.d(TAG, "onCreate")
        // Published so companion code can reach this fragment through getFragment(). onDestroy
        // clears it again.
        LocalSettingsFragment.instance = this
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?,
                                    rootKey: String?) {
        if (logConfig.enabled) Log.d(TAG, "onCreatePreferences")
        val pm = preferenceManager
        // Preferences on this screen are read from and written to the private file named by
        // DeviceLocation rather than the default preferences file.
        pm.sharedPreferencesMode = Context.MODE_PRIVATE
        pm.sharedPreferencesName = DeviceLocation.getPrefsName(context)
        setPreferencesFromResource(R.xml.location_config, rootKey)
        placePreference = findPreference("placename")
        deviceZonePreference = findPreference("local_zone_device")
        locationZonePreference = findPreference("local_zone_location")
        findPreference<Preference>("autocorrect_zone")
    }

    /**
     * Marks the view as created, so that a finished zone lookup updates this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        viewCreated = true // safe to update title, etc.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        if(logConfig.enabled)
            Log.d(TAG, "onDestroy")
        // Once cleared, getFragment() returns null, so a pending lookup saves to LocalZone instead
        // of touching this screen, and the click listener dismisses without calling back.
        LocalSettingsFragment.instance = null
        super.onDestroy()
    }

    override fun onDetach() {
        if(logConfig.enabled)
            Log.d(TAG, "onDetach")
        // Only the refresh job is cancelled here. lookupJob lives in the companion and can keep
        // running after detach.
        refreshJob?.cancel()
        super.onDetach()
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Without location permission the tap opens PermissionRequestor with the rationale text;
        // with it, the system location source settings open. If no activity handles the intent, a
        // long toast names the preference title instead.
        if (preference === placePreference) {
            val intent = if (!hasLocationPermission)
                Intent(BaseApp.instance, PermissionRequestor::class.java)
                    .putExtra("rationale",
                        BaseApp.instance.getString(R.string.location_rationale))
            else
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.action_na,
                        preference.title),
                        Toast.LENGTH_LONG).show()
            }
            return true
        }
        if (preference === locationZonePreference) {
            // Starts a zone lookup only when the device already has a fix, then still falls
            // through to super so the radio selection is handled.
            val loc = context?.let { DeviceLocation.getInstance(it) }
            if (loc != null && loc.hasLocation()) {
                lookupZoneFor(loc.location)
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        super.onResume()
        val mgr = activity?.getSystemService(
            Context.LOCATION_SERVICE) as LocationManager
        // Without permission, refresh stays enabled, because pressing it then asks for permission.
        // With both network and GPS providers off, refresh is disabled. Otherwise the current
        // DeviceLocation is fed through onLocationChanged to fill the title and summary.
        if (!hasLocationPermission) {
            placePreference?.setTitle(R.string.pref_permission_denied)
            placePreference?.summary = " "
            setLocationDisabled(false)
        } else if (
            !mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
            !mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            placePreference?.setTitle(R.string.disabled_in_system)
            placePreference?.summary = " "
            setLocationDisabled(true)
        } else {
            activity?.also { parent ->
                onLocationChanged(DeviceLocation.getInstance(parent))
            }
            setLocationDisabled(false)
        }
    }

    override fun onStart() {
        super.onStart()
        if(logConfig.enabled) Log.d(TAG, "onStart")
        // Recomputed on every start, so a system time zone changed while the screen was hidden
        // shows up on return.
        val defaultZone = DateTimeUtility.defaultTimeZone()
        deviceZonePreference?.summary = describeZone(context, defaultZone)
        activity?.also { parent ->
            DeviceLocation.startUpdates(parent, this, 1)
            DeviceLocation.getInstance(parent).addNameListener(this)
        }
    }

    override fun onStop() {
        if(logConfig.enabled) Log.d(TAG, "onStop")
        activity?.also { parent ->
            DeviceLocation.stopUpdates(parent, this, 1)
            DeviceLocation.getInstance(parent).removeNameListener(this)
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.preference_dialog_background)
        // Runs after onCreatePreferences, so the preferences that restoreZone looks up already
        // exist.
        restoreZone(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the zone id is kept. restoreZone parses it back with parseZone, so a missing or
        // unknown id restores as null.
        outState.putString("pending_zone", pendingZone?.id)
    }

    /**
     * Handles the dialog buttons and the refresh menu item.
     * @return whether the dialog should be dismissed
     */
    fun onDialogButtonClick(which: Int): Boolean {
        // Here which is either an AlertDialog button constant or R.id.menu_refresh passed from the
        // overflow menu. Neutral deletes zones by the id array {0}, and negative stops any running
        // lookup. Every branch except refresh falls through to clear viewCreated and returns true.
        when (which) {
            AlertDialog.BUTTON_POSITIVE -> saveZoneSettings()
            AlertDialog.BUTTON_NEUTRAL ->
                activity?.also {
                    GeoZoneUtils.deleteZones(it, intArrayOf(0))
                }
            AlertDialog.BUTTON_NEGATIVE -> {
                lookupJob?.cancel()
                if (zoneMissing) { // backed out of initial value
                    context?.let { LocalZone.delete(it) }
                }
            }
            R.id.menu_refresh -> {
                // Refresh marks the place as locating and disables further refreshes. It replaces
                // any earlier refresh job, waits 1 s, asks for a location and waits 5 s more. If
                // the job was not cancelled and still no fix exists, the title becomes
                // location_na. Refresh is re-enabled in either case.
                activity?.also { parent ->
                    if (hasLocationPermission) {
                        placePreference?.title = getString(R.string.locating)
                        setLocationDisabled(true)
                        refreshJob?.cancel()
                        refreshJob = CoroutineScope(Dispatchers.Default).launch {
                            delay(1000)
                            val loc = DeviceLocation.getInstance(parent)
                            loc.requestLocation()
                            delay(5000)
                            if (refreshJob?.isCancelled == false) {
                                withContext(Dispatchers.Main) {
                                    if (!loc.hasLocation()) {
                                        try {
                                            // getString throws IllegalStateException if the
                                            // fragment was detached during the 6 s of delays.
                                            placePreference?.title = getString(R.string.location_na)
                                        } catch (ignore: IllegalStateException) {
                                            // fragment may no longer be attached
                                        }
                                    }
                                    setLocationDisabled(false)
                                }
                            }
                        }
                    } else {
                        // Without permission, refresh shows the rationale and asks for permission
                        // instead of locating.
                        PermissionRequestor.showRationaleAndRequest(parent,
                            parent.getString(R.string.location_rationale))
                    }
                }
                return false // keep the dialog open
            }
        }
        // After the dialog closes, a lookup that finishes later is written to the stored LocalZone
        // instead of this screen.
        viewCreated = false
        return true
    }

    override fun onNameChanged(name: String?) {
        if(logConfig.enabled) Log.d(TAG, "onReverseGeocodeCompleted: $name")
        // Launched on the Main dispatcher, so the title is set on the UI thread whatever thread
        // delivered the name.
        CoroutineScope(Dispatchers.Main).launch {
            placePreference?.title = name
        }
    }

    /**
     * With a fix, the title becomes the resolved name (a space if none), the summary shows the
     * coordinates, and the location option is enabled and looked up again if checked. Without a
     * fix, the option is disabled and the title explains why: no permission, providers off, or
     * simply no location yet.
     */
    override fun onLocationChanged(newPlace: NamedPlace) {
        if (logConfig.enabled) Log.d(TAG, "onLocationChanged $newPlace")
        val mgr = activity?.getSystemService(
            Context.LOCATION_SERVICE) as LocationManager
        CoroutineScope(Dispatchers.Main).launch {
            if (newPlace.hasLocation()) {
                placePreference?.run {
                    title = newPlace.resolveName(activity, false) ?: " "
                }
                placePreference?.summary =
                    LocationUtils.formatCoordinates(activity?.resources,
                        newPlace.location)
                locationZonePreference?.isEnabled = true
                locationZonePreference?.summary = " "
                if (locationZonePreference?.isChecked == true) {
                    lookupZoneFor(newPlace.location)
                }
            } else {
                locationZonePreference?.isEnabled = false
                if (!hasLocationPermission) { // user denied permission
                    placePreference?.setTitle(
                        R.string.pref_permission_denied)
                    setLocationDisabled(false)
                    placePreference?.summary = " "
                } else if (
                    !mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    placePreference?.setTitle(R.string.disabled_in_system)
                    placePreference?.summary = " "
                    setLocationDisabled(true)
                } else {
                    placePreference?.run {
                        title = getString(
                            R.string.no_location)
                    }
                    placePreference?.summary = " "
                    setLocationDisabled(false)
                }
            }
        }
    }

    /**
     * Builds a fresh LocalZone from the label text. The zone is pendingZone when the location
     * option is checked, otherwise null. It returns early if the fragment has no context.
     */
    private fun saveZoneSettings() {
        val context = context ?: return
        val zone = LocalZone.create(context)
        zone.label = localLabelPreference?.text
        zone.timeZone =
            if (locationZonePreference?.isChecked == true)
                pendingZone else null
        zone.save(context)
        ClockHelper.setSelectedId(context, 0)
    }

    /**
     * Summary and pendingZone are always set together, so the description shown matches the zone
     * that the positive button would save.
     */
    private fun applyZone(zone: DateTimeZone?) {
        locationZonePreference?.summary =
            describeZone(context, zone)
        pendingZone = zone
    }

    private fun restoreZone(savedInstanceState: Bundle?) {
        // With saved state, the label text and zone choice are kept and the pending zone comes
        // from the saved state.
        val zone = context?.let { LocalZone.load(it) }
        // A null load means nothing was stored, which makes cancelling delete the zone.
        zoneMissing = zone == null
        // The label editor is set to one line with sentence capitalisation. Its summary provider
        // is built from the parentheses and optional strings.
        localLabelPreference = findPreference<EditTextPreference>("local_label")?.also { pref ->
            pref.setOnBindEditTextListener {
                it.setSingleLine()
                it.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            pref.summaryProvider = NoValueSummaryProvider(
                resources.getString(R.string.parentheses,resources.getString(R.string.optional)))
            // The label is filled from the stored zone only on first creation. After recreation
            // the preference keeps its restored text.
            if (savedInstanceState == null) pref.text = zone?.label
        }
        context?.also { context ->
            val loc = DeviceLocation.getInstance(context)
            // The location option can be chosen only while DeviceLocation has a fix.
            locationZonePreference?.isEnabled = loc.hasLocation()
        }
        if (savedInstanceState != null) {
            applyZone(parseZone(savedInstanceState.getString("pending_zone")))
            return
        }
        // The location option is preselected only when it is enabled, a zone is stored and that
        // zone is not the device zone. For example, a stored zone with its own time zone and a
        // current fix gets the location option checked, its description as summary, and
        // pendingZone set to it. Any other case checks the device option.
        if (locationZonePreference?.isEnabled == true
            && zone != null && !zone.isDeviceZone()) {
            locationZonePreference?.isChecked = true
            applyZone(zone.timeZone)
        } else {
            deviceZonePreference?.run { isChecked = true }
        }
    }

    companion object {
        private const val TAG = "LocalSettingsFragment"
        /**
         * Static, so the lookup coroutine and dialog listener reach whichever fragment was created
         * last, or none after onDestroy.
         */
        private var instance: LocalSettingsFragment? = null
        /**
         * Static so that only one lookup runs at a time across fragment instances. Each call to
         * lookupZoneFor cancels the previous job.
         */
        private var lookupJob: Job? = null
        private val logConfig = BaseApp.logState

        fun getFragment() = instance

        /**
         * Checked again on every read against the application context, so a permission granted in
         * the meantime is seen at once.
         */
        private val hasLocationPermission get() =
            ContextCompat.checkSelfPermission(BaseApp.instance,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

        /**
         * Shared flag that the overflow menu reads to enable or disable its refresh item.
         */
        private var locationDisabled = false
        val isLocationDisabled get() = locationDisabled

        /**
         * Looks up the time zone for the given location in the background.
         */
        private fun lookupZoneFor(location: Location?) {
            // The earlier lookup is cancelled before the null check, so passing a null location
            // still stops a running lookup.
            lookupJob?.cancel()
            if (location == null) return
            getFragment()?.run {
                locationZonePreference?.summary =
                    activity?.getText(R.string.loading_ellipses)
            }
            // The application context is captured before launch so the fallback save still works
            // after the fragment is gone.
            val context = getFragment()?.context?.applicationContext
            lookupJob = CoroutineScope(Dispatchers.Default).launch {
                val zoneId = TimeZoneLookup.lookup(location)
                if (logConfig.enabled) Log.d(TAG, "Zone lookup found $zoneId")
                // Results are ignored if this job was cancelled or the lookup gave a null or empty
                // id.
                if (lookupJob?.isCancelled == false && !zoneId.isNullOrEmpty()) {
                    // While the view is live, the zone is applied on the main thread. An
                    // unparsable id shows a toast, blanks the summary and clears pendingZone
                    // through applyZone(null).
                    if (getFragment()?.viewCreated == true) {
                        withContext(Dispatchers.Main) {
                            (getFragment() as LocalSettingsFragment).run {
                                val zone = parseZone(zoneId)
                                if (zone == null) {
                                    Toast.makeText(activity,
                                            R.string.zone_lookup_fail,
                                            Toast.LENGTH_SHORT).show()
                                    locationZonePreference?.summary = " "
                                }
                                applyZone(zone)
                            }
                        }
                    } else {
                        // Otherwise the stored LocalZone gets the parsed zone and is saved. If
                        // nothing is stored or the id does not parse, nothing is written.
                        LocalZone.load(context)?.run {
                            timeZone = parseZone(zoneId) ?: return@run
                            save(context)
                        }
                    }
                }
                lookupJob = null
            }
        }

        @SuppressLint("DefaultLocale")
        fun describeZone(context: Context?, zone: DateTimeZone?): String? {
            return zone?.let {
                val now = System.currentTimeMillis()
                val tzName =
                    if (context == null)
                        it.getName(now)
                    else
                        StaticDatabase.getInstance(context).zoneDisplayName(
                            zone.id)
                DayLabelFormatter.formatZoneLabel(context, tzName,
                    zone.getOffset(now))
            }
        }

        /**
         * A null id gives null, and an id that forID rejects with IllegalArgumentException also
         * gives null. For example, "Europe/Paris" returns that zone, while "Not/AZone" returns
         * null.
         */
        fun parseZone(zoneId: String?): DateTimeZone? {
            return try {
                zoneId?.run { DateTimeZone.forID(this) }
            } catch (ex: IllegalArgumentException) {
                null
            }
        }

        /**
         * Routes each click to the live fragment if it is added. A false result, which only
         * refresh returns, keeps the dialog open. With no fragment, the dialog is always
         * dismissed.
         */
        class DialogClickListener:
            DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                var dismiss = true
                if (getFragment()?.isAdded == true) {
                    getFragment()?.let {
                        dismiss = it.onDialogButtonClick(which)
                    }
                }
                if (dismiss) dialog.dismiss()
            }
        }

        /**
         * Hosts the location settings in a titled dialog with an overflow button and OK and Cancel
         * buttons. Delete appears only when the show_delete argument is true.
         */
        class LocationDialogFragment: androidx.fragment.app.DialogFragment() {

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val btn = ImageButton(activity).apply {
                    id = R.id.more
                    setImageResource(R.drawable.ic_more_vert_white_24dp)
                }
                val dialogHdr = TitledDialogBuilder(requireActivity()).apply {
                    setTitleText(activity?.getText(
                        R.string.my_location))
                    addButton(btn)
                    setView(R.layout.location_fragment)
                    setCancelable(true)
                }
                val clickListener = DialogClickListener()
                dialogHdr.setPositiveButton(R.string.ok, clickListener)
                dialogHdr.setNegativeButton(R.string.cancel, clickListener)
                if (arguments?.getBoolean("show_delete") == true)
                    dialogHdr.setNeutralButton(R.string.delete, clickListener)
                val ret = dialogHdr.create()
                // The popup's refresh item follows isLocationDisabled. The GPS-only item is
                // removed when no GPS provider is available. Otherwise it shows the stored
                // location_gps_only flag, and pref is set only in that case.
                btn.setOnClickListener {
                    val menu = PopupMenu(requireActivity(), btn)
                    menu.inflate(R.menu.menu_local_overflow)
                    menu.menu.findItem(R.id.menu_refresh)?.apply {
                        isEnabled = !isLocationDisabled
                    }
                    var pref: SharedPreferences? = null
                    if (!LocationUtils.isProviderAvailable(activity,
                            LocationManager.GPS_PROVIDER)) {
                        menu.menu.removeItem(R.id.menu_gps_only)
                    } else {
                        pref = DeviceLocation.getPrefs(activity)
                        menu.menu.findItem(R.id.menu_gps_only)?.apply {
                            isChecked = pref.getBoolean("location_gps_only",
                                false)
                        }
                    }
                    // Clicking GPS-only stores the opposite of its shown check state. Every item
                    // click, GPS-only included, then runs a refresh through the same listener,
                    // which keeps the dialog open.
                    menu.setOnMenuItemClickListener { item: MenuItem ->
                        if (item.itemId == R.id.menu_gps_only) {
                            pref?.edit()?.run {
                                putBoolean("location_gps_only",
                                    menu.menu.findItem(R.id.menu_gps_only) != null &&
                                            !menu.menu.findItem(R.id.menu_gps_only)
                                                .isChecked)
                            }?.apply()
                        }
                        clickListener.onClick(ret, R.id.menu_refresh)
                        true
                    }
                    menu.show()
                }
                return ret
            }

            /**
             * Re-runs onResume on either known host activity so that it reflects the new settings.
             * An IllegalStateException from that call is logged rather than allowed to stop the
             * dismissal.
             */
            override fun onDismiss(dialog: DialogInterface) {
                try {
                    (activity as? LocationMgmtActivity)?.onResume()
                    (activity as? GlobeActivity)?.onResume()
                } catch (ex: IllegalStateException) {
                    Log.e(TAG, "onResume failed (in onDismiss)", ex)
                }
                super.onDismiss(dialog)
            }

        }

        /**
         * Shows the location settings dialog.
         * @param activity the Activity that hosts the dialog
         * @param hideDelete whether to leave out the delete button
         */
        @JvmStatic
        fun showLocationDialog(activity: FragmentActivity?, hideDelete: Boolean = false) {
            // show_delete is the negation of hideDelete, so by default the Delete button is shown.
            val ret = LocationDialogFragment().apply {
                arguments = Bundle(1)
                arguments?.putBoolean("show_delete", !hideDelete)
            }
            activity?.also {
                ret.show(activity.supportFragmentManager, TAG)
            }
            // The rationale is shown only when permission is missing and has not been requested
            // before. It is posted rather than run directly, so it runs after this call returns
            // and the dialog show has been queued.
            if (!hasLocationPermission &&
                activity != null &&
                !PermissionRequestor.isPermissionRequested(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            )
                Handler().post(PermissionRationaleRunnable(activity))
        }

        private class PermissionRationaleRunnable(
            private val activity: Activity): Runnable {
            override fun run() {
                PermissionRequestor.showRationaleAndRequest(activity,
                    activity.getString(R.string.location_rationale))
            }
        }

        /**
         * Writes the shared companion flag that isLocationDisabled exposes.
         */
        fun setLocationDisabled(locationDisabled: Boolean) {
            LocalSettingsFragment.locationDisabled = locationDisabled
        }
    }

}
