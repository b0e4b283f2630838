/*
 * A WebView subclass that connects a JavaScript bridge and talks to the web app by dispatching
 * custom DOM events on window. setup should run after activity is assigned, because it hands that
 * listener to the JSBridgeManager and exposes a JSInterface to page scripts. Every single-argument
 * loadUrl call adds two identifying request headers. For back handling, backPress tells the page
 * about the back button, while onWebviewBackCalled and onWebviewBackPressEnabled update
 * backPressAllowed.
 */
package world.frs.booking.android.web

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView

import java.net.URL

import org.json.JSONObject

import world.frs.booking.android.ActionBarToggleListener
import world.frs.booking.android.web.jsbridge.JSBridgeManager
import world.frs.booking.android.web.jsbridge.JSInterface
import android.any.TAG

class FRSWebview : WebView {

    private var bridgeManager: JSBridgeManager? = null
    private var webAppInterface: JSInterface? = null
    /**
     * Starts false and is changed only by onWebviewBackCalled and onWebviewBackPressEnabled.
     */
    var backPressAllowed = false
    /**
     * Copied into the bridge manager only inside setup, so assigning it later doesn't reach the
     * bridge.
     */
    var activity: ActionBarToggleListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    open fun setup() {
        bridgeManager = JSBridgeManager(this)
        webAppInterface = JSInterface(context)
        webAppInterface?.let { jsInterface ->
            jsInterface.setBridgeListener(bridgeManager)
            bridgeManager?.let { jsBridgeManager ->
                jsBridgeManager.activity = activity
            }
            // Page scripts reach the interface as window.Android, and only its methods annotated
            // with @JavascriptInterface are callable.
            addJavascriptInterface(jsInterface, "Android")
        }

        // This is a static switch, so it turns off remote debugging for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false)
        // The appended marker lets the page detect that it is running inside the native app.
        settings.userAgentString = settings.userAgentString + " androidNativeApp/1.0.8"
    }

    /**
     * The extra headers go only with this top-level request, not with the page's subresources.
     */
    override fun loadUrl(url: String) {
        val extraHeaders = HashMap<String, String>()
        extraHeaders["X-FRSApp-Identifier"] = "frs-app-android"
        extraHeaders["X-FRSApp-Build"] = "33"
        super.loadUrl(url, extraHeaders)
    }

    open fun onBridgeReady() {}
    /**
     * The flag is set first so that it is already true when onBackPressed runs and any handler
     * checks it.
     */
    open fun onWebviewBackCalled() {
        backPressAllowed = true
        (context as Activity).onBackPressed()
    }

    open fun onWebviewBackPressEnabled(enabled: Boolean) {
        backPressAllowed = enabled
    }

    /**
     * Runs asynchronously. The callback gets the script's JSON result, which here is "null"
     * because the function returns nothing.
     */
    open fun backPress() {
        this.evaluateJavascript(
            """(function() {
var androidBackButtonClickedEvent = new CustomEvent('androidBackButtonClicked')
window.dispatchEvent(androidBackButtonClickedEvent); })();""") { result ->
            Log.d(TAG, "androidBackJavascriptCallback: $result")
        }
    }

    open fun openFromPush() {
        this.evaluateJavascript(
            """(function() {
var appOpenedFromPushNotificationInNativeAppEvent = new CustomEvent('appOpenedFromPushNotificationInNativeApp')
window.dispatchEvent(appOpenedFromPushNotificationInNativeAppEvent); })();""") { result ->
            Log.d(TAG, "openFromPushJavascriptCallback: $result")
        }
    }

    /**
     * The id is placed inside single quotes as is and reaches the page as
     * detail.firebaseInstanceId.
     */
    open fun broadcastFirebaseId(id: String) {
        this.evaluateJavascript(
            """ (function () {
            var appLoadedInNativeAppEvent = new CustomEvent('appLoadedInNativeApp', {
            detail: {
                firebaseInstanceId: '$id'
        }
        });
            window.dispatchEvent(appLoadedInNativeAppEvent);
        })();""") { result ->
            Log.d(TAG, "broadcastFirebaseId: $result")
        }
    }

    open fun openFromAppLink(url: URL) {
        // The link comes from outside the app, so it is passed as an escaped JS string literal
        this.evaluateJavascript(
            """ (function () {
            var appOpenedFromUrlInNativeAppEvent = new CustomEvent('appOpenedFromUrlInNativeApp', {
            detail: {
                url: ${JSONObject.quote(url.toString())}
        }
        });
            window.dispatchEvent(appOpenedFromUrlInNativeAppEvent);
        })();""") { result ->
            Log.d(TAG, "openAppFromAppLink: $url")
        }
    }

    /**
     * Called by FRSChromeClient when PdfActivity reports an error.
     */
    open fun showErrorHint() {
        this.evaluateJavascript(
            """(function() {
var appErrorInNativeAppEvent = new CustomEvent('appErrorInNativeApp')
window.dispatchEvent(appErrorInNativeAppEvent); })();""") { result ->
            Log.d(TAG, "appErrorInNativeAppEvent called")
        }
    }

}
