/*
 * Shows a PDF from Firebase Storage for the Manga_Modal passed in the launching intent under
 * "modal". Its pdfFile names an object under "PDFs/", whose bytes are downloaded and handed to the
 * PDF viewer, and the loading label is hidden once rendering completes.
 */
package com.misalia.mtestbychanmyae

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.misalia.mtestbychanmyae.Modal.Manga_Modal
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.google.firebase.storage.FirebaseStorage

class MangaView : AppCompatActivity() {
    lateinit var modal: Manga_Modal
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manga_view)

        // The !! throws if the intent carries no "modal" extra, so the launching code must always
        // put one.
        modal = intent.getParcelableExtra("modal")!!

        val fbStorage = FirebaseStorage.getInstance()
        val storageRef = fbStorage.reference
        val pdfRef = storageRef.child("PDFs/${modal.pdfFile}")
        // Largest PDF download accepted, in bytes
        val MAX_PDF_BYTES: Long = 20000000

        // If the object is larger than this limit, the download fails and the failure listener
        // shows a toast instead.
        pdfRef.getBytes(MAX_PDF_BYTES).addOnSuccessListener {
            findViewById<PDFView>(R.id.pdfView).fromBytes(it).onLoad(OnLoadCompleteListener { findViewById<TextView>(R.id.tvLoading).visibility = View.GONE }).load()
        }.addOnFailureListener {
            // Handle any errors
            Toast.makeText(this,"Fail ${it.message}", Toast.LENGTH_SHORT).show()
        }

        // Back closes the activity.
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {finish()}
    }
}
