// Stand-in for the PDF view of com.github.barteksc:android-pdf-viewer (not served here), not a renderer:
// it keeps the document it is given, counts its pages and reports them, on the main looper, once loaded.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var document: ByteArray? = null

    fun fromBytes(bytes: ByteArray) = Configurator(bytes)

    inner class Configurator internal constructor(private val bytes: ByteArray) {
        private var onLoad: OnLoadCompleteListener? = null

        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }

        fun load() {
            document = bytes
            // Each page of a PDF is an object of /Type /Page (the tree above them is /Type /Pages).
            val pages = Regex("/Type\\s*/Page(?!s)").findAll(String(bytes, Charsets.ISO_8859_1)).count()
            // Any bytes load, with 0 pages when none are found; the library fails to load a
            // document it cannot open.
            Handler(Looper.getMainLooper()).post { onLoad?.loadComplete(pages) }
        }
    }
}
