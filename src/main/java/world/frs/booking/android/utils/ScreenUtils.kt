/*
 * Writes the system-wide screen brightness, first switching brightness mode to manual so that
 * automatic brightness doesn't override the value. It acts only on Android 6.0 and later, when the
 * app may write system settings and the activity is a MainActivity. Otherwise it does nothing.
 */
package world.frs.booking.android.utils

import android.app.Activity
import android.os.Build
import android.provider.Settings

import world.frs.booking.android.MainActivity

object ScreenUtils {

    /**
     * The brightness value goes straight into SCREEN_BRIGHTNESS, which takes 0 to 255.
     */
    fun setScreenBrightness(context: Activity, brightness: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                (context as? MainActivity)?.runOnUiThread {
                    Settings.System.putInt(
                        context.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    Settings.System.putInt(
                        context.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS, brightness)
                }
            }
        }
    }

}
