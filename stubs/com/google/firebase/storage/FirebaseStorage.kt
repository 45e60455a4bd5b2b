// Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served here): a path names
// a file under the folder that the system property stub.storage names (default: stubs/data/storage).
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor() {
    val reference = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage()
    }
}

class StorageReference internal constructor(private val path: String) {
    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /** The whole file, or a failure when there is none or it is larger than maxDownloadSizeBytes. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        val file = File(System.getProperty("stub.storage", "stubs/data/storage"), path)
        // The task comes back already complete, failing with a plain FileNotFoundException or
        // IOException; the real one completes later and fails with a StorageException.
        return when {
            !file.isFile -> Tasks.forException(FileNotFoundException("No file at $path"))
            file.length() > maxDownloadSizeBytes ->
                Tasks.forException(IOException("$path has ${file.length()} bytes, more than $maxDownloadSizeBytes"))
            else -> Tasks.forResult(file.readBytes())
        }
    }
}
