/*
 * Feeds a RecyclerView with rows for a sorted set of clock entries read from UserDatabase, keeps
 * one clock selected by id, and redraws rows when time or clock broadcasts arrive. loadClocks
 * reads every zone on a single background thread and builds a new set and a per-clock map of alarm
 * ids. It then swaps the set into clocks on the main thread and restores the selection.
 * onTimeChanged turns tick, clock-changed, clock-deleted and selection broadcasts into refreshes,
 * additions, removals or selection moves. The selected id lives in the companion object, so every
 * adapter instance shares it, and it is also persisted through ClockHelper.
 */
package com.garvatec.android.poly

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockHelper
import com.garvatec.android.DateTimeDialog
import com.garvatec.android.Licensing
import com.garvatec.android.R
import com.garvatec.android.alarm.AlarmUtility
import com.garvatec.android.alarm.ui.AlarmActivity
import com.garvatec.android.alarm.ui.AlarmConfigActivity
import com.garvatec.android.license.GlobeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.BaseApp
import name.raltelio.common.Utility
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.spacetime.TimeChangeReceiver
import name.raltelio.common.ui.DigitalClock
import org.joda.time.DateTime
import java.io.Serializable
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.SortedSet

/**
 * Adapter for selectable lists of clocks
 */
class ClockListAdapter(
    val context: Context,
    private val countListener: Companion.OnCountChangedListener?
) : RecyclerView.Adapter<ClockListAdapter.ViewHolder>(), TimeChangeReceiver.TimeChangeListener {

    init {
        // Stable ids are off, so rows are identified by position; every notifyItemChanged call
        // here passes an index computed from the current sort order of clocks.
        setHasStableIds(false)
    }

    /**
     * Tint for the location icon when its row is not selected; stays 0 until
     * onAttachedToRecyclerView picks it for the layout type.
     */
    private var normalColor = 0

    /**
     * Tint for the location icon on the selected row, set alongside normalColor.
     */
    private var selectedColor = 0

    /**
     * While true, showAddDialog returns at once; within this adapter only showAddDialog sets it.
     */
    var addDialogOpen: Boolean = false

    /**
     * Used in onBindViewHolder to hide the day line when viewportHeight is under 1.25 times this
     * height.
     */
    private val actionBarHeight = context.resources.getDimensionPixelSize(
        R.dimen.action_bar_default_height_material)

    /**
     * A single Drawable instance is reused by every row, so each bind retints it for that row's
     * selection state before attaching it.
     */
    private val locationIcon = ResourcesCompat.getDrawable(context.resources,
        R.drawable.ic_my_location_white_24dp, context.theme)

    /**
     * Its density scales the text shadow radius used against the map.
     */
    private val displayMetrics: DisplayMetrics = context.resources.displayMetrics

    /**
     * A single thread, so loads, additions, deletions and selection changes queued here run one at
     * a time in submission order.
     */
    private val backgroundDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The running load, cancelled when loadClocks starts again or the adapter is detached, and
     * cleared when a load finishes.
     */
    private var loadJob: Job? = null

    /**
     * True when any loaded entry isUserPlace; decides the fallback selection in loadClocks.
     */
    private var hasLocal: Boolean = false

    /**
     * Local zone offset in milliseconds at lastTime; each row subtracts it from its own zone
     * offset to get the difference it shows.
     */
    private var localOffset: Int =
        LocalZone.getTimeZone(context).getOffset(System.currentTimeMillis())

    /**
     * Numeric date with year plus time, used for the header row when the clock is not real time.
     */
    private val dateFormatFlags = DateUtils.FORMAT_SHOW_TIME or
            DateUtils.FORMAT_SHOW_YEAR or
            DateUtils.FORMAT_SHOW_DATE or
            DateUtils.FORMAT_NUMERIC_DATE

    // Displayed list of clock entries
    val clocks: SortedSet<ClockEntry> = ConcurrentSkipListSet()

    /**
     * The instant every row is drawn at; it changes only through setTimeMillis, so all rows show
     * the same moment.
     */
    private var lastTime: Long = System.currentTimeMillis()
    /**
     * Set by the owner; compared against actionBarHeight when deciding whether to show an empty
     * day line.
     */
    var viewportHeight: Int = 0
    /**
     * Maps clock id to its alarm ids. It is written from the background thread in loadClocks and
     * read on the main thread in bind and click, so each access synchronizes on the map.
     */
    private val alarmIdsByClock = SparseArray<List<Int>>()

    /**
     * Recomputes localOffset for the new instant so a daylight-saving change is picked up together
     * with the new time.
     */
    private fun setTimeMillis(timeMillis: Long) {
        localOffset = LocalZone.getTimeZone(context).getOffset(timeMillis)
        lastTime = timeMillis
    }

    /**
     * Redraws only when the minute number changes: lastTime 120500 and now 179999 both give 2, so
     * nothing happens; now 180000 gives 3 and triggers setTimeMillis and a full refresh.
     */
    private fun updateTime() {
        val now = ClockHelper.getNowMillis()
        if (now / 60000 != lastTime / 60000) {
            setTimeMillis(now)
            // notifyDataSetChanged must run on the main thread, and this can be reached from a
            // broadcast callback.
            CoroutineScope(Dispatchers.Main).launch {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Rebuilds the list from the database, replacing any load still in progress.
     */
    fun loadClocks() {
        loadJob?.cancel()
        loadJob = CoroutineScope(backgroundDispatcher).launch {
            // Alarm indicators are only loaded when this feature is available
            val enableAlarmMenu = Licensing.get(context).hasFeature(-9)

            hasLocal = false
            // Entries are collected into a separate set so the displayed clocks set is not changed
            // off the main thread before the swap.
            val loaded: SortedSet<ClockEntry> = ConcurrentSkipListSet()

            val cursor = database.queryAllZones()
            cursor.use {
                while (cursor.moveToNext()) {
                    // Rows that createZone cannot turn into an entry are skipped.
                    val entry = UserDatabase.createZone(context, cursor) ?: continue
                    loaded.add(entry)
                    val addedItem = loaded.last()
                    if (logState.enabled)
                        Log.v(TAG, "loadClocks loaded $addedItem")
                    hasLocal = hasLocal || addedItem.isUserPlace
                    if (enableAlarmMenu) {
                        // Entries without a clockId get no alarm lookup and so never show an alarm
                        // button.
                        addedItem.clockId?.let {
                            val ids = AlarmUtility.getAlarmIds(context, addedItem.clockId ?: -1)
                            synchronized(alarmIdsByClock) { alarmIdsByClock.put(it, ids) }
                        }
                    }
                }
            }
            // When loadJob reports cancellation, the loaded set is dropped and the displayed list
            // is left as it was; only the drawing time is refreshed.
            if (loadJob?.isCancelled == true) {
                setTimeMillis(ClockHelper.getNowMillis())
                loadJob = null
                return@launch
            }
            // Clear, refill and notify happen in one main-thread block, so the RecyclerView never
            // sees a half-filled set.
            withContext(Dispatchers.Main) {
                clocks.clear()
                clocks.addAll(loaded)
                notifyDataSetChanged()
            }

            // A lone clock is selected outright. Otherwise the id saved in ClockHelper is tried;
            // if nothing ends up selected, id 0 is chosen when a user place was loaded, else the
            // first position.
            if (clocks.size == 1)
                selectPosition(0)
            else {
                val idSelected = ClockHelper.getSelectedId() ?: -1
                selectClock(idSelected)

                if (selectedId < 0) {
                    if (hasLocal)
                        selectClock(0)
                    else
                        selectPosition(0)
                }
            }
            // A second refresh after the selection step, then the new count is reported to the
            // listener.
            withContext(Dispatchers.Main) {
                notifyDataSetChanged()
                countListener?.onCountChanged(clocks.size)
            }
            setTimeMillis(ClockHelper.getNowMillis())
            loadJob = null
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (logState.enabled)
            Log.d(TAG, "onDetachedFromRecyclerView")
        // Cancelling here keeps a pending load from swapping the list after the view has gone.
        loadJob?.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Layout type 8 uses the navigation icon colours; every other layout uses the list text
        // colours.
        if (GlobeActivity.getLayoutType() == 8) {
            normalColor = ResourcesCompat.getColor(context.resources,
                R.color.nav_icon_enabled, context.theme)
            selectedColor = ResourcesCompat.getColor(context.resources,
                R.color.nav_icon_selected, context.theme)
        } else {
            normalColor = ResourcesCompat.getColor(context.resources,
                R.color.list_item_text_secondary, context.theme)
            selectedColor = ResourcesCompat.getColor(context.resources,
                R.color.list_item_text_primary, context.theme)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.clock_list_row, parent, false)
        return ViewHolder(root)
    }

    /**
     * Outside layout type 8 there are at least two rows, so position 0 can be a header and
     * position 1 a placeholder. With 0 clocks there are 2 rows (header, placeholder); with 1 clock
     * there are 2; with 3 clocks there are 3.
     */
    override fun getItemCount(): Int {
        return if (GlobeActivity.getLayoutType() == 8)
            clocks.size
        else
            Math.max(clocks.size, 2)
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Null for positions past the end of clocks, which the padded item count produces.
        val entry = getClockAtPosition(position)
        if (logState.enabled) {
            Log.v(TAG, "onBindViewHolder: $position = $entry")
        }
        // This flag belongs to the row, so onClick reads the value left by this row's bind.
        holder.showingDateHeader = false
        // Each bind takes one of three branches: header row, placeholder row past the end, or
        // clock row. Because holders are recycled, each branch resets the views it uses.
        val layoutType = GlobeActivity.getLayoutType()
        // The header branch applies when the list is empty, or when the only clock is a user place
        // or is not the current location, and only at position 0.
        if (layoutType != 8 &&
            (clocks.isEmpty() && position == 0 || clocks.size == 1 && position == 0 && entry != null && (entry.isUserPlace || !entry.isCurrentLocation))
        ) {
            holder.itemView.isSelected = true

            val placeName = holder.placeName
            placeName.visibility = View.VISIBLE
            // In real time the header shows the app title and ignores clicks; otherwise it shows
            // lastTime as a date and time and opens the date-time dialog when tapped.
            if (ClockHelper.isRealTime()) {
                placeName.setText(R.string.app_title)
                placeName.setOnClickListener(null)
            } else {
                placeName.text = Utility.capitalize(
                    DateUtils.formatDateTime(
                        placeName.context,
                        lastTime,
                        dateFormatFlags
                    )
                )
                holder.showingDateHeader = true
                placeName.setOnClickListener(holder)
            }
            // Clears any location icon and adds a shadow, since this holder may last have shown a
            // clock row.
            placeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            placeName.setShadowLayer(5f, 0f, 0f, Color.BLACK)

            holder.digitalClock.visibility = View.GONE
            holder.zoneText.visibility = View.GONE
            holder.dayText.visibility = View.GONE
            holder.alarmButton.visibility = View.GONE
            return
        } else if (layoutType != 8 && position >= clocks.size) {
            holder.placeName.visibility = View.GONE
            holder.digitalClock.visibility = View.GONE
            val zoneText = holder.zoneText
            if (GlobeActivity.layoutMode == 4) {
                zoneText.visibility = View.VISIBLE
                zoneText.text = zoneText.context.getString(R.string.add_location)
                zoneText.setOnClickListener(holder)
            } else {
                zoneText.visibility = View.GONE
            }
            holder.dayText.visibility = View.GONE
            holder.alarmButton.visibility = View.GONE
            return
        } else {
            // The holder keeps the clock id and the entry for onClick, which reads both when the
            // row is tapped.
            holder.clockId = entry?.clockId
            holder.itemView.tag = entry
            // Selection is decided by comparing with the shared selectedId, not by the holder's
            // state.
            holder.itemView.isSelected = entry?.clockId == selectedId
            holder.itemView.setOnClickListener(holder)

            val placeName = holder.placeName
            placeName.visibility = View.VISIBLE
            // The current-location user place is labelled with the local string instead of its own
            // description.
            if (entry?.isUserPlace == true && entry.isCurrentLocation) {
                placeName.text = placeName.resources.getString(R.string.local)
            } else {
                placeName.text = entry?.getDescription(placeName.context, lastTime)
            }
            placeName.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            if (entry?.isUserPlace == true && entry.isCurrentLocation) {
                locationIcon?.let {
                    // Appearance is based on selection state, not clock instance
                    if (entry.clockId == null || entry.clockId != selectedId)
                        DrawableCompat.setTint(it, normalColor)
                    else
                        DrawableCompat.setTint(it, selectedColor)
                }
                // Layout type 8 puts the icon at the start and removes the content margin; other
                // layouts put the icon at the end.
                if (GlobeActivity.getLayoutType() == 8) {
                    placeName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        locationIcon, null, null, null
                    )
                    val layoutParams =
                        holder.primaryContent.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.marginStart = 0
                } else {
                    placeName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null,
                        null,
                        locationIcon,
                        null
                    )
                }
            } else {
                // Restores the start margin that the layout type 8 location branch sets to zero on
                // a recycled holder.
                placeName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                val layoutParams =
                    holder.primaryContent.layoutParams as RelativeLayout.LayoutParams
                layoutParams.marginStart =
                    placeName.resources.getDimensionPixelOffset(R.dimen.title_margin_start)
            }

            // Stays 0 when the entry or its zone is missing, which hides the offset text below.
            var offset = 0
            val zone = entry?.zone
            if (entry != null && zone != null) {
                // A zone at +3600000 ms viewed from a local offset of -18000000 ms gives 21600000,
                // six hours later.
                offset = zone.getOffset(lastTime) - localOffset
                // A single clock in layoutMode 5 hides the digital clock and gives the texts a
                // shadow of radius 3 dp; at density 2 that is 6 px.
                if (clocks.size <= 1 && GlobeActivity.layoutMode == 5) {
                    holder.digitalClock.visibility = View.GONE
                    // Make the time more legible against the map
                    holder.placeName.setShadowLayer(
                        3f * displayMetrics.density, 0f, 0f, Color.BLACK
                    )
                    holder.zoneText.setShadowLayer(
                        3f * displayMetrics.density, 0f, 0f, Color.BLACK
                    )
                } else {
                    holder.digitalClock.visibility = View.VISIBLE
                    holder.digitalClock.setTimeZone(zone.getID())
                    holder.digitalClock.setTime(
                        DateTime(lastTime, entry.zone).toLocalTime())
                    holder.digitalClock.setOnClickListener(holder)
                    holder.placeName.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    holder.zoneText.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                }
                // The day line shows the formatter's label when it returns one; otherwise it stays
                // visible but empty when the zone differs from local time, or on rows past the
                // first when the viewport is tall enough. Its visibility copies the digital
                // clock's, so a hidden clock also hides it.
                if (DayLabelFormatter.formatDayLabel(context, lastTime, zone) != null) {
                    holder.dayText.visibility = holder.digitalClock.visibility
                    holder.dayText.text = DayLabelFormatter.formatDayLabel(context, lastTime, zone)
                    holder.dayText.setOnClickListener(holder)
                } else if (offset != 0) {
                    holder.dayText.visibility = holder.digitalClock.visibility
                    holder.dayText.text = null
                    holder.dayText.setOnClickListener(holder)
                } else
                    if (position == 0 || viewportHeight < 1.25 * actionBarHeight) {
                        holder.dayText.visibility = View.GONE
                    } else {
                        holder.dayText.visibility = holder.digitalClock.visibility
                        holder.dayText.text = null
                        holder.dayText.setOnClickListener(holder)
                    }
            } else {
                // With no zone the clock is INVISIBLE rather than GONE, so it still takes its
                // space in the row.
                holder.zoneText.visibility = View.GONE
                holder.digitalClock.visibility = View.INVISIBLE
                holder.dayText.visibility = View.GONE
            }
            // Add text describing zone differential
            val zoneText = holder.zoneText
            zoneText.isClickable = false
            // No difference from local time: the text is emptied and follows the day line's
            // visibility.
            if (offset == 0) {
                zoneText.text = null
                zoneText.visibility = holder.dayText.visibility
            } else {
                zoneText.visibility = View.VISIBLE
                // The duration text goes into the earlier or later string by the sign of offset; a
                // negative offset means the zone is behind local time.
                val delta = DateTimeUtility.formatDuration(offset.toLong(), zoneText.resources, DateTimeUtility.AbbreviationType.ABBREV_ALL, true)
                var prefix: String? = null
                if (offset < 0) {
                    prefix =
                        zoneText.resources.getString(R.string.earlier_short, delta)
                } else if (offset > 0) {
                    prefix =
                        zoneText.resources.getString(R.string.later_short, delta)
                }
                zoneText.text = prefix
            }
        }
        // Shown only for clocks with stored alarm ids; full opacity if at least one alarm is
        // enabled, 0.3 if none are. The loop stops at the first enabled alarm.
        val alarmButton = holder.alarmButton
        val alarmIds = synchronized(alarmIdsByClock) { alarmIdsByClock.get(entry?.clockId ?: -1) }
        if (alarmIds != null && alarmIds.isNotEmpty()) {
            alarmButton.visibility = View.VISIBLE

            var isEnabled = false
            for (id in alarmIds) {
                val alarm = AlarmUtility.getAlarm(alarmButton.context, id)
                if (alarm != null && alarm.enabled) {
                    isEnabled = true
                    break
                }
            }
            alarmButton.alpha = if (isEnabled) 1f else 0.3f
            alarmButton.setOnClickListener(holder)
        } else alarmButton.visibility = View.GONE
    }

    /**
     * Called by TimeChangeReceiver; each action maps to a refresh, an insertion, a removal or a
     * selection change.
     */
    override fun onTimeChanged(action: String?, extras: Bundle) {
        if (logState.enabled)
            Log.d(TAG, "onTimeChanged, action = $action")
        when (action) {
            // Both actions go through updateTime, so rows redraw only when the minute has changed.
            Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED -> updateTime()

            "app.terratime.action.CLOCK_CHANGED" -> {
                val clockId = extras.getInt("clock_luid", -1)
                // ID 0 is the local clock
                if (clockId == 0)
                    localOffset = LocalZone.getTimeZone(context).getOffset(lastTime)
                // A clock already listed is just redrawn; an unknown id is read from the database
                // and added.
                val clockIndex = indexOfClock(clockId)
                if (clockIndex > -1) {
                    CoroutineScope(Dispatchers.Main).launch {
                        notifyItemChanged(clockIndex)
                    }
                } else
                    CoroutineScope(backgroundDispatcher).launch {
                        addLocation(clockId)
                    }
            }

            "app.terratime.action.CLOCK_DELETED" -> {
                // Removes each listed deleted id. If the selected clock is among them, its old
                // index is kept so a neighbour can be selected after the refresh.
                val ids = extras.getIntArray("deleted_ids") ?: IntArray(0)
                var idSelected: Int? = null
                CoroutineScope(backgroundDispatcher).launch {
                    for (id in ids) {
                        val clock = getClockAtPosition(indexOfClock(id))
                        if (clock != null) {
                            if (selectedId == id)
                                idSelected =
                                    indexOfClock(id)
                            clocks.remove(clock)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        notifyDataSetChanged()
                        idSelected?.let {
                            // The old index is clamped to the new range: with 4 clocks and the
                            // selected one at index 3 deleted, 3 remain and min(2, 3) picks
                            // position 2.
                            val newSelection = Math.max(
                                0, Math.min(clocks.size - 1, it)
                            )
                            // Resetting selectedId first makes selectPosition see a change, so it
                            // updates and persists the new choice.
                            selectedId = -1
                            selectPosition(newSelection)
                        }
                        countListener?.onCountChanged(clocks.size)
                    }
                }
            }
            "selection_changed" -> {
                // Only a differing id is applied, which avoids a redundant background selection.
                val id = extras.getInt("selected_id", selectedId)
                if (id != selectedId) {
                    CoroutineScope(backgroundDispatcher).launch {
                        selectClock(id)
                    }
                }
            }
        }
    }

    /**
     * Opened on first use, which happens on the background thread in loadClocks or addLocation.
     */
    private val database: UserDatabase by lazy {
        UserDatabase.getInstance(context)
    }

    /**
     * Reads one zone by id and does nothing if it is not found; otherwise it adds the entry,
     * refreshes, reports the count and selects the new clock, or keeps the current one when the
     * entry has no id.
     */
    private suspend fun addLocation(clockId: Int) {
        if (logState.enabled)
            Log.d(TAG, "addLocation $clockId")
        withContext(backgroundDispatcher) {
            val newEntry = database.loadZone(context, clockId)
                ?: return@withContext
            clocks.add(newEntry)
            withContext(Dispatchers.Main) {
                notifyDataSetChanged()
                countListener?.onCountChanged(clocks.size)
                val idToSelect = newEntry.clockId ?: selectedId
                selectClock(idToSelect)
            }
        }
    }

    /**
     * Walks the sorted set to the given index, costing time linear in the position; negative or
     * too-large positions return null.
     */
    private fun getClockAtPosition(position: Int): ClockEntry? {
        var count = 0
        if (clocks.isNotEmpty())
            for (c in clocks) {
                if (count++ == position)
                    return c
            }
        return null
    }

    /**
     * An id that is not listed gives index -1, and selectPosition then returns without changes.
     */
    suspend fun selectClock(clockId: Int) {
        selectPosition(indexOfClock(clockId))
    }

    /**
     * Does nothing when no clock is at position. Otherwise it compares against the index of the
     * current selection on the background thread, updates selectedId and redraws both rows if they
     * differ, then saves the id through ClockHelper.
     */
    private suspend fun selectPosition(position: Int) {
        val clockId = getClockAtPosition(position)?.clockId ?: return
        if (logState.enabled) {
            Log.d(TAG, "selectPosition, clockID = $clockId at position = $position")
        }
        withContext(backgroundDispatcher) {
            val previousSelectedId = indexOfClock(selectedId)
            if (position != previousSelectedId) {
                selectedId = clockId
                withContext(Dispatchers.Main) {
                    notifyItemChanged(position)
                    if (previousSelectedId > -1) {
                        notifyItemChanged(previousSelectedId)
                    }
                }
            }
        }
        ClockHelper.setSelectedId(context, clockId)
    }

    /**
     * Returns the position in sort order or -1 when absent; a null id matches an entry whose
     * clockId is null.
     */
    fun indexOfClock(id: Int?): Int {
        if (clocks.isNotEmpty()) {
            for ((count, c) in clocks.withIndex()) {
                if (c.clockId == id) {
                    return count
                }
            }
        }
        return -1
    }

    /**
     * Caches a row's views and handles clicks for all of them; clockId and showingDateHeader are
     * filled in by onBindViewHolder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val placeName: TextView
        val zoneText: TextView
        val digitalClock: DigitalClock
        val alarmButton: ImageButton
        val dayText: TextView
        val primaryContent: ViewGroup
        var clockId: Int? = null
        var showingDateHeader: Boolean = false

        init {
            primaryContent = itemView.findViewById(R.id.primary_content)
            placeName = itemView.findViewById(R.id.placename)
            placeName.compoundDrawablePadding = placeName.context.resources.getDimensionPixelOffset(R.dimen.list_item_drawable_padding)
            zoneText = itemView.findViewById(R.id.zone_text)
            digitalClock = itemView.findViewById(R.id.digital_clock)
            alarmButton = itemView.findViewById(R.id.alarm)
            dayText = itemView.findViewById(R.id.day)
            if (GlobeActivity.getLayoutType() == 8) {
                itemView.setBackgroundResource(R.drawable.location_item_background)
            }
        }

        /**
         * The alarm button opens the editor for a single alarm or the alarm list for several. The
         * zone text opens the add dialog, and the date header opens the date-time dialog. Any
         * other tap selects this row's clock on the background thread.
         */
        override fun onClick(v: View) {
            val entry = itemView.tag as? ClockEntry

            val intent = if (v === alarmButton) {
                val ids = synchronized(alarmIdsByClock) { alarmIdsByClock[entry?.clockId ?: -1] }
                if (ids.size == 1) {
                    Intent(context, AlarmConfigActivity::class.java)
                        .putExtra("_id", ids.first() as Serializable)
                } else {
                    Intent(context, AlarmActivity::class.java)
                }
            } else if (v === zoneText) {
                showAddDialog(v)
                null
            } else {
                if (showingDateHeader) {
                    val dialogIntent = Intent(context, DateTimeDialog::class.java)
                    // The current time value is passed only when the clock is not running in real
                    // time.
                    if (!ClockHelper.isRealTime()) {
                        dialogIntent.putExtra("name.raltelio.common.date_time_value", ClockHelper.getNowMillis())
                    }
                    dialogIntent.putExtra("zone", entry?.clockId)
                    dialogIntent
                } else {
                    this.clockId?.let { id ->
                        CoroutineScope(backgroundDispatcher).launch {
                            selectClock(id)
                        }
                    }
                    null
                }
            }
            if (intent != null) {
                // The new screen scales up from the centre of the tapped view, starting from zero
                // size.
                val options = ActivityOptions.makeScaleUpAnimation(
                    v,
                    v.width / 2,
                    v.height / 2,
                    0,
                    0
                )
                context.startActivity(intent, options.toBundle())
                (context as? Activity)?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
            }
        }
    }

    /**
     * Display the add location dialog
     *
     * @param anchor view on which to anchor the popup menu and the dialog's opening animation
     */
    fun showAddDialog(anchor: View) {
        // Returns early while a dialog is marked open or when LocationMgmtActivity refuses a new
        // location for the current count. If clock id 0 is already listed, the editor opens
        // directly; otherwise a popup offers the local location or a new clock.
        if (addDialogOpen) return

        if (!LocationMgmtActivity.canAddLocation(context as Activity, clocks.size)) return

        addDialogOpen = true

        val dialogRunnable = Runnable {
            val intent = Intent(context, EditClockDialog::class.java)
            val options = ActivityOptions.makeScaleUpAnimation(anchor, anchor.width / 2,
                anchor.height / 2, 0, 0)
            context.startActivity(intent, options.toBundle())
            (context as? Activity)?.overridePendingTransition(
                R.anim.settings_enter,
                R.anim.settings_exit
            )
        }
        if (indexOfClock(0) >= 0)
            dialogRunnable.run()
        else {
            val addPopup = PopupMenu(context, anchor)
            addPopup.inflate(R.menu.menu_add_clock)
            addPopup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_local) {
                    LocalSettingsFragment.showLocationDialog(
                        context as AppCompatActivity, true
                    )
                } else
                    dialogRunnable.run()
                true
            }
            addPopup.show()
        }
    }

    /**
     * selectedId here is shared by every adapter instance; setSelectedId changes it without
     * redrawing any row.
     */
    companion object {
        private const val TAG = "ClockListAdapter"
        internal var selectedId = -1
        private val logState = BaseApp.logState

        fun setSelectedId(it: Int) {
            selectedId = it
        }

        fun getSelectedId() : Int {
            return selectedId
        }

        /**
         * Called with the new size on the main thread after loads, additions and deletions.
         */
        interface OnCountChangedListener {
            fun onCountChanged(countClocks: Int)
        }
    }
}
