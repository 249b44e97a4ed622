/*
 * Shows the saved clocks in a reorderable list and keeps that list in step with clock changes.
 * onViewCreated builds the adapter, RecyclerView and ItemTouchHelper, and an observer toggles the
 * empty view, refreshes the options menu and scrolls to the selected clock. The time-change bus is
 * registered in onStart and unregistered in onStop. While registered, clock-changed or
 * clock-deleted broadcasts reload the adapter and try to keep focus on the same clock, and drag
 * callbacks start the touch helper's drag and apply the move when it ends.
 */
package com.garvatec.android.poly

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.poly.DragSupport.DragListener
import com.garvatec.android.poly.DragSupport.TouchCallback
import name.raltelio.common.BaseApp
import name.raltelio.common.spacetime.TimeChangeReceiver

class LocationMgmtFragment  : Fragment(), TimeChangeReceiver.TimeChangeListener, DragListener {

    var adapter: LocationMgmtAdapter? = null
        private set
    var recyclerView: RecyclerView? = null
        private set
    private var itemTouchHelper: ItemTouchHelper? = null
    private var emptyView: View? = null

    /**
     * Created together with the fragment but only registered between onStart and onStop.
     */
    private val timeChangeBus = TimeChangeBus(this, 2)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // With no container no view is returned, and in that case onViewCreated is not called.
        return if(container==null) null else inflater.inflate(R.layout.location_mgmt_list, container, false)
    }

    override fun onStart() {
        super.onStart()
        if(debugLog.enabled) Log.d(TAG, "onStart")
        timeChangeBus.register(context)
    }

    override fun onStop() {
        super.onStop()
        if(debugLog.enabled) Log.d(TAG, "onStop")
        timeChangeBus.unregister(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = activity
        // Without an attached activity nothing is built, so adapter and recyclerView stay null;
        // later uses go through safe calls.
        if (host != null) {
            emptyView = view.findViewById<View>(R.id.empty_view)
            adapter = LocationMgmtAdapter(host, this)
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateEmptyView()
                    activity?.invalidateOptionsMenu()
                    val current = adapter
                    // Scrolls only for a non-empty list, and ignores positions outside 0 until
                    // itemCount, such as -1 when the selected id is not found.
                    if(current==null || current.itemCount != 0) {
                        val position = adapter?.indexOfLuid(ClockHelper.getSelectedId())?:-1
                        if(position >= 0 && position < (adapter?.itemCount ?: 0))
                            recyclerView?.scrollToPosition(position)
                    }
                }
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    updateEmptyView()
                }
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    updateEmptyView()
                }
                // The empty view is visible only when an adapter exists and has zero items;
                // otherwise it is gone.
                fun updateEmptyView() {
                    if(emptyView != null)
                        emptyView?.setVisibility(if(adapter!=null && adapter?.itemCount == 0) View.VISIBLE else View.GONE)
                }
            })
            val rv = view.findViewById<RecyclerView>(android.R.id.list)
            // Lets RecyclerView skip resizing itself when adapter contents change.
            rv.setHasFixedSize(true)
            rv.setAdapter(adapter)
            rv.setLayoutManager(LinearLayoutManager(host))
            recyclerView = rv
            // The callback works directly on the adapter; drags are started from onDragStarted
            // rather than by long press.
            val touchCallback = TouchCallback(adapter)
            itemTouchHelper = ItemTouchHelper(touchCallback)
            itemTouchHelper?.attachToRecyclerView(recyclerView)
        }
    }

    override fun onDragStarted(holder: RecyclerView.ViewHolder?) {
        if(holder!=null) {
            itemTouchHelper?.startDrag(holder)
            // Marks the dragged row as activated until onDragEnded clears it.
            holder.itemView.setActivated(true)
        }
    }

    override fun onDragEnded(holder: RecyclerView.ViewHolder?) {
         if(holder!=null)
            holder.itemView?.setActivated(false)
        // Stop listening while the adapter applies the move
        timeChangeBus.unregister(context)
        // Any broadcast delivered while unregistered is not handled by this fragment.
        adapter?.onDoneMoving()
        timeChangeBus.register(context)
    }

    override fun onTimeChanged(action:String?, extras:Bundle) {
        if (debugLog.enabled) Log.d(TAG, "onTimeChanged, action = " + action)
        when(action) {
            "app.terratime.action.CLOCK_CHANGED", "app.terratime.action.CLOCK_DELETED"->{
                val focus:ViewGroup? =recyclerView
                // Takes the focused row's clock before loadZones rebuilds the rows; this depends
                // on each row's tag holding its ClockEntry.
                val foreGroundEntry=focus?.getFocusedChild()?.tag as? ClockEntry
                adapter?.loadZones()
                // Maps the remembered clock id to its position after the reload, then requests
                // focus on the child view at that index.
                val focusTarget = adapter?.indexOfLuid(foreGroundEntry?.clockId)
                if(focusTarget!=null)
                    recyclerView?.getChildAt(focusTarget)?.requestFocus()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG ="LocationMgmtFragment"
        private val debugLog = BaseApp.DOLOG
    }
}
