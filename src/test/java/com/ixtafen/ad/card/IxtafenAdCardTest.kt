package com.ixtafen.ad.card

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.ad.card.dialog.NativeAdCardActivity
import com.ixtafen.ad.card.info.AdInfo
import com.ixtafen.ad.card.listener.OnNativeAdCardListener
import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.lib.core.tools.SharedPreferencesHelper
import com.ixtafen.service.core.FileDownloader
import com.ixtafen.service.core.IxtafenServiceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class IxtafenAdCardTest {
    private val host = "cdn.config-host.example"
    private val appId = "testapp"
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<String>()
    private val selected = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val listener = object : OnNativeAdCardListener {
        override fun onShow() { seen += "show" }
        override fun onAdClick(adInfo: AdInfo) { seen += "click ${adInfo.adId}" }
        override fun onAdSelect(adInfo: AdInfo) { selected += adInfo.adId }
        override fun onClose() { seen += "close" }
    }

    @Before
    fun setUp() {
        // downloads of an earlier test end first
        val busy = FileDownloader::class.java.getDeclaredField("downloadList").apply { isAccessible = true }.get(null) as List<*>
        await("downloads") { busy.isEmpty() }
        StubServer.start()
        StubServer.reset()
        YFDataAgent.events.clear()
        IxtafenCore.init(app)
        FileDownloader.init(app)
        // FileProvider keeps the roots of the first app that asked; each test has an app (and cache folder) of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        IxtafenCore.getSdkLocalConfig().setIxtafenAppId(appId).setChannel("test")
        SharedPreferencesHelper.getShared("ixtafen_sdk").edit().clear().commit()
        setStatic("lastShowTime", 0L)
        setStatic("allShowNum", freshShowCount)
        restart()
    }

    /** As on a new app start: the cloud config, card config and materials are fetched again. */
    private fun restart() {
        IxtafenServiceConfig.cleanCache()
        IxtafenAdCard.isConfigSuccess = false
        setStatic("mConfigInfo", null)
        for (name in listOf("card_config.json", "puzzle.png", "racing.png", "farm.png")) {
            FileDownloader.getFile("https://$host/ad-card/$name").delete()
        }
    }

    private fun setStatic(name: String, value: Any?) = field(name).set(null, value)

    companion object {
        private fun field(name: String) = IxtafenAdCard::class.java.getDeclaredField(name).apply { isAccessible = true }

        /** The show count as a new process has it (read before any test shows a card). */
        private val freshShowCount = field("allShowNum").get(null)
    }

    /** Serves a cloud rule config whose ad_card_url is [url]. */
    private fun serveCardUrl(url: String) {
        val json = """{"parameters":{"ad_card_url":{"value_type":"string","default_value":"$url","conditional_values":[]}}}"""
        for (h in listOf(host, "test.config-host.example")) StubServer.put(h, "/cloud-configs/$appId.json", json.toByteArray())
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Starts the card on the served cloud config of testapp, whose ad_card_url names the served card config. */
    private fun initServed() {
        IxtafenAdCard.init(app, appId, "test")
        await("card config") { IxtafenAdCard.isConfigSuccess }
    }

    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    private fun openCarousel(): ActivityController<NativeAdCardActivity> {
        initServed()
        assertTrue(IxtafenAdCard.show(app, listener))
        val intent = startedActivity()!!
        assertEquals(NativeAdCardActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(NativeAdCardActivity::class.java, intent).setup()
        controller.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun card(activity: NativeAdCardActivity, position: Int): RecyclerView.ViewHolder {
        val recycler = activity.findViewById<ViewPager2>(R.id.viewPager)!!.getChildAt(0) as RecyclerView
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    private fun events(name: String) = YFDataAgent.events.filter { it.key == name }.map { it.value }

    @Test
    fun showOpensCarouselOfServedAdsByWeightAndReportsShowAndClose() {
        val activity = openCarousel().get()
        assertEquals(listOf("racing", "farm", "puzzle"), IxtafenAdCard.getConfigInfo().adList.map { it.adId })
        // the two highest-weight materials are fetched ahead
        val requests = StubServer.requests()
        await("pre-download") { requests.containsAll(listOf("GET $host/ad-card/racing.png", "GET $host/ad-card/farm.png")) }
        val first = card(activity, 0).itemView
        assertEquals("Fast cars", first.findViewById<TextView>(R.id.nacTvCardTitle)!!.text.toString())
        assertEquals("Race", first.findViewById<TextView>(R.id.nacBtCardAction)!!.text.toString())
        assertEquals("More games", activity.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        assertEquals(listOf("show"), seen)

        // bringing the second card to the front reports it (300 ms later, from a pool thread)
        activity.findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(1, false)
        await("select") { "farm" in selected }
        val select = events("ad_show").single { it["ad_id"] == "farm" }
        assertEquals("image", select["ad_material_type"])
        assertEquals("f3", select["ad_material_id"])

        // the close button fades in after closeStartDelay (1000 ms), then works
        val close = activity.findViewById<ImageView>(R.id.ivClose)!!
        assertEquals(1000L, close.animate().startDelay)
        assertTrue(close.isEnabled)
        close.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("show", "close"), seen)
        assertEquals("has_ad", events("ad_call").single()["flags"])
        assertEquals(1, events("ad_show").count { it["ad_id"] == "card" })
        assertEquals(1, events("ad_cancel").size)
    }

    @Test
    fun clickOpensLinkWithTrackingAndDropsTheAdsWeight() {
        val activity = openCarousel().get()
        card(activity, 0).itemView.performClick()
        val intent = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.adjust.com/racing?adgroup=g1&creative=test&campaign=$appId", intent.dataString)
        assertEquals(listOf("show", "click racing"), seen)
        val click = events("ad_click").single()
        assertEquals("racing", click["ad_id"])
        assertEquals("f2", click["ad_material_id"])
        // the clicked ad goes last, now and after the config is parsed again
        val config = IxtafenAdCard.getConfigInfo()
        assertEquals(listOf("farm", "puzzle", "racing"), config.allAd(app).map { it.adId })
        restart()
        initServed()
        assertEquals(listOf("farm", "puzzle", "racing"), IxtafenAdCard.getConfigInfo().adList.map { it.adId })
    }

    @Test
    fun afterAClickEachCardStillShowsTheAdItOpens() {
        val activity = openCarousel().get()
        card(activity, 0).itemView.performClick() // racing drops to last: farm, puzzle, racing
        startedActivity()
        shadowOf(Looper.getMainLooper()).idle()
        val second = card(activity, 1).itemView
        assertEquals("A puzzle game", second.findViewById<ImageView>(R.id.nacIvMaterial)!!.contentDescription)
        second.performClick()
        assertEquals("click puzzle", seen.last())
        assertEquals("puzzle", events("ad_click").last()["ad_id"])
    }

    @Test
    fun anAdWhoseAppGotInstalledLeavesTheCardsOnReturn() {
        val controller = openCarousel()
        val activity = controller.get()
        controller.windowFocusChanged(false) // the user goes to the store and installs racing
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.racing" })
        controller.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        val first = card(activity, 0).itemView
        assertEquals("A farm game", first.findViewById<ImageView>(R.id.nacIvMaterial)!!.contentDescription)
        first.performClick()
        assertEquals("click farm", seen.last())
    }

    @Test
    fun apkLinkIsDownloadedThenInstalled() {
        val activity = openCarousel().get()
        card(activity, 1).itemView.performClick() // farm links to an APK
        var intent: Intent? = null
        await("installer") { startedActivity()?.also { intent = it } != null }
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content", intent!!.data!!.scheme)
        assertEquals(1, StubServer.requests().count { it == "GET $host/ad-card/farm.apk" })
    }

    @Test
    fun showOnResumeKeepsOffsetCooldownAndMaxShows() {
        initServed() // offset 2, cdTime 30 s, maxShow 2
        IxtafenAdCard.showOnResume(app, 1)
        assertNull(startedActivity())
        IxtafenAdCard.showOnResume(app, 2)
        assertTrue(startedActivity() != null)
        IxtafenAdCard.showOnResume(app, 5)
        assertNull(startedActivity())
        setStatic("lastShowTime", System.currentTimeMillis() - 31_000)
        IxtafenAdCard.showOnResume(app, 2)
        assertTrue(startedActivity() != null)
        setStatic("lastShowTime", System.currentTimeMillis() - 31_000)
        IxtafenAdCard.showOnResume(app, 2)
        assertNull(startedActivity())
        assertEquals(listOf("no_ad", "has_ad", "no_ad", "has_ad", "no_ad"), events("ad_call").map { it["flags"] })
    }

    @Test
    fun noCardUrlMeansNoAd() {
        serveCardUrl("")
        IxtafenAdCard.init(app, appId, "test")
        await("cloud config") { IxtafenAdCard.isConfigSuccess }
        assertFalse(IxtafenAdCard.hasAd(app))
        IxtafenAdCard.show(app)
        assertNull(startedActivity())
    }

    @Test
    fun bundledConfigIsShownWhenTheCardConfigCannotBeHad() {
        serveCardUrl("https://$host/ad-card/missing_config.json")
        IxtafenAdCard.init(app, appId, "test")
        await("bundled config") { IxtafenAdCard.getConfigInfo() != null }
        assertEquals(listOf("local"), IxtafenAdCard.getConfigInfo().adList.map { it.adId })
        IxtafenAdCard.show(app)
        var intent: Intent? = null
        await("carousel") { startedActivity()?.also { intent = it } != null }
        assertEquals(NativeAdCardActivity::class.java.name, intent!!.component!!.className)
    }

    @Test
    fun destroyClosesTheCarousel() {
        val activity = openCarousel().get()
        IxtafenAdCard.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("show", "close"), seen)
    }
}
