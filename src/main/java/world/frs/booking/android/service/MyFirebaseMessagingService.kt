/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a local
 * system notification, and logs each refreshed registration token. onMessageReceived hands the
 * notification part to sendNotification. sendNotification builds a tap intent back to MainActivity
 * marked with the PUSH_EXTRA extra, registers the channel on Android 8.0 and later, and posts the
 * notification.
 */
package world.frs.booking.android.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import world.frs.booking.android.MainActivity
import world.frs.booking.android.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived")

        // Data-only messages have no notification part, so they are logged and nothing visible is
        // shown.
        if (remoteMessage.notification != null) {
            sendNotification(remoteMessage.notification!!)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }

    private fun sendNotification(remoteNotification: RemoteMessage.Notification) {
        // CLEAR_TOP means that if MainActivity is already in the task, the activities above it are
        // closed and the intent goes to that instance.
        val intent = Intent(this, MainActivity::class.java).apply {
            // The key and the value are both PUSH_EXTRA, so a receiver can test for either one.
            putExtra(PUSH_EXTRA, PUSH_EXTRA)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A mutability flag is required when targeting Android 12 and later, and immutable stops
        // the system from altering this intent's extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(remoteNotification.title)
            .setContentText(remoteNotification.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating one again with the same ID only updates its
        // name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                getString(R.string.default_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Every push uses the fixed ID 0, so a new notification replaces the one already shown
        // instead of stacking beside it.
        notificationManager.notify(0, builder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
        /**
         * Extra key set on the tap intent, which MainActivity can check to tell a launch from a
         * notification.
         */
        val PUSH_EXTRA: String = "PUSH_EXTRA"
    }

}
