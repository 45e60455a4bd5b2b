// Part of the stand-in for com.github.barteksc:android-pdf-viewer: told the page count once a document is loaded.
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
