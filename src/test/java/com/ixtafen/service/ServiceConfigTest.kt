/*
 * Tests IxtafenServiceConfig, which fetches a cloud config JSON from StubServer and answers
 * parameter requests, and tests FileDownloader. setUp waits out any config fetch left running by
 * the app's own start, waits for the downloader to empty, resets the server, and calls newRun().
 * newRun() resets the SDK's static fields by reflection as a fresh process would have them, while
 * preferences and files on disk stay. param() registers a getParam callback, then runs start
 * (usually init), and blocks for the answer. Tests vary the served config by string replacements
 * on the stored config text.
 */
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ServiceConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = "cdn.config-host.example"
    private val path = "/cloud-configs/testapp.json"
    /**
     * The config text under the folder named by the stub.data property, at host plus path; tests
     * serve edited copies of it.
     */
    private val config = File(System.getProperty("stub.data"), host + path).readText()

    @Before
    fun setUp() {
        StubServer.start()
        // the app's own start may still fetch the config (then the ad card's); that ends before this test's runs
        val isc = IxtafenServiceConfig::class.java
        val state = isc.getDeclaredField("configState").apply { isAccessible = true }
        // The wait loop runs only if init has already started, and only while the state is WAITING
        // or DOWNLOADING; after ten seconds, check() throws IllegalStateException and fails setUp.
        val started = (isc.getDeclaredField("isInit").apply { isAccessible = true }.get(null) as AtomicBoolean).get()
        val end = System.currentTimeMillis() + 10_000
        while (started && state.get(null).toString() in listOf("WAITING", "DOWNLOADING")) {
            check(System.currentTimeMillis() < end) { "the app's own config fetch did not end" }
            Thread.sleep(5)
        }
        awaitIdleDownloader()
        StubServer.reset()
        newRun("testapp", "google")
    }

    /** A new run of the app: the SDK's static state as a fresh process has it; preferences and files stay. */
    private fun newRun(appId: String, channel: String) {
        fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        // Clears the stored context so that init takes this app again.
        field(IxtafenCore::class.java, "context").set(null, null)
        SharedPreferencesHelper.removeSharedCache("ixtafen_sdk")
        IxtafenCore.init(app)
        // The app id and channel feed the config's filters: test noAppId uses an empty id, and the
        // later-run test switches to the "other" channel.
        IxtafenCore.getSdkLocalConfig().setIxtafenAppId(appId).setChannel(channel)
        val isc = IxtafenServiceConfig::class.java
        (field(isc, "isInit").get(null) as AtomicBoolean).set(false)
        // A zeroed retry count gives each run its own five tries again.
        field(isc, "retryNum").set(null, 0)
        // configState goes back to its enum's first constant.
        field(isc, "configState").set(null, field(isc, "configState").type.enumConstants[0])
        // Measured in seconds: 21600 is six hours. Test configFileIsUsedWhileYoung lowers it to 60
        // and ages the file by 61 s to make the file old.
        IxtafenServiceConfig.setConfigCacheTime(21600)
        val rules = Class.forName("com.ixtafen.service.core.RuleConfig")
        // Empties the static rule, filter, value and A/B history maps, so that no run sees the
        // previous run's choices in memory.
        for (name in listOf("variablesMap", "filtersMap", "valueInfoMap", "abTestHistoryMap")) {
            (field(rules, name).get(null) as MutableMap<*, *>).clear()
        }
        field(FileDownloader::class.java, "HOME_PATH").set(null, "")
    }

    /** Asks for a parameter (after [start], if given) and waits for the answer. */
    private fun param(key: String, start: () -> Unit = {}): ValueInfo? {
        // LinkedBlockingQueue rejects null, so each answer is wrapped in an Optional and a null
        // answer comes back as null through orElse.
        val answer = LinkedBlockingQueue<Optional<ValueInfo>>()
        IxtafenServiceConfig.getParam(key) { answer.put(Optional.ofNullable(it)) }
        start()
        // poll gives null after ten seconds, and !! then throws, failing the test when no answer
        // came.
        val value = answer.poll(10, TimeUnit.SECONDS)!!.orElse(null)
        awaitIdleDownloader()
        return value
    }

    /** The downloader frees its slot just after the answer; later requests start on an idle one. */
    private fun awaitIdleDownloader() {
        val busy = FileDownloader::class.java.getDeclaredField("downloadList").apply { isAccessible = true }.get(null) as List<*>
        // The list is read live and polled every 5 ms until the downloader has nothing in flight.
        while (busy.isNotEmpty()) Thread.sleep(5)
    }

    @Test
    fun orAndVersionBetweenFiltersDecideTheValues() {
        // Builds a string parameter that is "yes" when the filter of the same name passes and
        // otherwise "no".
        fun parameter(name: String) = """"$name": {"value_type": "string", "default_value": "no",
            "conditional_values": [{"filters": ["$name"], "value": "yes"}]}"""
        // Holds "$" so that the raw string can contain "$or" and "$between" without Kotlin reading
        // them as templates.
        val d = "$"
        // With channel google on android: "either" passes through its platform branch; "failed_or"
        // fails, because its $or holds only the channel, which does not match, and that failure
        // sinks the whole filter even though the sibling platform matches; 1.0.0 lies between
        // 0.5.0 and 1.5.0, so "versions" passes.
        StubServer.put(host, path, """{"filters": {
            "either": {"${d}or": {"channel": "other", "platform": "android"}},
            "failed_or": {"${d}or": {"channel": "other"}, "platform": "android"},
            "versions": {"version": {"${d}between": ["0.5.0", "1.5.0"]}}},
            "parameters": {${parameter("either")}, ${parameter("failed_or")}, ${parameter("versions")}}}""".toByteArray())
        assertEquals("yes", param("either") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals("no", param("failed_or")!!.getString())
        assertEquals("yes", param("versions")!!.getString()) // the app is 1.0.0
    }

    @Test
    fun aConfigFetchedAgainWorksItsFilterListsOutAnew() {
        assertEquals("hi google", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        // With "android" dropped from the platform list, greeting's filter fails on a fresh fetch,
        // so it falls back to "hello"; cleanCache forces that fetch, which makes two requests in
        // all.
        StubServer.put(host, path, config.replace("""["android", "ios"]""", """["ios"]""").toByteArray())
        IxtafenServiceConfig.cleanCache()
        assertEquals("hello", param("greeting")!!.getString())
        assertEquals(2, StubServer.requests().size)
    }

    @Test
    fun requestsForABusyUrlAndAnotherDownloadersQueueReachTheirOwnCallers() {
        FileDownloader.init(app)
        for (name in listOf("a", "b", "c")) StubServer.put(host, "/files/$name.bin", ByteArray(10) { it.toByte() })
        fun url(name: String) = "https://$host/files/$name.bin"
        val answers = LinkedBlockingQueue<String>()
        val release = CountDownLatch(1)
        // State 2 is a finished download. With hold set, the callback blocks until release, which
        // keeps a1 running while the other requests arrive.
        fun callback(tag: String, hold: Boolean = false) = FileDownloader.OnDownloadCallback { _, result ->
            if (result.state == 2) {
                if (hold) release.await(10, TimeUnit.SECONDS)
                answers.put(tag)
            }
        }
        val completed = listOf(mutableListOf<String>(), mutableListOf())
        fun listener(index: Int) = object : FileDownloader.OnDownloadListener {
            override fun onDownloading(file: FileDownloader.FileInfo, progress: Float) {}
            override fun onComplete(file: FileDownloader.FileInfo, result: FileDownloader.Result) {
                synchronized(completed) { completed[index] += file.url }
            }
        }
        // One download at a time on the first downloader; the second one keeps its default.
        val first = FileDownloader(listener(0)).apply { setThreadMaxSize(1) }
        val second = FileDownloader(listener(1))
        first.download(url("a"), callback("a1", hold = true)) // runs, and holds in its callback
        first.download(url("b"), callback("b1")) // waits: the first downloader runs one at a time
        first.download(url("b"), callback("b2"))
        second.download(url("a"), callback("a2")) // the same URL while it downloads
        second.download(url("c"), callback("c"))
        release.countDown()
        // All five callers get an answer: b2 asked for a URL already queued, and a2 for one
        // already downloading on another downloader.
        assertEquals(setOf("a1", "a2", "b1", "b2", "c"), List(5) { answers.poll(10, TimeUnit.SECONDS) }.toSet())
        awaitIdleDownloader()
        // Each downloader's listener hears each of its URLs once: b completes once for the first
        // downloader despite two requests.
        synchronized(completed) {
            assertEquals(listOf(url("a"), url("b")), completed[0].sorted())
            assertEquals(listOf(url("a"), url("c")), completed[1].sorted())
        }
    }

    @Test
    fun configChoosesValuesByVariablesFiltersAndKeptDraws() {
        val greeting = param("greeting") { IxtafenServiceConfig.init(app) }!!
        // Channel google picks the value titled "1".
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
        // An empty app id answers null without a single request.
        assertNull(param("greeting") { IxtafenServiceConfig.init(app) })
        assertTrue(StubServer.requests().isEmpty())

        newRun("testapp", "google")
        // A null body makes this path fail on the server. The first fetch and four more reach five
        // requests, and a sixth ask sends none.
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
        // The stored config file; the later runs age it with setLastModified.
        val file = FileDownloader.getFile("https://$host$path")
        StubServer.put(host, path, config.replace("hi google", "hi again").toByteArray())

        newRun("testapp", "google")
        // The file is younger than six hours, so it is read and the new server text is not
        // fetched: still one request.
        assertEquals("hi google", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals(1, StubServer.requests().size)

        newRun("testapp", "google")
        IxtafenServiceConfig.setConfigCacheTime(60)
        file.setLastModified(System.currentTimeMillis() - 61_000)
        // The file is 61 s old against a 60 s limit, so the config is fetched again: two requests.
        assertEquals("hi again", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())

        newRun("testapp", "google")
        IxtafenServiceConfig.setConfigCacheTime(60)
        file.setLastModified(System.currentTimeMillis() - 61_000)
        StubServer.put(host, path, null)
        // The fetch fails, so the old file's "hi again" is reused; the failure still counts,
        // making three requests.
        assertEquals("hi again", param("greeting") { IxtafenServiceConfig.init(app) }!!.getString())
        assertEquals(3, StubServer.requests().size)
    }

    @Test
    fun downloaderReportsProgressAndCompletionAndRejectsNonHttpUrls() {
        FileDownloader.init(app)
        val results = LinkedBlockingQueue<FileDownloader.Result>()
        val downloader = FileDownloader()
        downloader.download("ftp://$host/files/a.bin") { _, result -> results.put(result) }
        // State -1: a non-HTTP URL is refused.
        assertEquals(-1, results.poll(10, TimeUnit.SECONDS)!!.state)

        // 100 000 bytes, so several progress reports (state 1) arrive before the end report (state
        // 2).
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
        // More than one report, never decreasing, and ending at exactly 1.
        assertTrue(progress.size > 1 && progress == progress.sorted() && progress.last() == 1f)
        assertArrayEquals(bytes, File(path!!).readBytes())
    }
}
