/*
 * Shows a PDF read from the "url" intent extra and reports back to its caller whether loading
 * failed. onCreate opens the URL stream on the IO dispatcher, then passes it to PDFView on the
 * main thread. If the stream cannot be opened, it sets hasError and finishes. finish always
 * attaches hasError to a RESULT_OK result, which MainActivity reads in onActivityResult. The
 * download menu item passes the same URL to DownloadManager.
 */
package world.frs.booking.android

import android.any.TAG
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfActivity : AppCompatActivity() {
    private var url: String = ""
    private var hasError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.PDFTheme)
        super.getActionBar()?.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_pdf)
        super.onCreate(savedInstanceState)

        val pdfView: PDFView = findViewById(R.id.pdfView)
        // The caller must supply a non-null String under "url"; otherwise this cast throws.
        this.url = this.intent.extras?.get("url") as String
        CoroutineScope(Dispatchers.Main).launch {
            val input: InputStream? = getInputStream(url)
            if (input != null) {
                pdfView.fromStream(input).load()
            } else {
                this@PdfActivity.hasError = true;
                finish()
            }
        }
    }

    /**
     * Any exception while opening the stream is logged and turned into null, which sends onCreate
     * down the error path.
     */
    private suspend fun getInputStream(url: String): InputStream? = withContext(Dispatchers.IO) {
        return@withContext try {
            URL(url).openStream()
        } catch (e: Exception) {
            Log.e(TAG, e.toString());
            null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pdf_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.download -> {
                saveFile()
                true
            }
            android.R.id.home -> { // back button
                this.finish();
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every way out, whether up, load error or back, passes through here, so the caller always
     * receives hasError.
     */
    override fun finish() {
        val returnIntent = Intent()
        returnIntent.putExtra(ARG_HAS_ERROR, hasError)
        setResult(Activity.RESULT_OK, returnIntent);
        super.finish()
    }

    private fun saveFile() {
        val request = DownloadManager.Request(Uri.parse(url))
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        // The file name is guessed from the URL and its extension; for example, a URL ending in
        // report.pdf saves as report.pdf in Downloads.
        val fileName = URLUtil.guessFileName(url, null, extension)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        )
        val manager =
            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    companion object {
        /**
         * MainActivity checks this value in onActivityResult.
         */
        const val REQUEST_CODE = 1234
        /**
         * Intent extra key for the boolean error flag that finish returns.
         */
        const val ARG_HAS_ERROR = "hasError"
    }
}
