package com.garvatec.android.poly

import android.content.Context
import android.location.Address
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.geo.GeocodeHelper
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.geo.TimeZoneLookup
import name.raltelio.common.spacetime.TimeChangeReceiver
import org.joda.time.DateTimeZone

/**
 * Adds a place or edits one, saved as a FixedZone clock. A city is searched by name
 * (GeocodeHelper) and its zone looked up (TimeZoneLookup), or a zone is picked from the list
 * (ZonePickerDialog). Started with the extra "clock_luid" to edit that clock, without it for a
 * new place.
 */
class EditClockDialog : AppCompatActivity(), LocationUtils.ReverseGeocodeCallback,
    ZonePickerDialog.ZoneSelectedListener, TimeChangeReceiver.TimeChangeListener {

    private var clockId: Int? = null
    private var place: NamedPlace? = null
    private var zoneId: String? = null
    private var displayOrder: Long? = null
    private var lookupJob: Job? = null
    private lateinit var labelView: EditText
    private lateinit var queryView: EditText
    private lateinit var placeView: TextView
    private lateinit var zoneView: TextView

    /** Closes this screen once its clock is deleted. */
    private val timeChangeBus = TimeChangeBus(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_clock_dialog)
        labelView = findViewById(R.id.clock_label)
        queryView = findViewById(R.id.place_query)
        placeView = findViewById(R.id.place_descr)
        zoneView = findViewById(R.id.zone_descr)
        if (intent.hasExtra("clock_luid")) {
            clockId = intent.getIntExtra("clock_luid", -1)
        }
        findViewById<TextView>(R.id.title).setText(if (clockId == null) R.string.new_place else R.string.edit_place)
        clockId?.let { id ->
            UserDatabase.getInstance(this).loadZone(this, id)?.let { entry ->
                labelView.setText(entry.label)
                place = entry.place
                zoneId = entry.zone?.id
                displayOrder = entry.displayOrder
            }
            findViewById<View>(R.id.delete_place).apply {
                visibility = View.VISIBLE
                setOnClickListener { GeoZoneUtils.deleteZones(this@EditClockDialog, intArrayOf(id)) }
            }
        }
        findViewById<View>(R.id.search_place).setOnClickListener { searchPlace() }
        findViewById<View>(R.id.pick_zone).setOnClickListener {
            ZonePickerDialog(this, this).createDialog(zoneId).show()
        }
        findViewById<View>(R.id.cancel_edit).setOnClickListener { finish() }
        findViewById<View>(R.id.save_place).setOnClickListener { if (save()) finish() }
        showPlace()
        showZone()
    }

    override fun onStart() {
        super.onStart()
        timeChangeBus.register(this)
    }

    override fun onStop() {
        timeChangeBus.unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        lookupJob?.cancel()
        super.onDestroy()
    }

    private fun searchPlace() {
        val query = queryView.text.toString().trim()
        if (query.isNotEmpty()) {
            GeocodeHelper.geocode(this, query, arrayOf(this))
        }
    }

    override fun onNameFound(name: String?) {
        placeView.text = getString(R.string.geocoding)
    }

    /**
     * A null address (search cancelled or failed) or one without coordinates keeps the place as
     * it was. A found city becomes the place, and its zone is looked up.
     */
    override fun onAddressFound(context: Context?, address: Address?) {
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
            showPlace()
            return
        }
        val location = LocationUtils.createLocation(address.latitude, address.longitude, "geocode")
        place = NamedPlace(LocationUtils.formatAddress(address, false), location)
        showPlace()
        zoneView.text = getString(R.string.loading_ellipses)
        lookupJob?.cancel()
        lookupJob = CoroutineScope(Dispatchers.IO).launch {
            val found = TimeZoneLookup.lookup(location)
            withContext(Dispatchers.Main) {
                if (found.isNullOrEmpty() || LocalSettingsFragment.parseZone(found) == null) {
                    Toast.makeText(this@EditClockDialog, R.string.zone_lookup_fail, Toast.LENGTH_SHORT).show()
                } else {
                    zoneId = found
                }
                showZone()
            }
        }
    }

    /** A zone picked from the list; without a located place its city becomes the place. */
    override fun onZoneSelected(clockEntry: ClockEntry?) {
        if (clockEntry == null) return
        lookupJob?.cancel()
        zoneId = clockEntry.zone?.id
        if (place?.hasLocation() != true) {
            place = clockEntry.place
        }
        showPlace()
        showZone()
    }

    override fun onTimeChanged(whichChange: String?, options: Bundle) {
        if (whichChange == "app.terratime.action.CLOCK_DELETED"
            && options.getIntArray("deleted_ids")?.contains(clockId ?: -1) == true) {
            finish()
        }
    }

    /**
     * Saves the place as a FixedZone clock; an edited clock keeps its id and its place in the
     * list. Without a zone nothing is saved.
     * @return whether the clock was saved
     */
    fun save(): Boolean {
        val tz = zoneId
        if (tz == null) {
            Toast.makeText(this, R.string.no_zone, Toast.LENGTH_SHORT).show()
            return false
        }
        val clock = FixedZone(this, clockId, tz, place ?: NamedPlace())
        clock.label = labelView.text.toString().trim()
        displayOrder?.let { clock.displayOrder = it }
        return clock.save(this)
    }

    private fun showPlace() {
        val current = place
        placeView.text = when {
            current == null -> getString(R.string.no_place)
            current.hasName() -> current.name
            current.hasLocation() -> LocationUtils.formatCoordinates(resources, current.location)
            else -> getString(R.string.no_place)
        }
    }

    private fun showZone() {
        zoneView.text = zoneId?.let {
            LocalSettingsFragment.describeZone(this, DateTimeZone.forID(it))
        } ?: getString(R.string.no_zone)
    }
}
