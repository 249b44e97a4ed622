/*
 * Holds the shared state of one map drawing job: a semaphore that a waiting thread blocks on,
 * several status flags, a DrawState result and a set of pending names. Subclasses supply three
 * callbacks. complete and updateProgress post their callbacks to the main thread through
 * coroutines, while removePendingName calls onPendingNamesEmpty on the caller's thread. release
 * marks the job released, optionally cancelled, and frees the waiting thread; once cancelled is
 * set, a later showProgress with a nonzero count throws.
 */
package com.garvatec.android.map

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.BitmapUtils
import name.raltelio.common.spacetime.MapUtility
import java.util.concurrent.Semaphore

abstract class MapDrawingListener {
    fun setSemaphore(semaphore: Semaphore?) {
        this.semaphore = semaphore
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun setReleased(released: Boolean) {
        this.released = released
    }

    fun getSemaphore(): Semaphore? {
        return semaphore
    }

    private var semaphore: Semaphore? = null

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive(): Boolean {
        return active
    }

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun isReleased(): Boolean {
        return released
    }

    fun setProgress(progress: MapGraphics.DrawState) {
        this.result = progress
    }

    fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    private var active = false
    @JvmField protected var released = false
    var result: MapGraphics.DrawState = MapGraphics.DrawState()
    private var paused = false
    private var cancelled = false
    private val pendingNames: HashSet<CharSequence> = HashSet()
    /**
     * Returns the live set rather than a copy, so removing names through it never triggers
     * onPendingNamesEmpty.
     */
    fun getPendingNames(): HashSet<CharSequence> {
        return pendingNames
    }

    abstract fun onDrawingComplete()

    abstract fun onPendingNamesEmpty()

    abstract fun onProgressUpdate()

    fun getProgress(): MapGraphics.DrawState {
        return result
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isReady(): Boolean {
        return ready
    }

    private var ready = false
    fun addPendingName(name: CharSequence) {
        pendingNames.add(name)
    }

    open fun removePendingName(name: CharSequence) {
        pendingNames.remove(name)
        // Fires on every removal that leaves the set empty, including removing an absent name from
        // a set that was already empty.
        if (pendingNames.isEmpty()) onPendingNamesEmpty()
    }

    open fun complete() {
        // A released job has its bitmap replaced by whatever BitmapUtils.recycleBitmap returns,
        // before the callback is posted.
        if (released) result.bitmap = BitmapUtils.recycleBitmap(result.bitmap)
        // A new main-thread scope is made per call, so onDrawingComplete runs later, never before
        // complete returns.
        CoroutineScope(Dispatchers.Main).launch {
            onDrawingComplete()
        }
    }

    // lets the waiting thread know that it can continue
    open fun release(cancel: Boolean) {
        if (DefaultStyle.getStyle().enabled) Log.i("MapDrawing", "Releasing map listener")
        released = true
        // Passing false leaves an earlier cancellation in place.
        if (cancel) cancelled = true
        if (semaphore != null) semaphore!!.release()
    }

    @Throws(MapUtility.MapException::class)
    fun showProgress(messageId: Int, count: Int) {
        // A zero count returns before the cancellation check, so it never throws even for a
        // cancelled job.
        if (count == 0) return
        if (DefaultStyle.getStyle().enabled) Log.v("MapDrawing", "client.showProgress, messageID = $messageId")
        // Only the first slot is filled; the array's size is what matters, since updateProgress
        // adds it to retries, e.g. count 3 adds 3. A negative count makes arrayOfNulls throw.
        val messageIds = arrayOfNulls<Int>(count)
        messageIds[0] = messageId
        if (cancelled) {
            if (DefaultStyle.getStyle().enabled) Log.i("MapDrawing", "drawingTask cancelled")
            throw MapUtility.MapException("MapDrawing", "drawMap cancelled")
        }
        updateProgress(messageIds)
    }

    fun updateProgress(messageIds: Array<Int?>) {
        with(result) {
            retries += messageIds.size
            // An empty array makes this index throw; a null first entry becomes 0.
            messageId = messageIds[0] ?: 0
            CoroutineScope(Dispatchers.Main).launch {
                onProgressUpdate()
            }
        }
    }
}
