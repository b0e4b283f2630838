/*
 * Hosts an FRSWebview that loads AppConstants.url and receives toolbar, back and activity-result
 * events. onCreate sets the theme and installs and hides the toolbar. On Android 13+ it asks for
 * notification permission, then creates the push channel. After that it records whether the launch
 * came from a push, configures the web view and loads the start page, in that order. Web content
 * shows or hides the toolbar through onToggleActionBar. Showing stores a close URL and pushes the
 * web view down by the action bar height; hiding clears both. shouldSetScreenBrightness carries a
 * brightness request from onActivityResult to the next onResume.
 */
package world.frs.booking.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import world.frs.booking.android.service.MyFirebaseMessagingService
import world.frs.booking.android.utils.AppConstants
import world.frs.booking.android.utils.NotificationHelper
import world.frs.booking.android.utils.ScreenUtils
import world.frs.booking.android.web.FRSChromeClient
import world.frs.booking.android.web.FRSWebview
import world.frs.booking.android.web.FRSWebviewClient
import world.frs.booking.android.web.jsbridge.JSBridgeManager
import world.frs.booking.android.web.jsbridge.TopBarVO

class MainActivity : AppCompatActivity(), ActionBarToggleListener {

    /**
     * Set from TopBarVO.buttonUrl when the toolbar shows and cleared when it hides. The home
     * button loads it only if it is non-null.
     */
    private var targetUrlOnClose: String? = null

    private lateinit var frsWebView: FRSWebview

    /**
     * Computed once by checkPush from the launch intent and read by init, so checkPush must run
     * before init.
     */
    private var openViaPush: Boolean = false
    /**
     * Set when the write-settings request returns. onResume applies maximum brightness once and
     * clears the flag, but only when writing system settings is allowed.
     */
    private var shouldSetScreenBrightness = false

    /**
     * Registered during construction because result launchers must exist before the activity
     * starts. The granted flag is ignored.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _: Boolean ->
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the inflated layout and
        // toolbar.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        frsWebView = findViewById(R.id.frs_webview)

        setSupportActionBar(findViewById(R.id.toolbar))

        // This must follow setSupportActionBar, or supportActionBar is null and nothing is hidden.
        // The toolbar starts hidden with a zero web view margin.
        hideActionbar()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        }

        NotificationHelper(applicationContext).createPushChannel()


        checkPush()
        setupWebview(intent)
        init()
    }

    override fun onToggleActionBar(data: TopBarVO?) {
        if (data != null) {
            showActionbar(data)
        } else {
            hideActionbar()
        }
    }

    override fun onResume() {
        super.onResume()
        // Below Android 6.0 there is no check. From 6.0 on, the brightness change waits until
        // Settings.System.canWrite returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        ) {
            if (shouldSetScreenBrightness) {
                ScreenUtils.setScreenBrightness(this, JSBridgeManager.MAX_BRIGTHNESS)
                shouldSetScreenBrightness = false
            }
        }
    }

    private fun showActionbar(data: TopBarVO) {
        try {
            // The work is posted to the UI thread so that callers on other threads can show the
            // toolbar.
            runOnUiThread {
                val supportActionBar = supportActionBar
                if (supportActionBar != null) {
                    title = data.title.toString()
                    targetUrlOnClose = data.buttonUrl

                    supportActionBar.setDisplayHomeAsUpEnabled(true)
                    val icon = ContextCompat.getDrawable(this, R.drawable.ic_close)
                    icon?.setTint(ContextCompat.getColor(this, R.color.white))
                    supportActionBar.setHomeAsUpIndicator(
                        icon
                    )

                    supportActionBar.show()

                    val tv = TypedValue()
                    // The attribute is converted to pixels for the margin. For example, 56dp at
                    // display density 2.0 gives a top margin of 112 px.
                    if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        val actionBarHeight = TypedValue.complexToDimensionPixelSize(
                            tv.data,
                            resources.displayMetrics
                        )
                        updateWebViewMargin(actionBarHeight)
                    }
                }
            }
        } catch (e: Exception) {
            Log.v("supportActionBar", "" + e.message)
        }
    }


    /**
     * Hides the toolbar and clears its title and close URL. The web view margin goes back to 0 so
     * the page fills the space.
     */
    private fun hideActionbar() {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            title = ""
            targetUrlOnClose = null
            supportActionBar.hide()
            updateWebViewMargin(0)
        }
    }

    /**
     * Reassigning layoutParams makes the view lay out again. The cast requires the web view's
     * parent to supply MarginLayoutParams.
     */
    private fun updateWebViewMargin(newTopMargin: Int) {
        runOnUiThread {
            val params =
                frsWebView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = newTopMargin
            frsWebView.layoutParams = params
        }
    }

    private fun checkPush() {
        val bundle = intent.extras
        // && binds tighter than ||, so this reads as (extras exist and contain google.message_id)
        // or (the PUSH_EXTRA string is present).
        openViaPush = bundle != null
                // started from an FCM notification
                &&
                bundle.keySet() != null && bundle.keySet()!!.contains("google.message_id")
                // or started with the app's own push extra
                ||
                intent.extras?.getString(MyFirebaseMessagingService.PUSH_EXTRA) != null
    }

    private fun setupWebview(intent: Intent) {
        frsWebView.settings.javaScriptEnabled = true
        frsWebView.settings.domStorageEnabled = true
        frsWebView.settings.setSupportMultipleWindows(true);

        // The clients are attached here, before init calls loadUrl, so the first page load goes
        // through them.
        frsWebView.webViewClient = FRSWebviewClient(intent)
        frsWebView.webChromeClient = FRSChromeClient(this, frsWebView)
        frsWebView.activity = this
        frsWebView.setup()
    }

    private fun init() {
        val url: String = AppConstants.url
        frsWebView.loadUrl(url)

        // Runs after the start URL is queued, telling the web view that the launch came from a
        // push.
        if (openViaPush) {
            frsWebView.openFromPush()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v("", "onOptionsItemSelected onBackPressed ")
        if (item.itemId == android.R.id.home) {
            val targetUrlOnClose = this.targetUrlOnClose
            if (targetUrlOnClose != null) {
                frsWebView.loadUrl(targetUrlOnClose)
            }
            // Home is consumed even when there is no close URL, so it never falls through to
            // default up navigation.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        Log.v("", "onBackPressed")
        // The web view decides. If it allows back, the activity closes normally; otherwise the
        // press goes to the web view's own back handling.
        if (frsWebView.backPressAllowed) {
            super.onBackPressed()
        } else {
            frsWebView.backPress()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // PdfActivity always returns RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == PdfActivity.REQUEST_CODE) {
            if (data != null && data.hasExtra(PdfActivity.ARG_HAS_ERROR) && data.getBooleanExtra(
                    PdfActivity.ARG_HAS_ERROR,
                    false
                )
            ) {
                frsWebView.showErrorHint()
            }
        } else if (requestCode == REQUEST_CODE_WRITE_SYSTEM) {
            shouldSetScreenBrightness = true
            ScreenUtils.setScreenBrightness(this, JSBridgeManager.MAX_BRIGTHNESS)
        }
    }

    companion object {
        /**
         * This differs from PdfActivity.REQUEST_CODE, so onActivityResult can tell the two results
         * apart.
         */
        const val REQUEST_CODE_WRITE_SYSTEM = 1111
    }
}
