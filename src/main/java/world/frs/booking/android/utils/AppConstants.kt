/*
 * Holds the web app's base address, whose scheme and host FRSWebviewClient uses to decide which
 * links stay inside the app.
 */
package world.frs.booking.android.utils

class AppConstants {
    companion object {
        val url = "https://app.example/"
    }
}
