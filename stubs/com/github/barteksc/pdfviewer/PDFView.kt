// Stand-in for the PDF viewer, whose renderer is a native library built for Android only: it reads
// the document with PDFBox and keeps its pages, but draws nothing.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import java.io.InputStream
import org.apache.pdfbox.Loader

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    @Volatile
    var pageCount = 0
        private set

    fun fromStream(stream: InputStream) = Configurator(stream)

    inner class Configurator(private val stream: InputStream) {
        /** Reads the document off the main thread, as the real viewer decodes it in the background. */
        fun load() = Thread {
            try {
                Loader.loadPDF(stream.use { it.readBytes() }).use { pageCount = it.numberOfPages }
            } catch (e: Exception) {
                Log.e("PDFView", "load failed", e)
            }
        }.start()
    }
}
