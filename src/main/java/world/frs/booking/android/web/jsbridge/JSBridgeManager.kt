/*
 * Carries out in native code the calls that JSInterface receives from page JavaScript. Ready and
 * back events go to FRSWebview through post. Top-bar changes go to the ActionBarToggleListener on
 * the main thread. The other calls open a dialog leading to the system write-settings page, the
 * license screen, brightness changes and the Play in-app review. onMaximizeBrightness saves the
 * current system brightness in currentBrightnessInt, and onRestoreBrightness reapplies it.
 * Restoring before any maximize applies the default of 100. Several methods cast the WebView
 * context to Activity or MainActivity, so the view must be hosted by one.
 */
package world.frs.booking.android.web.jsbridge

import android.annotation.SuppressLint
import android.any.TAG
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.mikepenz.aboutlibraries.LibTaskExecutor
import com.mikepenz.aboutlibraries.LibsBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import world.frs.booking.android.ActionBarToggleListener
import world.frs.booking.android.MainActivity
import world.frs.booking.android.utils.ScreenUtils
import world.frs.booking.android.web.FRSWebview

class JSBridgeManager(private val mWebView: FRSWebview): JSInterface.BridgeListener {

    /**
     * Set by the host. While it is null, onToggleTopBar launches a coroutine that does nothing.
     */
    var activity: ActionBarToggleListener? = null

    companion object {
        /**
         * Passed to ScreenUtils as the brightness level when the page asks for full brightness.
         */
        const val MAX_BRIGTHNESS = 255
    }

    /**
     * Only ever set to true here, because onBridgeReady ignores false.
     */
    var ready: Boolean = false
    /**
     * Holds the system brightness read by onMaximizeBrightness, so that onRestoreBrightness can
     * put it back.
     */
    var currentBrightnessInt: Int = 100
    /**
     * Limits the permission dialog to one showing per manager instance, on API 23 and above.
     */
    var alreadyAskForBrightnessPermission: Boolean = false

    override fun onBridgeReady(ready: Boolean) {
        // A false signal is dropped, so the WebView is never told the bridge went away.
        if (ready) {
            this.ready = ready
            // Bridge callbacks run off the UI thread, so WebView work is posted to it.
            mWebView.post {
                mWebView.onBridgeReady()
            }
        }
    }

    override fun onWebviewBackCalled() {
        mWebView.post {
            mWebView.onWebviewBackCalled()
        }
    }

    override fun onWebviewBackPressEnabled(enabled: Boolean) {
        mWebView.post {
            mWebView.onWebviewBackPressEnabled(enabled)
        }
    }

    override fun onToggleTopBar(data: TopBarVO?) {
        Log.v(TAG, "javaScript onToggleTopBar")
        CoroutineScope(Dispatchers.Main).launch {
            activity?.onToggleActionBar(data)
        }
    }

    @SuppressLint("InlinedApi")
    override fun onShowBrightnessPermissionInfo(context: Context, data: DeviceSettingsDialogVO) {
        // The dialog must be built on the main thread. Bridge calls arrive on a background thread.
        mWebView.post {
            // Settings.System.canWrite exists only from API 23. Below that both checks are
            // skipped, so the dialog appears on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(context) || alreadyAskForBrightnessPermission) {
                    return@post
                }
            }

            // Ask only once, sending the user to the system page for writing settings
            AlertDialog.Builder(context).apply {
                setPositiveButton(data.submitButton, DialogInterface.OnClickListener { d, i ->
                    val intent = Intent()
                    // ACTION_MANAGE_WRITE_SETTINGS is API 23+, which is why InlinedApi is
                    // suppressed. The "package:" URI opens this app's own entry.
                    intent.action = android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                    intent.data = Uri.parse("package:" + context.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    (context as Activity).startActivityForResult(intent, MainActivity.REQUEST_CODE_WRITE_SYSTEM)
                })

                // Cancel only dismisses the dialog.
                setNegativeButton(data.cancelButton) { d, i -> }
                setTitle(data.headline)
                setMessage(data.copyText)
                show()
                // Set right after show, so the flag is true whether the user accepts or cancels.
                alreadyAskForBrightnessPermission = true
            }
        }
    }

    override fun onOpenLiscence() {
        // Without a context, the request is silently ignored.
        mWebView.context?.let {
            LibsBuilder().withOwnLibsActivityClass(world.frs.booking.android.LicenseActivity::class.java)
                .withLicenseShown(true)
                .withShowLoadingProgress(true)
                .withAutoDetect(true)
                .withLibTaskExecutor(LibTaskExecutor.THREAD_POOL_EXECUTOR)
                .start(it)
        }
    }

    @Throws(Settings.SettingNotFoundException::class)
    override fun onMaximizeBrightness() {
        // Reads the live system value before overriding it. Settings.SettingNotFoundException
        // propagates to the JavaScript caller if the value is missing.
        currentBrightnessInt = Settings.System.getInt(
            mWebView.context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS
        )
        ScreenUtils.setScreenBrightness(mWebView.context as Activity, MAX_BRIGTHNESS)
    }

    override fun onRestoreBrightness() {
        ScreenUtils.setScreenBrightness(mWebView.context as Activity, currentBrightnessInt)
    }

    override fun onOpenReviewPrompt() {
        val context = mWebView.context
        context?.let {
            val manager = ReviewManagerFactory.create(context)
            // The request is asynchronous; the flow can only be launched from the completion
            // listener once ReviewInfo is available.
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    // The cast requires the WebView to be hosted by MainActivity.
                    val flow = manager.launchReviewFlow(context as MainActivity, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                    }
                } else {
                    // A failure is only logged; the page gets no feedback.
                    Log.d(TAG, "Error opening review prompmt: " + task.exception)
                }
            }
        }
    }
}
