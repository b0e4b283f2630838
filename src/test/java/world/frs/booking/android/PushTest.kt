/*
 * Covers the messaging service that turns notification pushes into system notifications, and what
 * MainActivity tells the page depending on how it was launched. launch builds a fresh MainActivity
 * from the given intent and returns its web view, whose shadow gives the last loaded URL and
 * evaluated script. Delayed page events are driven by the main looper's clock, which shows the
 * one-second wait after a page finishes and that only the first finish counts.
 */
package world.frs.booking.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import world.frs.booking.android.service.MyFirebaseMessagingService
import world.frs.booking.android.service.MyFirebaseMessagingService.Companion.PUSH_EXTRA
import world.frs.booking.android.utils.AppConstants
import world.frs.booking.android.web.FRSWebview

/** Pushes, launches from a push or an app link, and the push token. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * setClass only sets the component, so the caller's action, data and extras stay on the
     * intent.
     */
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
            .setup().get().findViewById<FRSWebview>(R.id.frs_webview)!!

    @Test
    fun notificationPayloadPostsNotificationZeroThatOpensTheApp() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Your booking", "Table for 2 at 19:00")))
        service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("Booking moved", "Table for 2 at 20:00")))

        // One notification, not two: both posts use the same id 0, so the second replaces the
        // first and its text is what remains.
        assertEquals(1, notifications.size())
        val posted = notifications.getNotification(0)
        assertEquals("Booking moved", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Table for 2 at 20:00", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
        assertEquals(service.getString(R.string.default_notification_channel_id), posted.channelId)
        // Auto-cancel removes the notification once it is tapped.
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // A tap reopens MainActivity carrying PUSH_EXTRA, which the next tests show is reported to
        // the page.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals(PUSH_EXTRA, opens.getStringExtra(PUSH_EXTRA))
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // A message without a notification part, like a data-only push, posts nothing.
        service.onMessageReceived(RemoteMessage(null))
        assertEquals(0, shadowOf(service.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun launchFromAPushTellsThePage() {
        // Either the app's own PUSH_EXTRA or a google.message_id extra marks a launch from a push.
        for (intent in listOf(Intent().putExtra(PUSH_EXTRA, PUSH_EXTRA), Intent().putExtra("google.message_id", "0:1"))) {
            val web = shadowOf(launch(intent))
            assertEquals(AppConstants.url, web.lastLoadedUrl)
            assertTrue(web.lastEvaluatedJavascript.contains("'appOpenedFromPushNotificationInNativeApp'"))
        }
        // A plain launch evaluates no script at all.
        assertNull(shadowOf(launch()).lastEvaluatedJavascript)
    }

    @Test
    fun firstPageFinishSendsThePushTokenOnce() {
        val webView = launch()
        val web = shadowOf(webView)
        web.webViewClient.onPageFinished(webView, AppConstants.url)
        // The token message waits one second after the page finishes: at 999 ms nothing has run,
        // at 1000 ms it has.
        looper.idleFor(Duration.ofMillis(999))
        assertNull(web.lastEvaluatedJavascript)
        looper.idleFor(Duration.ofMillis(1))
        // The stub token is made once per process, so reading it here gives the same value the
        // activity sent.
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertTrue(web.lastEvaluatedJavascript.contains("'appLoadedInNativeApp'"))
        assertTrue(web.lastEvaluatedJavascript.contains("firebaseInstanceId: '$token'"))

        // Marks the last script, so any second send would overwrite it; after another page finish
        // and 2 s it is still there.
        webView.evaluateJavascript("'page script'", null)
        web.webViewClient.onPageFinished(webView, AppConstants.url)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("'page script'", web.lastEvaluatedJavascript)
    }

    @Test
    fun appLinkReachesThePageQuotedAfterTheFirstPage() {
        // The quotes in the link check that it reaches the script escaped as a JSON string, not
        // pasted in raw.
        val link = "https://app.example/booking/7?ref=mail&note=\"vip\""
        val webView = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val web = shadowOf(webView)
        web.webViewClient.onPageFinished(webView, AppConstants.url)
        // idle runs only tasks already due, so the delayed app-link message has not fired yet.
        looper.idle()
        assertNull(web.lastEvaluatedJavascript)
        // Moving the clock one second makes the delayed message due, and runOneTask runs just that
        // task.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        looper.runOneTask()
        assertTrue(web.lastEvaluatedJavascript.contains("'appOpenedFromUrlInNativeApp'"))
        assertTrue(web.lastEvaluatedJavascript.contains("url: " + JSONObject.quote(link)))
        assertTrue(web.lastEvaluatedJavascript.contains("""note=\"vip\""""))
    }
}
