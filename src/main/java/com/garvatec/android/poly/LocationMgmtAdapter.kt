/*
 * Backs a reorderable RecyclerView of ClockEntry rows that are loaded from UserDatabase. loadZones
 * reads every zone on one background thread, then swaps the list and refreshes the view on the
 * main thread. Drag handles pass touches to the DragListener, and onItemMove reorders zones in
 * memory. onDoneMoving then writes each entry's index back as its displayOrder.
 */
package com.garvatec.android.poly

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.R
import name.raltelio.common.BaseApp
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationMgmtAdapter(val context: Context, private val dragListener: DragSupport.DragListener) : RecyclerView.Adapter<LocationMgmtAdapter.ZoneViewHolder>(), DragSupport.DragCallbacks {

    /**
     * The running load; it is cancelled when a new load starts or when the adapter is detached
     * from its RecyclerView.
     */
    private var loadJob: Job? = null

    private fun getDatabase(): UserDatabase {
        return databaseLazy
    }

    /**
     * Entries in display order; loadZones replaces them all and onItemMove reorders them in place.
     */
    val zones = mutableListOf<ClockEntry>()

    // Position the last move started from, so repeated move events for it are ignored
    private var movePosition = -1

    /**
     * Resolved on first access, which happens on the load thread.
     */
    private val databaseLazy: UserDatabase by lazy {
        UserDatabase.getInstance(context)
    }

    /**
     * Shown after the label of an entry that is both the current location and a user place; it is
     * tinted once here with the primary list text color.
     */
    private val localIcon: Drawable? = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_my_location_white_24dp, context.theme).apply {
        if (this!=null) DrawableCompat.setTint(this, ResourcesCompat.getColor(context.resources, R.color.list_item_text_primary, context.theme))
    }

    /**
     * Zero core threads and at most one thread with an unbounded queue, so loads run one at a time
     * in submission order and the thread is released when idle.
     */
    private val dispatcher = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()).asCoroutineDispatcher()

    /**
     * Must follow the dispatcher declaration, since property initializers and init blocks run in
     * source order and loadZones uses dispatcher.
     */
    init {
        loadZones()
    }

    fun loadZones() {
        loadJob?.cancel()
        loadJob = CoroutineScope(dispatcher).launch {
            // The rows are read into a separate list here; zones is only replaced on the main thread.
            val loaded = mutableListOf<ClockEntry>()
            // Each row becomes a zone through createZone, and rows for which it returns null are
            // skipped.
            getDatabase().queryAllZones().use { cursor ->
                while(cursor.moveToNext()) {
                    UserDatabase.createZone(context,cursor)?.let { zone ->
                        loaded.add(zone)
                        if (debugFlags.enabled) Log.v("ClockRecyclerAdapter","loadClocks loaded $zone")
                    }
                }
            }
            // The cursor loop does not check for cancellation, so a cancelled load still reaches
            // this point; this check keeps its result from replacing the list.
            if (loadJob?.isCancelled!=true) {
                withContext(Dispatchers.Main) {
                    // Holds the adapter lock so indexOfLuid never scans a half-replaced list.
                    synchronized(this@LocationMgmtAdapter) {
                        zones.clear()
                        zones.addAll(loaded)
                    }
                    this@LocationMgmtAdapter.notifyDataSetChanged()
                }
            }
            loadJob = null
        }
    }

    companion object {
        private val debugFlags = BaseApp.DOLOG
    }

    inner class ZoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), DragSupport.DragViewHolder {
        override fun onItemSelected() {
            dragListener.selectItem(this)
        }

        override fun onItemClear() {
        }
    }

    override fun onDragStart(position: Int) {

    }

    /**
     * Called when a drag ends. It renumbers every entry from 0 in list order and saves each one,
     * so the stored order matches the screen; for example, moving the third of three entries to
     * the top saves it with 0 and the others with 1 and 2.
     */
    fun onDoneMoving() {
        if (debugFlags.enabled) Log.d("ClockRecyclerAdapter","onDoneMoving")
        movePosition = -1
        zones.forEachIndexed { index, zone ->
            zone.displayOrder = index.toLong()
            zone.save(context)
        }
    }

    override fun getItemCount() = zones.size

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val zone = zones[position]
        if (debugFlags.enabled) Log.v("ClockRecyclerAdapter","onBindViewHolder: $position = $zone")
        holder.itemView.let { row ->
            row.tag = zone
            row.findViewById<TextView>(R.id.label).let { label ->
                label.text = if (zone.isCurrentLocation && !zone.isUserPlace) label.resources.getString(R.string.local_time) else zone.getShortName(label.context, System.currentTimeMillis())
                if (zone.isCurrentLocation && zone.isUserPlace) label.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,localIcon,null)
                else label.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null)
            }
            row.findViewById<TextView>(R.id.descr).let { desc ->
                desc.text = zone.getShortName(context)
            }
            val handle = row.findViewById<ImageView>(R.id.handle)
            // A single entry has nothing to reorder, so its handle is hidden.
            if (zones.size==1) handle.visibility = View.GONE
            else {
                handle.visibility = View.VISIBLE
                handle.setOnTouchListener { _, event ->
                    if (debugFlags.enabled) Log.d("ClockRecyclerAdapter", "onTouchListener: ${event.action}")
                    // Only ACTION_DOWN starts a drag and is consumed; all other events return
                    // false.
                    if (event.action==MotionEvent.ACTION_DOWN) dragListener.startDrag(holder)
                    event.action == MotionEvent.ACTION_DOWN
                }
            }
            val ctx = context
            // RowClickListener casts the context to FragmentActivity, which AppCompatActivity
            // extends, so rows get a click listener only in that case.
            if (ctx is AppCompatActivity) row.setOnClickListener(RowClickListener(row, this, zone, holder))
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        loadJob?.cancel()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.location_mgmt_row, parent, false)
        return ZoneViewHolder(view)
    }

    /**
     * Positions are indexes into zones; for example, moving from 2 to 0 turns [a, b, c] into [c,
     * a, b]. A repeat event from the last start position is acknowledged without moving anything.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (movePosition == fromPosition) return true
        if (debugFlags.enabled) Log.d("ClockRecyclerAdapter", "onItemMove: from $fromPosition to $toPosition")
        val zone = zones.removeAt(fromPosition)
        zones.add(toPosition, zone)
        movePosition = fromPosition
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Returns null when no zone has this luid; waits while a load replaces the list.
     */
    fun indexOfLuid(luid: Int?): Int? {
        // Compares against clockId and returns the first matching index.
        synchronized(this) {
            zones.forEachIndexed { index, clockEntry ->
                if (clockEntry.clockId==luid) return index
            }
        }
        return null
    }
}
