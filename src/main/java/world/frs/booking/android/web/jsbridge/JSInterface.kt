/*
 * Exposes the methods the page's JavaScript may call on the WebView. Each method logs the call,
 * parses any JSON argument with Gson and forwards it to the registered BridgeListener. Until
 * setBridgeListener supplies a listener, every call is a no-op. The constructor's context is
 * passed to the dialog callback.
 */
package world.frs.booking.android.web.jsbridge

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import java.util.EventListener

class JSInterface(private val mContext: Context) {

    /**
     * Native actions the bridge can trigger, implemented by JSBridgeManager.
     */
    interface BridgeListener: EventListener {
        fun onBridgeReady(ready: Boolean)
        fun onWebviewBackCalled()
        fun onWebviewBackPressEnabled(enabled: Boolean)
        /**
         * The default of null is what removeNativeTopBar sends to ask for the bar to be removed.
         */
        fun onToggleTopBar(data: TopBarVO? = null)
        fun onShowBrightnessPermissionInfo(context: Context, data: DeviceSettingsDialogVO)
        fun onOpenLiscence()
        @Throws(Settings.SettingNotFoundException::class)
        fun onMaximizeBrightness()
        fun onRestoreBrightness()
        fun onOpenReviewPrompt()
    }

    /**
     * Null until setBridgeListener is called.
     */
    private var mBridgeListener: BridgeListener? = null

    private var TAG = JSInterface::class.java.simpleName
    private val mGson = Gson()

    @JavascriptInterface
    fun showBrightnessPermissionInfo(params: String) {
        Log.v(TAG, "javaScript showBrightnessPermissionInfo: params: $params")
        // The !! is reached only when a listener is set, because ?. skips evaluating arguments. If
        // Gson reads the params as null, it throws NullPointerException.
        val vo: DeviceSettingsDialogVO? = mGson.fromJson(params, DeviceSettingsDialogVO::class.java)
        mBridgeListener?.onShowBrightnessPermissionInfo(mContext, vo!!)
    }

    @JavascriptInterface
    fun addNativeTopBar(params: String) {
        Log.v(TAG, "javaScript addNativeTopBar: params: $params")
        val vo = mGson.fromJson<TopBarVO>(params, TopBarVO::class.java)
        mBridgeListener?.onToggleTopBar(vo)
    }

    @JavascriptInterface
    fun removeNativeTopBar() {
        Log.v(TAG, "javaScript removeNativeTopBar")
        // Calling with no argument passes null, which signals removal.
        mBridgeListener?.onToggleTopBar()
    }

    @JavascriptInterface
    fun closeAndroidApp() {
        Log.v(TAG, "closeAndroidApp")
        // Closing the app is delegated to the WebView's back handling.
        mBridgeListener?.onWebviewBackCalled()
    }

    @JavascriptInterface
    fun backPressEnabled(params: String) {
        Log.v(TAG, "javaScript backPress")
        val vo = mGson.fromJson(params, BridgeDataVO::class.java)
        // A missing or null "enabled" compares unequal to true. For example, {} gives false.
        mBridgeListener?.onWebviewBackPressEnabled(vo.enabled == true)
    }

    @JavascriptInterface
    fun openLicenceInformation() {
        Log.v(TAG, "javaScript openLicenceInformation")
        mBridgeListener?.onOpenLiscence()
    }

    @JavascriptInterface
    @Throws(Settings.SettingNotFoundException::class)
    fun maximizeBrightness() {
        Log.v(TAG, "javaScript maximizeBrightness")
        mBridgeListener?.onMaximizeBrightness()
    }

    @JavascriptInterface
    fun restoreBrightness() {
        Log.v(TAG, "javaScript restoreBrightness")
        mBridgeListener?.onRestoreBrightness()
    }

    @JavascriptInterface
    fun openReviewPrompt() {
        Log.v(TAG, "javaScript openReviewPrompt")
        mBridgeListener?.onOpenReviewPrompt()
    }

    /**
     * Passing null detaches the listener and turns the bridge calls back into no-ops.
     */
    fun setBridgeListener(listener: BridgeListener?) {
        mBridgeListener = listener
    }
}
