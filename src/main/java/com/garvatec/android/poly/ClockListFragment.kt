/*
 * Shows the clocks in a vertically scrolling list whose height the hosting GlobeActivity resizes,
 * and keeps the list in step with alarm data and time-change events. onCreateView and
 * onViewCreated build the list, the adapter and the add button. onStart registers the alarm
 * observer and the time bus and onStop removes them, so reloads and onTimeChanged reach the
 * adapter only while the fragment is started. Size changes from the root layout rebind the rows,
 * fade the add button and jump to the selected clock, while the snap helper selects the clock the
 * list settles on when it is collapsed to minHeight.
 */
package com.garvatec.android.poly

import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatec.android.ClockHelper
import com.garvatec.android.R
import com.garvatec.android.alarm.AlarmProvider
import com.garvatec.android.license.GlobeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApp
import name.raltelio.common.spacetime.TimeChangeReceiver
import name.raltelio.common.ui.IntQuadListener
import name.raltelio.common.ui.ItemSnapHelper
import name.raltelio.common.ui.SizedRelativeLayout

internal class ClockListFragment : Fragment(), IntQuadListener, TimeChangeReceiver.TimeChangeListener, ClockListAdapter.Companion.OnCountChangedListener {
	/**
	 * Height at which the list counts as collapsed; falls back to 96 pixels when no context is
	 * attached on first access.
	 */
	private val minHeight by lazy { context?.resources?.getDimensionPixelSize(R.dimen.action_bar_default_height_material) ?: 96 }

	private var rootLayout: SizedRelativeLayout? = null
	private var recyclerView: RecyclerView? = null
	private var adapter: ClockListAdapter? = null
	private var addButton: ImageButton? = null
	private val snapHelper = SnapHelper()
	private val layoutManager = object : LinearLayoutManager(context) {
		override fun canScrollVertically(): Boolean {
			// Vertical scrolling is allowed only with at least two clocks; with no adapter or a
			// single clock the list stays fixed.
			return adapter?.clocks?.run { size > 1 && super.canScrollVertically() } ?: false
		}
	}
	/**
	 * Reloads the clocks when anything under the alarm content URI changes, including descendants,
	 * since registration passes true.
	 */
	private val alarmObserver = object : ContentObserver(Handler()) {
		override fun onChange(selfChange: Boolean) {
			adapter?.loadClocks()
		}
	}
	private val timeChangeBus = TimeChangeBus(this, 65535)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.clock_list_fragment, container, false)
		rootLayout = view as SizedRelativeLayout
		rootLayout?.sizeChangeListener = this
		return rootLayout
	}

	override fun onResume() {
		super.onResume()

		if (debugLog.enabled) Log.d("ClockListFragment", "onResume")
		adapter?.addDialogOpen = false
	}

	override fun onStart() {
		super.onStart()

		if (debugLog.enabled) Log.d("ClockListFragment", "onStart")
		context?.let { it.contentResolver.registerContentObserver(AlarmProvider.alarmContentUri, true, alarmObserver) }
		context?.let { timeChangeBus.register(it) }
		// Reloads on every start, so changes made while stopped, when the observer was
		// unregistered, still appear.
		adapter?.loadClocks()
	}

	override fun onStop() {
		if (debugLog.enabled) Log.d("ClockListFragment", "onStop")
		context?.contentResolver?.unregisterContentObserver(alarmObserver)
		context?.let { timeChangeBus.unregister(it) }

		super.onStop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		activity?.let { activity ->
			addButton = view.findViewById<ImageButton>(R.id.add)?.also {
				it.setOnClickListener { v ->
					adapter?.showAddDialog(v)
				}
			}

			// Built only when an activity is attached; otherwise adapter and recyclerView stay
			// null and the null-safe calls elsewhere do nothing.
			adapter = ClockListAdapter(activity, this)
			view.findViewById<RecyclerView>(android.R.id.list).let {
				it.setHasFixedSize(true)
				it.adapter = adapter
				it.layoutManager = layoutManager

				recyclerView = it
			}
		}
	}

	private fun applyButtonAlpha(height: Int) {
		// layout mode 8 keeps the add button fully transparent
		addButton?.alpha = if (GlobeActivity.getLayoutType() == 8) {
			0f
		} else {
			// Alpha rises linearly with height: with minHeight 96, a height of 144 gives 0 and 192
			// gives 1, and any height at or below 144 yields zero or less.
			height*2f/minHeight - 3f
		}
	}

	override fun onCountChanged(count: Int) {
		if (debugLog.enabled) Log.d("ClockListFragment", "onCountChanged $count")

		// Reads the list height and recomputes the layout on the main thread, since the block
		// touches views and the activity.
		val func: suspend CoroutineScope.() -> Unit = {
			val height = recyclerView?.height ?: 0

			applyButtonAlpha(height)

			(activity as? GlobeActivity)?.let { activity ->
				activity.computeListHeights()
				// In layout type 8 the screen is split at the activity's maximum split height;
				// other layouts resynchronise the list height instead.
				if (GlobeActivity.getLayoutType() == 8) {
					activity.splitTheScreen(activity.maxSplitHeight, 0L)
				} else {
					activity.syncListHeight()
				}
			}
		}

		CoroutineScope(Dispatchers.Main).launch(block = func)
	}

	/**
	 * Selects the clock that the list snaps to.
	 */
	private inner class SnapHelper : ItemSnapHelper() {

		fun snapToNearest() {
			recyclerView?.layoutManager?.let { layoutManager ->
				findSnapView(layoutManager)?.let { snapView ->
					val distance = calculateDistanceToFinalSnap(layoutManager, snapView)!!

					// Scrolls only when the snap view is off its snapped position, so a list that
					// has already settled issues no scroll.
					if (distance[0] != 0 || distance[1] != 0) {
						recyclerView?.smoothScrollBy(distance[0], distance[1])
					}
				}
			}
		}

		/**
		 * Runs the normal snap search, then acts on the result: at minimum height the tagged clock
		 * is selected in the background unless it is already selected.
		 */
		override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
			return super.findSnapView(layoutManager).also {
				if (debugLog.enabled) Log.d("ClockListFragment", "findSnapView, snapView = ${it?.tag}")
				// Only select the snapped clock while the list is at its minimum height
				if (recyclerView?.height == minHeight) {
					(it?.tag as? ClockEntry)?.clockId?.let { clockId ->
						if (clockId != ClockListAdapter.selectedId) {
							// The bus is unregistered while selectClock runs, so time-change
							// events raised during selection skip onTimeChanged here.
							CoroutineScope(Dispatchers.IO).launch {
								timeChangeBus.unregister(context)
								adapter?.selectClock(clockId)
								timeChangeBus.register(context)
							}
						}
					}
				}
			}
		}
	}

	@Suppress("unused")
	val itemCount: Int
		get() = adapter?.itemCount ?: 0

	/**
	 * Attaches the snap helper to the list.
	 */
	fun snapToCurrent() {
		snapHelper.attachToRecyclerView(recyclerView)
	}

	fun scheduleSnap() {
		// Posting defers snapToNearest to a later message on this thread's looper, after the work
		// already queued there.
		Handler().post { snapHelper.snapToNearest() }
	}

	override fun onIntsChanged(iArgX: Int, iArgY: Int, iOldArgX: Int, iOldArgY: Int) {
		if (debugLog.enabled) Log.v("ClockListFragment", "onSizeChanged $iArgX" + "x" + iArgY)
		// The root layout reports its new height here; every row is rebound so the items can size
		// themselves to the viewport.
		adapter?.viewportHeight = iArgY
		adapter?.notifyDataSetChanged()
		// Layout type 8 is skipped because applyButtonAlpha would set alpha to 0 there anyway.
		if (GlobeActivity.getLayoutType() != 8) {
			applyButtonAlpha(iArgY)
		}
		// Jumps without animation so the selected clock stays in view after the resize.
		scrollToSelected()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onTimeChanged(action: String?, extras: Bundle) {
		if (debugLog.enabled) Log.d("ClockListFragment", "onTimeChanged, action = $action")
		adapter?.onTimeChanged(action, extras)
		when (action) {
			"selection_changed",
			"selection_confirmed" -> {
				// Scrolls to the clock now selected; an index of -1 means the adapter does not
				// hold it, and nothing scrolls.
				adapter?.indexOfClock(ClockHelper.getSelectedId())?.let {
					if (it > -1) {
						if (debugLog.enabled) Log.v("ClockListFragment", "onTimeChanged, selectedPosition = $it")
						recyclerView?.smoothScrollToPosition(it)
					}
				}
			}
		}
	}

	private fun scrollToSelected() {
		adapter?.indexOfClock(ClockListAdapter.selectedId)?.let {
			if (it > -1) recyclerView?.scrollToPosition(it)
		}
	}

	companion object {
		private val debugLog = BaseApp.DOLOG
	}
}
