/*
 * An app's part and no more, for trying the library by hand against the event server's stand-in
 * (stubs/EventServer.java). Robolectric is its Android host here; the plain test run leaves it
 * out. The README gives the commands; -Dexample.url, .key, .package and .network change its
 * defaults.
 */
package com.torretor.report.example

import com.adjust.sdk.AdjustAttribution
import com.torretor.report.AdReportManager
import com.torretor.report.business.ads.EventAdjustInit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        AdReportManager.init(
            context,
            System.getProperty("example.package", "com.example.app"),
            System.getProperty("example.key", "0123456789abcdef"),
            System.getProperty("example.url", "http://127.0.0.1:8765"))
        EventAdjustInit.initAdjust(context, "exampletoken", false)

        AdReportManager.reportAdRevenue("example-unit", 0.25)
        AdReportManager.reportAdShow("example-unit", "interstitial")
        AdReportManager.reportAdClick("example-unit", "interstitial")
        AdReportManager.reportAdPull("example-unit", "interstitial")
        AdReportManager.reportLevelStart("level-1", 1)
        AdReportManager.reportCustomEvent("example_event")
        AdReportManager.reportAppStart()

        // What the Adjust SDK does once it knows where the install came from.
        EventAdjustInit.onAttributionChanged(AdjustAttribution().apply {
            network = System.getProperty("example.network", "Facebook Installs")
        })
        println("channel user: ${AdReportManager.isChannelUser()}, network: ${AdReportManager.getChannelNetwork()}, " +
            "ready: ${AdReportManager.isChannelReady()}")

        // The events leave on background threads; give them time before the process ends.
        Thread.sleep(3000)
    }
}
