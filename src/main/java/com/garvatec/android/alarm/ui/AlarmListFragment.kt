/*
 * Shows the user's alarms as a list backed by a database cursor and lets them add, edit and switch
 * alarms on or off. When the fragment is attached, it checks whether the alarm feature is allowed;
 * if it is not, every alarm is disabled and the add and settings menu items are greyed out. In
 * onCreate, alarms that point at zones that no longer exist are deleted. onViewCreated queries the
 * alarms, inserts example alarms on the first run, and attaches an inner CursorAdapter that
 * rebuilds each row for either a clock-time ("at") alarm or an event alarm. The menu and row
 * clicks open AlarmConfigActivity with REQUEST_CONFIG, and onActivityResult shows a countdown
 * snackbar for an enabled saved alarm.
 */
package com.garvatec.android.alarm.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.cursoradapter.widget.CursorAdapter
import androidx.fragment.app.Fragment

import com.garvatec.android.ChannelCache
import com.garvatec.android.ClockHelper
import com.garvatec.android.OwnershipReceiver
import com.garvatec.android.R
import com.garvatec.android.alarm.Alarm
import com.garvatec.android.alarm.AlarmProvider
import com.garvatec.android.alarm.AlarmScheduler
import com.garvatec.android.alarm.AlarmTextFormatter
import com.garvatec.android.poly.PolyDatabaseHelper
import com.garvatec.android.poly.UserDatabase
import com.google.android.material.snackbar.Snackbar

import name.raltelio.common.BaseApp
import name.raltelio.common.ResourcePrefs
import name.raltelio.common.ThemeUtils
import name.raltelio.common.Utility
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.ui.DigitalClock

class AlarmListFragment : Fragment(), AdapterView.OnItemClickListener {
    private var inflater: LayoutInflater? = null
    private var listView: ListView? = null
    /**
     * The fragment owns this cursor: it is closed before each replacement and for the last time in
     * onDestroy.
     */
    private var cursor: Cursor? = null
    private var adapter: AlarmCursorAdapter? = null
    /**
     * Set on a row click and cleared in onResume, so repeated taps before the config screen
     * appears start only one activity.
     */
    private var itemClickPending = false
    private var alarmsEnabled = true
    private var snackbar: Snackbar? = null
    private var rootView: View? = null
    /**
     * Zone given to new alarms from the add menu; it comes from the "geozone_id" argument and is 0
     * when absent.
     */
    private var geozoneId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        // Clean up alarms associated with obsolete zones.
        val validZoneIds = ArrayList<Int?>()
        // Collects the _id of every current geozone; if the context is null or no zones come back,
        // the list holds only the 0 added below.
        context?.let {
            UserDatabase.getInstance(it).queryGeozones()?.use { zoneCursor ->
                if (zoneCursor.moveToFirst()) {
                    do {
                        validZoneIds.add(Utility.getIntOrNull(zoneCursor, "_id"))
                    } while (zoneCursor.moveToNext())
                }
            }
        }
        PolyDatabaseHelper(context).writableDatabase.use { db->
            if (!validZoneIds.contains(0)) {
                db.execSQL("delete from alarm  where geozone_id = 0  and type != 'at'")
                validZoneIds.add(0)
            }
            // For example, with zones 3 and 7 the statement becomes "not in (3,7,0)", so an alarm
            // for zone 5 is deleted while zone-0 "at" alarms survive.
            db.execSQL("delete from alarm where geozone_id"
                + " not in (" + TextUtils.join(",", validZoneIds) + ")")
        }

        inflater = LayoutInflater.from(context)

        val arguments = arguments
        geozoneId = arguments?.getInt("geozone_id", 0) ?: 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view can be created again (for example on return from the back stack), so any
        // earlier cursor is closed before querying again.
        cursor?.close()
        cursor = AlarmScheduler.queryAlarms(context)
        val context = context

        context?.apply {
            // On first start, add default alarms as examples. Later deletion of all alarms is respected.
            if (cursor?.count == 0 && !ResourcePrefs(this).getBoolean("default_alarms", false)) {
                if (debugFlags.enabled)
					Log.d(TAG, "Insert default alarms")
                // The example alarms use the currently selected zone, or 0 when there is none,
                // which matches the zone-0 rule applied in onCreate.
                val geozoneId = ClockHelper.getSelectedId() ?: 0
                val values = ContentValues(7)
                values.put("enabled", 0)
                values.put("type", "at")
                values.put("hour", 6)
                values.put("minute", 30)
                values.put("days_of_week", 0x1f)
                values.put("geozone_id", geozoneId)
                values.put("sound", Settings.System.DEFAULT_ALARM_ALERT_URI.toString())
                contentResolver?.insert(AlarmProvider.alarmContentUri, values)
                //A user place also gets an event alarm
                val selectedPlace = ClockHelper.getSelectedPlace(this)
                if (selectedPlace != null && selectedPlace.isUserPlace) {
                    // The same ContentValues is reused, so enabled, geozone_id and sound carry
                    // over; only the type changes to "sr" and the time and days are zeroed.
                    values.put("type", "sr")
                    values.put("hour", 0)
                    values.put("minute", 0)
                    values.put("days_of_week", 0)
                    contentResolver?.insert(AlarmProvider.alarmContentUri, values)
                }
                //Refresh cursor
                cursor?.close()
                // Queried again so the adapter created below sees the rows just inserted.
                cursor = AlarmScheduler.queryAlarms(this)
                ResourcePrefs(this).putAny("default_alarms", true)
            }
        }

        val adapter = AlarmCursorAdapter(context, cursor)
        this.adapter = adapter
        listView = view.findViewById(android.R.id.list)
        listView?.apply {
            this.adapter = adapter
            isVerticalScrollBarEnabled = true
            onItemClickListener = this@AlarmListFragment
            // Inflated with the list as parent only for layout params, added to the root layout,
            // and then shown by the ListView whenever the adapter is empty.
            val emptyView = inflater?.inflate(R.layout.alarm_list_empty, this, false)
            view.findViewById<RelativeLayout>(R.id.layout_root).addView(emptyView)
            setEmptyView(emptyView)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.alarm_list, container, false)
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreate and before the menu is built, so alarmsEnabled is already
        // known when the menu items and rows are set up.
        alarmsEnabled = ChannelCache.getInstance(context).isAllowed(OWNERSHIP_ALARMS)
        if (!alarmsEnabled) {
            // Without the alarm feature, disable every alarm
            PolyDatabaseHelper(context).writableDatabase.execSQL("update alarm set enabled = 0")
        }
    }

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.app_alarms)
	}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_alarm_list, menu)
        // Both entries stay visible but cannot be used while the alarm feature is not allowed.
        menu.findItem(R.id.menu_add).isEnabled = alarmsEnabled
        menu.findItem(R.id.menu_settings).isEnabled = alarmsEnabled
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handleMenuItem returns null for ids it does not handle, which hands them to the
        // superclass.
        return handleMenuItem(item.itemId) ?: super.onOptionsItemSelected(item)
    }

    /**
     * Returns true when the id was handled and null otherwise, so other callers can tell the two
     * cases apart.
     */
    fun handleMenuItem(itemId: Int): Boolean? {
        when (itemId) {
            R.id.menu_add -> {
                val intent = Intent(context, AlarmConfigActivity::class.java)
                    .putExtra("geozone_id", geozoneId)
                startActivityForResult(intent, REQUEST_CONFIG)
                return true
            }
            R.id.menu_settings -> {
                // Reuses an existing "AlarmSettings" fragment if one is found; adding the
                // transaction to the back stack lets Back return to this list.
                val fragment = fragmentManager?.findFragmentByTag("AlarmSettings")
                    ?: AlarmSettingsFragment()
                fragmentManager?.beginTransaction()?.apply {
                    replace(R.id.content, fragment, "AlarmSettings")
                    addToBackStack(null)
                    commit()
                }
                return true
            }
            else ->
                return null
        }
    }

	override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long)
	{
        // Clicks are ignored while the feature is not allowed or while a config screen launch is
        // already pending.
        if (!itemClickPending && alarmsEnabled) {
            itemClickPending = true
            val intent = Intent(activity, AlarmConfigActivity::class.java)
                .putExtra("_id", l.toInt())
            startActivityForResult(intent, REQUEST_CONFIG)
            //Leave the cursor on the clicked item
            cursor?.let {
                // Walks forward until column 0 equals the clicked id; if no row matches, the loop
                // stops at the last row.
                it.moveToFirst()
                while (it.getInt(0).toLong() != l && it.moveToNext()) {
                }
            }
        }
	}

	override fun onResume() {
		super.onResume()

        if (debugFlags.enabled)
			Log.d(TAG, "onResume")
        
		itemClickPending = false
        // Rebinds all rows so countdowns and switch states reflect any changes made in the config
        // screen.
        adapter?.notifyDataSetChanged()

        // While the feature is not allowed, an indefinite snackbar offers the purchase screen;
        // once it is allowed, any snackbar still shown is dismissed.
        if (!alarmsEnabled) {
            rootView?.let {
                snackbar = Snackbar.make(it, R.string.alarm_sub_lapsed, Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.purchase) { OwnershipReceiver.openPurchaseScreen(activity, OWNERSHIP_ALARMS) }
                    show()
                }
            }
        } else
            snackbar?.run { if (isShown) dismiss() }
	}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CONFIG ->
                if (resultCode == Activity.RESULT_OK) {
                    // Only an enabled alarm returned with RESULT_OK triggers the countdown
                    // message; a missing or disabled alarm shows nothing.
                    val alarm: Alarm? = data?.getParcelableExtra("alarm")
                    if (alarm != null && alarm.enabled)
                        showAlarmMessage(alarm)
                }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The adapter uses this cursor for the whole life of the list, so the last one is closed here.
        cursor?.close()
        super.onDestroy()
    }

	/**
	 * Inner class so rows can use the fragment's inflater, alarmsEnabled, getString and
	 * showAlarmMessage.
	 */
	private inner class AlarmCursorAdapter(context: Context?, cur: Cursor?) : CursorAdapter(context, cur) {
		override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
			// If the fragment inflater is not set, the row is an empty View.
			return inflater?.inflate(R.layout.alarm_row, parent, false) ?: View(context)
		}

        @SuppressLint("DefaultLocale")
		override fun bindView(rowView: View, context: Context, cursor: Cursor) {
			val view = rowView as ViewGroup
            val alarm = Alarm(context, cursor)
            if (debugFlags.enabled)
				Log.v(TAG, "bindView $alarm")

            // Each bind removes the row's children and inflates a fresh layout, because a recycled
            // row may have held the other alarm type; the switch therefore starts with no
            // listener.
            view.removeAllViews()
            if (alarm.eventType == "at")
                view.addView(inflater?.inflate(R.layout.alarm_row_specific, view, false))
            else
                view.addView(inflater?.inflate(R.layout.alarm_row_event, view, false))

            //Label (optional)
			view.findViewById<TextView>(R.id.label)?.let {
				if (TextUtils.isEmpty(alarm.label))
					it.visibility = View.GONE
                else {
                    it.visibility = View.VISIBLE
					it.text = alarm.label
				}
			}

            // The next trigger time is stored in the row's tag, and a value of 0 means the alarm
            // has no usable time or place.
            alarm.computeNextTime().let { nextTime ->
                view.tag = nextTime.millis

                //Countdown label
                val clock = view.findViewById<DigitalClock>(R.id.digital_clock)
                val nextLabel = view.findViewById<TextView>(R.id.next)
                // "at" alarms always show their clock, but event alarms show it only when enabled;
                // for event alarms, the next label formats R.string.colon with the capitalized
                // next string and an empty second part.
                if (alarm.enabled || alarm.eventType == "at") {
                    clock?.apply {
                        setTime(nextTime.toLocalTime())
                        visibility = View.VISIBLE
                    }
                    if (alarm.eventType != "at") {
                        nextLabel?.visibility = View.VISIBLE
                        nextLabel?.text = getString(R.string.colon, Utility.capitalize(getString(R.string.next)), "")
                    }
                } else {
                    clock?.visibility = View.INVISIBLE
                    nextLabel?.visibility = View.GONE
                }

                //Event
                view.findViewById<TextView>(R.id.event)?.let {
                    if (alarm.eventType == "at")
                        it.visibility = View.GONE
                    else {
                        it.visibility = View.VISIBLE
                        // This colour is only a starting value; the zone branches below set the
                        // event text colour again.
                        it.setTextColor(ResourcesCompat.getColor(it.resources, android.R.color.secondary_text_dark, null))
                        it.text = AlarmTextFormatter.describeAlarm(context.resources, alarm,
                            if (context.resources.getBoolean(R.bool.is_wide)) DateTimeUtility.AbbreviationType.ABBREV_MINUTES
                                else DateTimeUtility.AbbreviationType.ABBREV_ALL,false)
                    }
                }

                //Zone
                val zone = view.findViewById<TextView>(R.id.zone)
                // When nextTime.millis is 0, the row is shown as having no location and its switch is
                // locked off.
                if (nextTime.millis == 0L) {
                    // With no trigger time, the switch is forced off and cannot be used, whatever
                    // the stored enabled flag says.
                    view.findViewById<CompoundButton>(R.id.alarm_enabled)?.apply {
                        isChecked = false
                        isEnabled = false
                        isClickable = false
                    }
                    view.findViewById<TextView>(R.id.event)?.setTextColor(ThemeUtils.resolveColor(context, android.R.attr.textColorSecondary))
                    zone?.text = getString(R.string.no_location)
                    zone?.setTextColor(ResourcesCompat.getColor(resources, R.color.no_location, null))
                    zone?.visibility = View.VISIBLE
                }
                else {
                    // A disabled alarm's event text and clock use the secondary text colour, and
                    // an enabled one uses the primary colour.
                    val textColor = if (alarm.enabled) ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary)
                        else ThemeUtils.resolveColor(context, android.R.attr.textColorSecondary)
                    view.findViewById<TextView>(R.id.event)?.setTextColor(textColor)
                    clock?.setTextColor(textColor)
                    view.findViewById<CompoundButton>(R.id.alarm_enabled)?.apply {
                        // isChecked is set before the listener is attached, so binding does not
                        // call setAlarmEnabled; only a user toggle does, and turning an alarm on
                        // also shows its countdown.
                        isEnabled = alarmsEnabled
                        isClickable = true
                        isChecked = alarm.enabled
                        setOnCheckedChangeListener { _, isChecked ->
                            AlarmScheduler.setAlarmEnabled(activity, alarm.alarmId, isChecked)
                            if (isChecked)
                                showAlarmMessage(alarm)
                        }
                    }

                    //Zone shown alongside the clock
                    if (clock != null && clock.visibility == View.VISIBLE) {
                        val alertType = alarm.eventType
                        val geozone = alarm.zone
                        zone?.text = AlarmTextFormatter.describeAlarmTime(context, alertType, geozone, nextTime.millis)
                        zone?.setTextColor(ThemeUtils.resolveColor(context, android.R.attr.textColorSecondary))
                        zone?.visibility = View.VISIBLE
                        val zoneDisabled = view.findViewById<TextView>(R.id.zone_disabled)
                        zoneDisabled?.visibility = View.GONE
                    } else {
                        val zoneDisabled = view.findViewById<TextView>(R.id.zone_disabled)
                        zoneDisabled?.apply {
                            visibility = View.VISIBLE
                            text = if (alarm.zone.isCurrentLocation)
                                context.getString(R.string.local)
                            else
                                context.getString(R.string.in_name, alarm.zone.getShortName(context, nextTime.millis))
                        }
                    }
                }

                //Repeat days
                var daysOfWeekStr = alarm.repeatDays.describe(activity, false)
                val daysOfWeekView = view.findViewById<TextView>(R.id.days_of_week)
                if (daysOfWeekView !=null) {
                    // Repeat days are hidden when there are none or when the alarm has no time;
                    // for event alarms, the text is prefixed with the repeat label through
                    // R.string.colon.
                    if (daysOfWeekStr.isEmpty() || nextTime.millis == 0L)
                        daysOfWeekView.visibility = View.GONE
                    else {
                        daysOfWeekView.visibility = View.VISIBLE
                        if (alarm.eventType != "at")
                            daysOfWeekStr = getString(R.string.colon, getString(R.string.alarm_repeat), daysOfWeekStr)
                        daysOfWeekView.text = daysOfWeekStr
                    }
                }
            }
		}
	}

    fun showAlarmMessage(alarm: Alarm) {
        // Builds the countdown text from the alarm's next trigger time and shows it briefly on the
        // root view; if the view does not exist, nothing is shown.
        val text = AlarmConfigActivity.formatCountdown(activity, alarm.nextTriggerMillis)
        rootView?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
    }

	companion object {
        private const val TAG = "AlarmListFragment"

        /**
         * Request code that ties results in onActivityResult to launches from the menu or a row
         * click.
         */
        private const val REQUEST_CONFIG = 1001

        /**
         * The same id is used for the ChannelCache permission check and for opening the purchase
         * screen.
         */
        private const val OWNERSHIP_ALARMS = -9

		/**
		 * Controls the debug and verbose logging in this class.
		 */
		private val debugFlags : BaseApp.LogState = BaseApp.LOG_STATE
    }
}
