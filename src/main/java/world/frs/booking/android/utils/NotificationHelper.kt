/*
 * Registers a high-importance notification channel with lights, vibration, a badge and the default
 * notification sound. It does this only on Android 8.0 or later, because channels don't exist
 * below that. channelExists and canUseNotificationChannel gate createPushChannel, so an existing
 * channel with this ID is left untouched.
 */
package world.frs.booking.android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.content.ContextCompat

import world.frs.booking.android.R

class NotificationHelper(private val context: Context) {

    /**
     * The system keys channels by this string, so changing it creates a separate channel and
     * leaves the old one in the system settings.
     */
    private val channelId = "fcm_fallback_notification_channel"
    private val channelName = context.getString(R.string.fcm_fallback_notification_channel_label)
    private val notificationManager by lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val sound: Uri by lazy { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) }

    /**
     * Answers true below API 26 so that callers see nothing to create on releases without
     * channels.
     */
    private fun channelExists(): Boolean {
        return if (!canUseNotificationChannel()) {
            true
        } else notificationManager.getNotificationChannel(channelId) != null
    }

    /**
     * After a channel exists, the app can't change its importance, lights, vibration or sound.
     * These settings take effect only for a channel that hasn't been created yet under this ID.
     */
    fun createPushChannel() {
        if (canUseNotificationChannel() && !channelExists() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel(channelId) == null) {
            // USAGE_NOTIFICATION plays the channel sound through the notification volume stream.
            val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = ContextCompat.getColor(context, R.color.colorPrimary)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.importance = NotificationManager.IMPORTANCE_HIGH
            channel.setSound(sound, attributes)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun canUseNotificationChannel(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

}
