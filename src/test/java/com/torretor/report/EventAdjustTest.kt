/*
 * Tests of the Adjust glue. setUp points GlobalConfig at EventReceiver and calls initAdjust with a
 * token. The tests then call the attribution listener themselves and check the posted attribution
 * event and the stored channel state. SDK calls are checked through the messages logged under the
 * Adjust tag.
 */
package com.torretor.report

import com.adjust.sdk.AdjustAttribution
import com.torretor.report.business.ads.EventAdjustInit
import com.torretor.report.business.ads.EventAdjustReport
import com.torretor.report.utils.SharedPrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The Adjust SDK stays unstarted here; its part, calling the listeners, is done by the tests. */
@RunWith(RobolectricTestRunner::class)
class EventAdjustTest {

    @Before
    fun setUp() {
        EventReceiver.configure()
        EventAdjustInit.initAdjust(RuntimeEnvironment.getApplication(), "adjusttoken1", false)
    }

    /**
     * Robolectric's ShadowLog keeps what android.util.Log writes, so these are the messages logged
     * with the Adjust tag.
     */
    private fun adjustLogs() = ShadowLog.getLogsForTag("Adjust").map { it.msg }

    private fun attribute(network: String?): EventReceiver.Post {
        EventAdjustInit.onAttributionChanged(AdjustAttribution().apply { this.network = network })
        // Waits for the post whose ext attribution is the given network, or Organic for null, so
        // older attribution posts in the queue are passed over.
        return EventReceiver.await {
            it.getJSONObject("data").getJSONObject("ext").opt("attribution") == (network ?: "Organic")
        }
    }

    @Test
    fun initAdjustStartsTheSdkBeforeAskingForTheAttribution() {
        assertEquals("adjusttoken1", GlobalConfig.ADJUST_APP_TOKEN)
        val logs = adjustLogs()
        // The first getAttribution message must come after at least one message containing
        // initialised, which shows the SDK was started before the attribution was asked for.
        // logs.toString() is the failure text.
        val attributionRequest = logs.indexOfFirst { "getAttribution" in it }
        assertTrue(logs.toString(), attributionRequest > 0)
        assertTrue(logs.toString(), logs.subList(0, attributionRequest).any { "initialised" in it })
    }

    @Test
    fun channelAttributionIsStoredAndPosted() {
        val post = attribute("Unity Ads")
        // This post's body starts with a brace, so unlike the AdReportManager events it goes out
        // as plain JSON.
        assertTrue(post.body.startsWith("{"))
        assertEquals("adjust_attribution", post.json.getJSONObject("data").getString("action"))
        assertTrue(post.ext.getBoolean("is_channel_user"))
        assertEquals("channel", post.ext.getString("channel_type"))
        assertTrue(SharedPrefsManager.isChannelReady())
        assertTrue(EventAdjustInit.isChannelUser())
        assertEquals("Unity Ads", EventAdjustInit.getChannelNetwork())
    }

    @Test
    fun nullOrOrganicNetworksAreOrganic() {
        // organic is matched in either case and inside a longer name. A null network is stored as
        // Organic, and the others are stored as given.
        for (network in listOf(null, "Google Organic Search", "organic")) {
            val post = attribute(network)
            assertEquals("organic", post.ext.getString("channel_type"))
            assertFalse(post.ext.getBoolean("is_channel_user"))
            assertFalse(EventAdjustInit.isChannelUser())
            assertEquals(network ?: "Organic", EventAdjustInit.getChannelNetwork())
        }
    }

    @Test
    fun directEventsReachTheSdk() {
        // Only that the SDK was reached is checked, by log messages naming trackEvent and
        // trackAdRevenue.
        EventAdjustReport.ReportAdjustEvent("evt001", "unit-a", 0.5)
        EventAdjustReport.ReportAdjustAdRevenue("evt002", "unit-b", 0.25)
        val logs = adjustLogs()
        assertTrue(logs.toString(), logs.any { "trackEvent" in it })
        assertTrue(logs.toString(), logs.any { "trackAdRevenue" in it })
    }
}
