/*
 * Decides which links stay in the webview and runs one-time start-up work after the first page
 * load. Links handed to external apps are mailto:, tel:, wa.me and any link whose scheme or host
 * differs from AppConstants.url. Matching links load in the view, through FRSWebview.loadUrl when
 * the view is an FRSWebview, so they carry its headers. After the first finished page and a
 * one-second delay, the page receives the Firebase instance ID token and any link from the
 * launching intent as events.
 */
package world.frs.booking.android.web

import android.any.TAG
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.net.URL

import world.frs.booking.android.utils.AppConstants

class FRSWebviewClient(var intent: Intent) : WebViewClient() {

    /**
     * Cleared on the first finished page, so setupPush and checkAppLink run once per client rather
     * than on every navigation.
     */
    var initial = true

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Log.d(TAG, "onLoadResource url: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (initial) {
            initial = false
            // Runs on the view's thread after 1000 ms. The events are sent only once, so page
            // listeners added later miss them.
            view?.postDelayed({
                setupPush(view)
                checkAppLink(view)
            }, 1000)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // These links go to an external app. If no app can handle them, nothing opens.
        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("https://wa.me")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, e.toString())
            }
            return true
        }
        // A link on the same host but with http instead of the base's https, or one on any other
        // host, opens externally.
        if (!isAppUrl(url)) {
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, e.toString())
            }
            return true
        }
        // Loading explicitly and returning true, rather than returning false, sends the request
        // through the view's loadUrl override and its headers.
        view.loadUrl(url)

        return true
    }

    private fun isAppUrl(url: String): Boolean {
        val base = Uri.parse(AppConstants.url)
        val target = Uri.parse(url)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true)
    }

    private fun checkAppLink(view: WebView) {
        // Only a launch intent that carries data, such as an opened link, produces the app-link
        // event.
        intent.data?.let {
            val url = URL(it.toString())
            (view as? FRSWebview)?.openFromAppLink(url)
        }
    }

    private fun setupPush(view: WebView) {
        // The listener is called on the main thread, which evaluateJavascript in
        // broadcastFirebaseId needs.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
            object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure nothing is sent to the page, and the delayed start-up work is not
                    // repeated.
                    if (!task.isSuccessful) {
                        Log.w(TAG, "getInstanceId failed", task.exception)
                        return
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    if (token != null) {
                        (view as? FRSWebview)?.broadcastFirebaseId(token)
                    }
                    Log.d(TAG, "token: $token")
                }
            })
    }

    companion object {
    }
}
