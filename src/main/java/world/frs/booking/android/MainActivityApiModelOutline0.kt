/*
 * Inline helper that builds a NotificationChannel from id, name and importance; the no-argument m
 * does nothing.
 */
package world.frs.booking.android

import android.app.NotificationChannel

object MainActivityApiModelOutline0 {
    inline fun m(CHANNEL_ID: String, CHANNEL_NAME: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)

    inline fun m() {
    }
}
