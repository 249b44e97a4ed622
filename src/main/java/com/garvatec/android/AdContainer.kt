/*
 * A layout that inflates the ad view and, unless ChannelCache allows flag -4, sets up and loads
 * one ad. It also watches the ad view's size. A size change schedules a ResizeEvent on the default
 * EventBus 500 ms later. The pending job is shared between the layout listener and
 * onDetachedFromWindow, which cancels it.
 */
package com.garvatec.android

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApp
import name.raltelio.common.ui.ResizeEvent
import org.greenrobot.eventbus.EventBus

@Suppress("unused")
class AdContainer : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ad_view, this, true)
        // When the flag is allowed, the layout stays inflated but gets no ads setup, no size
        // listener and no ad request.
        if (!ChannelCache.getInstance(context).isAllowed(-4)) {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000")
            val adView: AdView = findViewById(R.id.ad_view)
            adView.addOnLayoutChangeListener { _, newLeft, newTop, newRight, newBottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (config.enabled) Log.d(TAG, "OnLayoutChangeListener " +
                        "${newRight - newLeft}x${newBottom - newTop}")
                // Only a change in width or height counts. For example, a move from left 0 to left
                // 10 with the width kept at 320 posts nothing.
                if (oldRight - oldLeft != newRight - newLeft || oldBottom - oldTop != newBottom - newTop) {
                    // Cancelling the earlier pending post means a burst of resizes yields a single
                    // event carrying the last size.
                    job?.cancel()
                    // Report the new size once the layout has settled for half a second
                    job = CoroutineScope(Dispatchers.Main).launch {
                        delay(500)
                        EventBus.getDefault().post(ResizeEvent(newRight - newLeft, newBottom - newTop))
                    }
                }
            }
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops a resize from being posted after the view has left the window.
        job?.cancel()
    }

    /**
     * Stays null until the first size change.
     */
    private var job: Job? = null

    companion object {
        private const val TAG = "AdContainer"
        private val config = BaseApp.logState
    }
}
