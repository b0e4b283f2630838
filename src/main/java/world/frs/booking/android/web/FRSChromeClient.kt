/*
 * Handles a page's requests to open a new window, based on the link the user last touched. PDF
 * links open in PdfActivity through an activity-result launcher, and other links go to whatever
 * app handles ACTION_VIEW. When PdfActivity returns RESULT_OK with ARG_HAS_ERROR set to true, the
 * page is told to show its error hint.
 */
package world.frs.booking.android.web

import android.any.TAG
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts

import world.frs.booking.android.MainActivity
import world.frs.booking.android.PdfActivity

class FRSChromeClient(activity: MainActivity, frsWebView: FRSWebview) : WebChromeClient() {

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so this client
     * has to be constructed during MainActivity's creation.
     */
    private val resultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null && data.hasExtra(PdfActivity.ARG_HAS_ERROR) && data.getBooleanExtra(PdfActivity.ARG_HAS_ERROR, false)) {
                frsWebView.showErrorHint()
            }
        }
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val hitTestResult = view.hitTestResult
        // For a touched link, extra holds its URL. It comes from the last hit element, not from
        // resultMsg.
        val url = hitTestResult.extra
        val context = view.context
        if (url != null) {
            // Only an exact lowercase or uppercase suffix matches: "a.pdf" and "A.PDF" open in
            // PdfActivity, but "a.Pdf" or "a.pdf?x=1" go to an external app.
            if (url.endsWith("pdf") || url.endsWith("PDF")) {
                val intent = Intent(view.context, PdfActivity::class.java).apply {
                    putExtra("url", url)
                }
                if (context != null) {
                    resultLauncher.launch(intent)
                }
            } else {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, e.toString())
                }
            }
        }

        // True is returned whether or not a link was found.
        return true
    }

}
