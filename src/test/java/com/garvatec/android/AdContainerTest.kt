package com.garvatec.android

import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class AdContainerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun bannerHeight() = AdContainer(app).findViewById<AdView>(R.id.ad_view).minimumHeight

    @Test
    fun bannerShowsOnlyBelowLevelFour() {
        // free tier: the ad is requested and the (stand-in) banner takes its 50 dp
        assertEquals((50 * app.resources.displayMetrics.density).toInt(), bannerHeight())
        // level 5 owned (remembered from an earlier run): no request, the banner stays empty
        CachedOwnership.instance = null
        name.raltelio.common.BaseChannel.putCached(app, "widget_hash_" + "5_year".hashCode() + 12,
            System.currentTimeMillis() - 86400000L)
        assertEquals(0, bannerHeight())
    }
}
