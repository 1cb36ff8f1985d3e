package com.ixtafen.service

import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.lib.core.tools.SharedPreferencesHelper
import com.ixtafen.service.core.FileDownloader
import com.ixtafen.service.core.IxtafenServiceConfig
import com.ixtafen.service.core.info.ValueInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ServiceConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = "cdn.config-host.example"
    private val path = "/cloud-configs/testapp.json"
    private val config = File(System.getProperty("stub.data"), host + path).readText()

    @Before
    fun setUp() {
        StubServer.start()
        StubServer.reset()
        newRun("testapp", "google")
    }

    /** A new run of the app: the SDK's static state as a fresh process has it; preferences and files stay. */
    private fun newRun(appId: String, channel: String) {
        fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        field(IxtafenCore::class.java, "context").set(null, null)
        SharedPreferencesHelper.removeSharedCache("ixtafen_sdk")
        IxtafenCore.init(app)
        IxtafenCore.getSdkLocalConfig().setIxtafenAppId(appId).setChannel(channel)
        val isc = IxtafenServiceConfig::class.java
        (field(isc, "isInit").get(null) as AtomicBoolean).set(false)
        field(isc, "retryNum").set(null, 0)
        field(isc, "configState").set(null, field(isc, "configState").type.enumConstants[0])
        IxtafenServiceConfig.setConfigCacheTime(21600)
        val rules = Class.forName("com.ixtafen.service.core.RuleConfig")
        for (name in listOf("variablesMap", "filtersMap", "valueInfoMap", "abTestHistoryMap")) {
            (field(rules, name).get(null) as MutableMap<*, *>).clear()
        }
        field(FileDownloader::class.java, "HOME_PATH").set(null, "")
    }

    /** Asks for a parameter (after [start], if given) and waits for the answer. */
    private fun param(key: String, start: () -> Unit = {}): ValueInfo? {
        val answer = LinkedBlockingQueue<Optional<ValueInfo>>()
        IxtafenServiceConfig.getParam(key) { answer.put(Optional.ofNullable(it)) }
        start()
        val value = answer.poll(10, TimeUnit.SECONDS)!!.orElse(null)
        // the downloader frees its slot after the answer; a request for the same URL before that is dropped
        val busy = FileDownloader::class.java.getDeclaredField("downloadList").apply { isAccessible = true }.get(null) as List<*>
        while (busy.isNotEmpty()) Thread.sleep(5)
        return value
    }

    @Test
    fun configChoosesValuesByVariablesFiltersAndKeptDraws() {
        val greeting = param("greeting") { IxtafenServiceConfig.init(app) }!!
        assertEquals("hi google" to "1", greeting.getString() to greeting.valueTitle)
        assertEquals("welcome text", greeting.remark)
        assertEquals("kept", param("draw")!!.getString())
        val button = param("button")!!
        assertEquals(listOf(true, "button_red", "red"), listOf(button.isABTest, button.abTestName, button.getString()))

        // a later run on another channel, whose config would draw again outside the first range:
        // the stored draw and the A/B plan stay
        StubServer.put(host, path, config.replace("[0, 100]", "[1000, 2000]").toByteArray())
        newRun("testapp", "other")
        IxtafenServiceConfig.skipOnceCache()
        assertEquals("hi other", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals("kept", param("draw")!!.getString())
        assertEquals("red", param("button")!!.getString())
        assertEquals(2, StubServer.requests().size)
    }

    @Test
    fun noAppIdOrFailedDownloadsAnswerNullAndStopAfterFiveTries() {
        newRun("", "google")
        assertNull(param("greeting") { IxtafenServiceConfig.init(app) })
        assertTrue(StubServer.requests().isEmpty())

        newRun("testapp", "google")
        StubServer.put(host, path, null)
        assertNull(param("greeting") { IxtafenServiceConfig.init(app) })
        repeat(4) { assertNull(param("greeting")) }
        assertEquals(5, StubServer.requests().size)
        assertNull(param("greeting"))
        assertEquals(5, StubServer.requests().size)
    }

    @Test
    fun configFileIsUsedWhileYoungFetchedWhenOldAndReusedWhenFetchFails() {
        assertEquals("hi google", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        val file = FileDownloader.getFile("https://$host$path")
        StubServer.put(host, path, config.replace("hi google", "hi again").toByteArray())

        newRun("testapp", "google")
        assertEquals("hi google", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals(1, StubServer.requests().size)

        newRun("testapp", "google")
        IxtafenServiceConfig.setConfigCacheTime(60)
        file.setLastModified(System.currentTimeMillis() - 61_000)
        assertEquals("hi again", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())

        newRun("testapp", "google")
        IxtafenServiceConfig.setConfigCacheTime(60)
        file.setLastModified(System.currentTimeMillis() - 61_000)
        StubServer.put(host, path, null)
        assertEquals("hi again", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals(3, StubServer.requests().size)
    }

    @Test
    fun downloaderReportsProgressAndCompletionAndRejectsNonHttpUrls() {
        FileDownloader.init(app)
        val results = LinkedBlockingQueue<FileDownloader.Result>()
        val downloader = FileDownloader()
        downloader.download("ftp://$host/files/a.bin") { _, result -> results.put(result) }
        assertEquals(-1, results.poll(10, TimeUnit.SECONDS)!!.state)

        val bytes = ByteArray(100_000) { it.toByte() }
        StubServer.put(host, "/files/a.bin", bytes)
        var path: String? = null
        downloader.download("https://$host/files/a.bin") { info, result -> path = info.path; results.put(result) }
        val progress = mutableListOf<Float>()
        while (true) {
            val result = results.poll(10, TimeUnit.SECONDS)!!
            if (result.state != 1) {
                assertEquals(2, result.state)
                break
            }
            progress += result.progress
        }
        assertTrue(progress.size > 1 && progress == progress.sorted() && progress.last() == 1f)
        assertArrayEquals(bytes, File(path!!).readBytes())
    }
}
