/*
 * Starts MainActivity the way the launcher does and checks its first state: theme, a hidden top
 * bar with no margin, the notification channel and permission request, and the web view's first
 * load with its headers, user agent and bridge. The printed line shows the loaded URL, headers and
 * user agent on the console when the test runs.
 */
package world.frs.booking.android

import android.Manifest
import android.app.NotificationManager
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.frs.booking.android.utils.AppConstants
import world.frs.booking.android.web.FRSWebview
import world.frs.booking.android.web.jsbridge.JSInterface

/** The app starts as the launcher starts it; the README's start command runs this test. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsTheAppWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<FRSWebview>(R.id.frs_webview)
        val web = shadowOf(webView)
        println("MainActivity loaded ${web.lastLoadedUrl} with ${web.lastAdditionalHttpHeaders}, user agent: ${webView.settings.userAgentString}")

        assertEquals(R.style.AppTheme, activity.themeResId)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(0, (webView.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertTrue(notifications.getNotificationChannel("fcm_fallback_notification_channel") != null)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        assertEquals(AppConstants.url, web.lastLoadedUrl)
        // The first load carries the app identifier and its build number as request headers.
        assertEquals(mapOf("X-FRSApp-Identifier" to "frs-app-android", "X-FRSApp-Build" to "33"), web.lastAdditionalHttpHeaders)
        // The app tag is appended to the default user agent, so only the end is checked.
        assertTrue(webView.settings.userAgentString.endsWith(" androidNativeApp/1.0.8"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(web.getJavascriptInterface("Android") is JSInterface)
    }
}
