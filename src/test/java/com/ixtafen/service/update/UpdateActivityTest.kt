/*
 * Tests the UpdateActivity dialog fragment under Robolectric. setUp clears IxtafenCore's stored
 * context, FileProvider's root cache, the update preferences and recorded events, then starts an
 * AppCompatActivity to host the fragment. show() builds a ConfigInfo with id "v2" and passes it as
 * the "config" argument. It then shows the dialog and idles the main looper so that the views
 * exist. The tests click those views and check the stored remind value, the events YFDataAgent
 * recorded, and the intents the activity started.
 */
package com.ixtafen.service.update

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.lib.core.tools.SharedPreferencesHelper
import com.ixtafen.service.update.info.ConfigInfo
import org.junit.After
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
import stubs.server.StubServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var dialog: UpdateActivity
    /**
     * Saved so that tearDown can restore it after the download test switches to Locale.CHINA.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        // the SDK keeps the first context it is given; each test has an application of its own
        IxtafenCore::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        IxtafenCore.init(RuntimeEnvironment.getApplication())
        // FileProvider keeps the roots of the first app that asked; each test has an app (and cache folder) of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // commit() writes synchronously, so the preferences are empty before the dialog reads
        // them.
        SharedPreferencesHelper.getShared("ixtafen_update").edit().clear().commit()
        YFDataAgent.events.clear()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    private fun show(hidable: Boolean = true, url: String = "https://www.example.com/update") {
        val config = ConfigInfo().apply {
            // The content carries HTML markup; it is shown as "Faster start" with the tags gone.
            id = "v2"; title = "New version"; content = "<b>Faster</b> start"; this.hidable = hidable
            removeButton = "Don't remind me"; closeButton = "Later"; redirectButton = "Update"; this.url = url
        }
        dialog = UpdateActivity().apply { arguments = bundleOf("config" to config) }
        dialog.show(activity.supportFragmentManager, "update")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * dialog.dialog is the fragment's Dialog; the !! marks fail the test if it is not shown or the
     * view is missing.
     */
    private fun <T : View> view(id: Int): T = dialog.dialog!!.findViewById(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * True when the fragment has no Dialog or its Dialog is hidden.
     */
    private val dismissed get() = dialog.dialog == null || !dialog.dialog!!.isShowing
    /**
     * The key ends with the config id "v2"; 0 means nothing was stored.
     */
    private val remind get() = SharedPreferencesHelper.getShared("ixtafen_update").getInt("esu_days_last_v2", 0)

    @Test
    fun showsTheConfigTexts() {
        show()
        assertEquals("New version", text(R.id.esuTvTitle))
        assertEquals("Faster start", text(R.id.esuTvContent).trim())
        assertEquals("Don't remind me", text(R.id.esuRadioButton))
        assertEquals("Later", text(R.id.esuBtCancel))
        assertEquals("Update", text(R.id.esuBtUpdate))
    }

    @Test
    fun cancelWithDontRemindTickedStoresMinusOne() {
        show()
        view<View>(R.id.esuIvClose).performClick() // close = cancel, nothing ticked: nothing stored
        assertTrue(dismissed)
        assertEquals(0, remind)
        show()
        view<RadioButton>(R.id.esuRadioButton).performClick()
        view<View>(R.id.esuBtCancel).performClick()
        assertTrue(dismissed)
        assertEquals(-1, remind)
        // Both closes log a popup_window event with popup_id "unupgrade". Only the cancel with the
        // box ticked carries flags "dismiss"; the plain close has no flags.
        val events = YFDataAgent.events.filter { it.key == "popup_window" }.map { it.value }
        assertEquals(listOf("unupgrade", "unupgrade"), events.map { it["popup_id"] })
        assertEquals(listOf(null, "dismiss"), events.map { it["flags"] })
    }

    @Test
    fun nonHidableConfigOffersNoWayOut() {
        show(hidable = false)
        for (id in listOf(R.id.esuBtCancel, R.id.esuIvClose, R.id.esuRadioButton)) {
            // All three ways out are gone, leaving only the update button.
            assertEquals(View.GONE, view<View>(id).visibility)
        }
        view<View>(R.id.esuBtUpdate).performClick()
        assertEquals("https://www.example.com/update", shadowOf(activity).nextStartedActivity.dataString)
        // The URL still opens, but the dialog stays up.
        assertFalse(dismissed)
    }

    @Test
    fun updateOpensTheUrlInTheBrowser() {
        show()
        view<View>(R.id.esuBtUpdate).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.example.com/update", intent.dataString)
        assertTrue(dismissed)
        val event = YFDataAgent.events.single { it.key == "popup_window" }.value
        // popup_id "upgrade" and target_id "liberty" identify this click; there is a single
        // popup_window event.
        assertEquals(listOf("upgrade", "liberty"), listOf(event["popup_id"], event["target_id"]))
    }

    @Test
    fun apkUrlOnChineseLocaleIsDownloadedThenInstalled() {
        StubServer.start()
        // 20 000 bytes served at the apk URL the dialog is given.
        StubServer.put("cdn.config-host.example", "/apk/game-v2.apk", ByteArray(20000) { it.toByte() })
        // The CHINA locale and the .apk URL together send the update button to a download instead
        // of a browser.
        Locale.setDefault(Locale.CHINA)
        show(url = "https://cdn.config-host.example/apk/game-v2.apk")
        val update = view<TextView>(R.id.esuBtUpdate)
        update.performClick()
        // the system installer is opened on the downloaded file, and no browser
        val end = System.currentTimeMillis() + 10_000
        // The download runs off the main thread, so the test polls up to ten seconds for a started
        // activity.
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(10)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // A content URI: the file is handed over through FileProvider, whose cache setUp cleared.
        assertEquals("content", installer.data!!.scheme)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the main looper runs, the button reads the install string instead of its configured
        // text.
        assertEquals(activity.getString(R.string.esu_install), update.text.toString())
        assertFalse(dismissed)
    }
}
