/*
 * Checks where MainActivity's web view sends links and how PdfActivity shows, downloads and
 * reports a PDF. Each test gets a fresh activity and a local HTTP server on a free port; it serves
 * a two-page PDF built with PDFBox at /menu.pdf and a 404 for any other path, and it is stopped
 * after the test. New windows are opened by setting a hit-test result and calling the chrome
 * client's onCreateWindow, and any PdfActivity that starts is built by hand from its intent.
 */
package world.frs.booking.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import com.github.barteksc.pdfviewer.PDFView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowWebView
import world.frs.booking.android.web.FRSWebview

/** Where links open, and the PDF viewer with a PDF served on this machine. */
@RunWith(RobolectricTestRunner::class)
class LinkAndPdfTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<FRSWebview>(R.id.frs_webview)!!
    /**
     * Two blank pages, so the viewer's page count can be checked against a known 2.
     */
    private val twoPages = PDDocument().use { document ->
        repeat(2) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }
    /**
     * Port 0 lets the system choose a free port, which is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/menu.pdf"
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) twoPages.size.toLong() else -1)
            // Closing the body ends the exchange even when nothing is written.
            exchange.responseBody.use { if (found) it.write(twoPages) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper in between so results posted
     * from the loading thread are applied, then fails if the condition is still false.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /** The page opens a new window on the link; the started PdfActivity, if any, is built. */
    private fun openWindow(url: String): Pair<Intent, PdfActivity>? {
        // The new-window handler takes its link from the hit-test result, so an anchor with this
        // URL is set first.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))
        val started = shadowOf(activity).nextStartedActivityForResult
        // Returns null when the link started something other than PdfActivity.
        if (started.intent.component?.className != PdfActivity::class.java.name) return null
        assertEquals(url, started.intent.getStringExtra("url"))
        return started.intent to Robolectric.buildActivity(PdfActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun mailPhoneWhatsAppAndOtherHostsOpenOutsideAppLinksStay() {
        val client = shadowOf(webView).webViewClient
        // Drops activities started during setup, so each nextStartedActivity below belongs to one
        // link.
        shadowOf(activity).clearNextStartedActivities()
        // Mail, phone, WhatsApp and foreign hosts each leave the app as an ACTION_VIEW intent with
        // the link as its data.
        for (link in listOf("mailto:desk@app.example", "tel:+4930123456", "https://wa.me/4930123456", "https://elsewhere.example/x")) {
            assertTrue(link, client.shouldOverrideUrlLoading(webView, link))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
        // A link on the app's own host is also claimed, but it is loaded in the web view and
        // nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/booking/7"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("https://app.example/booking/7", shadowOf(webView).lastLoadedUrl)

        // With activity checking on, starting an intent that no app resolves throws, yet the
        // mailto link still returns true, so the missing app does not crash the client.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@app.example"))
    }

    @Test
    fun pdfLinkShowsThePdfWhichDownloadsAndCloses() {
        val (_, pdf) = openWindow("$base/menu.pdf")!!
        val pdfView = pdf.findViewById<PDFView>(R.id.pdfView)!!
        // The PDF is read on a background thread, so wait until both pages are known.
        waitFor { pdfView.pageCount == 2 }

        // Download hands the same URL to DownloadManager with the public Downloads folder and the
        // URL's file name as destination.
        assertTrue(shadowOf(pdf).clickMenuItem(R.id.download))
        val request = shadowOf(shadowOf(pdf.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse("$base/menu.pdf"), request.uri)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(Uri.fromFile(File(downloads, "menu.pdf")), request.destination)

        // Closing returns RESULT_OK with ARG_HAS_ERROR false; the default here is true, so a
        // missing extra would fail.
        pdf.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(pdf.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).resultCode)
        assertFalse(shadowOf(pdf).resultIntent.getBooleanExtra(PdfActivity.ARG_HAS_ERROR, true))

        // An HTML link is not a PDF, so it opens outside the app as a view intent.
        assertNull(openWindow("$base/menu.html"))
        assertEquals("$base/menu.html", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity.application).checkActivities(true)
        // With no app able to take the link, onCreateWindow still returns true instead of
        // crashing.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))
    }

    @Test
    fun pdfThatCannotBeOpenedFinishesWithAnErrorForThePage() {
        val (request, pdf) = openWindow("$base/gone.pdf")!!
        // The 404 makes the load fail, and PdfActivity finishes on its own.
        waitFor { pdf.isFinishing }
        // Feeding its result back to MainActivity makes the page receive the appErrorInNativeApp
        // event.
        shadowOf(activity).receiveResult(request, shadowOf(pdf).resultCode, shadowOf(pdf).resultIntent)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'appErrorInNativeApp'"))
    }
}
