/*
 * Drives a real MainActivity under Robolectric and calls the JSInterface registered as "Android"
 * on its FRSWebview directly, the same calls the page makes. Bridge calls that change the UI only
 * take effect once idle() runs the main looper's queue, so each such call is followed by idle()
 * before any assert. Results are read back through shadows: the web view's last loaded URL and
 * evaluated script, started activities, shown dialogs, app-ops and system settings.
 */
package world.frs.booking.android

import android.app.AppOpsManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import world.frs.booking.android.utils.AppConstants
import world.frs.booking.android.web.FRSWebview
import world.frs.booking.android.web.jsbridge.JSInterface

/** The page's calls on the "Android" interface of MainActivity's web view. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * setup() runs create, start and resume, so the web view and its bridge exist before a test
     * body runs. JUnit makes a new instance for each test, so no activity state carries over
     * between tests.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<FRSWebview>(R.id.frs_webview)!!
    /**
     * Cast to JSInterface so the page-facing methods can be called without running any JavaScript.
     */
    private val page = shadowOf(webView).getJavascriptInterface("Android") as JSInterface
    /**
     * Passing this item to onOptionsItemSelected is how the tests press the toolbar's navigation
     * icon.
     */
    private val home = RoboMenuItem(android.R.id.home)

    /**
     * Runs every task already posted to the main looper; UI work from the bridge is seen only
     * after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The top bar pushes the web view down by this margin to make room for the toolbar.
     */
    private fun topMargin() = (webView.layoutParams as ViewGroup.MarginLayoutParams).topMargin

    @Test
    fun nativeTopBarShowsTitleAndCloseThenHides() {
        page.addNativeTopBar("""{"title":"Booking 42","buttonUrl":"https://app.example/done"}""")
        idle()
        val bar = activity.supportActionBar!!
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        assertTrue(bar.isShowing)
        assertEquals("Booking 42", toolbar.title)
        assertEquals(R.drawable.ic_close, shadowOf(toolbar.navigationIcon).createdFromResId)
        // 56dp in pixels, truncated: at density 1.0 that is 56 px, at 2.0 it is 112 px.
        assertEquals((56 * activity.resources.displayMetrics.density).toInt(), topMargin())
        // While the bar is shown, its close icon loads the buttonUrl from the JSON.
        activity.onOptionsItemSelected(home)
        assertEquals("https://app.example/done", shadowOf(webView).lastLoadedUrl)

        // Resets the last loaded URL, so the check below shows the home press no longer loads the
        // old buttonUrl.
        webView.loadUrl(AppConstants.url)
        page.removeNativeTopBar()
        idle()
        assertFalse(bar.isShowing)
        assertEquals(0, topMargin())
        activity.onOptionsItemSelected(home)
        assertEquals(AppConstants.url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesToThePageUntilTheBridgeEnablesIt() {
        // Until the page enables it, back is forwarded to the page as an event and the activity
        // stays open.
        activity.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'androidBackButtonClicked'"))
        assertFalse(activity.isFinishing)

        // A null or missing enabled flag counts as not enabled, so back still goes to the page.
        for (json in listOf("""{"enabled":null}""", "{}")) {
            page.backPressEnabled(json)
            idle()
            activity.onBackPressed()
            assertFalse(json, activity.isFinishing)
        }
        // Only an explicit true lets back finish the activity.
        page.backPressEnabled("""{"enabled":true}""")
        idle()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAndroidAppFinishes() {
        page.closeAndroidApp()
        idle()
        assertTrue(activity.isFinishing)
    }

    /**
     * Grants or refuses WRITE_SETTINGS for this app's uid through the shadow AppOpsManager; the
     * brightness calls change nothing without it.
     */
    private fun allowWriteSettings(allowed: Boolean) = shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /**
     * Throws SettingNotFoundException if the value was never written, so each test puts a value
     * first.
     */
    private fun brightness() = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    @Test
    fun brightnessDialogAsksOnceAndTheGrantSetsFullBrightness() {
        // Refused, so the bridge has to ask through its dialog.
        allowWriteSettings(false)
        val json = """{"headline":"Brighter codes","copyText":"Allow settings?","cancelButton":"Later","submitButton":"Allow"}"""
        // The page's calls arrive on the bridge's own thread, not the main thread.
        thread { repeat(2) { page.showBrightnessPermissionInfo(json) } }.join()
        idle()
        // Two calls but only one dialog: the bridge does not stack a second prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Brighter codes", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Allow settings?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Allow opens the system write-settings screen for this package and waits for a result
        // under REQUEST_CODE_WRITE_SYSTEM.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_WRITE_SYSTEM, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.action)
        assertEquals("package:world.frs.booking.android", request.intent.dataString)

        // Start at 80 so the jump to 255 can be seen.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80)
        allowWriteSettings(true)
        // Even a cancelled result gives full brightness once the grant is in place, so the
        // activity goes by the grant, not by the result code.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(255, brightness())
    }

    @Test
    fun maximizeThenRestoreBrightnessOnlyWithTheGrant() {
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80)
        // Without the grant the value stays at 80.
        allowWriteSettings(false)
        page.maximizeBrightness()
        assertEquals(80, brightness())

        allowWriteSettings(true)
        // With the grant, brightness goes to the 255 maximum and the mode is switched to manual.
        page.maximizeBrightness()
        assertEquals(255, brightness())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        // Restore brings back the 80 that was set before maximizing.
        page.restoreBrightness()
        assertEquals(80, brightness())
    }

    @Test
    fun reviewPromptLaunchesOnMainActivity() {
        page.openReviewPrompt()
        idle()
        // The review stub only logs, so its log line naming the launching activity shows the flow
        // ran on MainActivity.
        assertTrue(ShadowLog.getLogsForTag("ReviewManager").any { it.msg.endsWith("on MainActivity") })
    }

    @Test
    fun licenceScreenListsTheLibrariesAndCloses() {
        page.openLicenceInformation()
        // Robolectric does not launch the started activity itself, so it is built here from the
        // intent the bridge started.
        val licence = Robolectric.buildActivity(LicenseActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val toolbar = licence.findViewById<Toolbar>(com.mikepenz.aboutlibraries.R.id.toolbar)!!
        assertEquals(R.drawable.ic_close, shadowOf(toolbar.navigationIcon).createdFromResId)
        // The library's toolbar is restyled with the close icon and the primary colour as
        // background.
        assertEquals(ContextCompat.getColor(licence, R.color.colorPrimary), (toolbar.background as ColorDrawable).color)

        val list = licence.findViewById<RecyclerView>(com.mikepenz.aboutlibraries.R.id.cardListView)!!
        // The library list fills in off the main thread, so poll for up to 20 seconds, idling the
        // looper every 50 ms so posted updates land.
        val deadline = System.currentTimeMillis() + 20_000
        while (list.adapter!!.itemCount < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(list.adapter!!.itemCount > 1)
        // The close icon finishes the licence screen.
        licence.onOptionsItemSelected(home)
        assertTrue(licence.isFinishing)
    }
}
