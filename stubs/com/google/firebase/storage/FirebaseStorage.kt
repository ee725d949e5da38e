/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served here), written
 * from the app's calls: uploaded bytes are kept in a folder on this machine, and a download URL is
 * the file: URI of the kept bytes. Tasks are the real ones of play-services-tasks.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor(private val root: File) {
    val reference: StorageReference
        get() = StorageReference(root, "")

    companion object {
        private val instance = FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val root: File, private val path: String) {
    fun child(pathString: String): StorageReference {
        return StorageReference(root, if (path.isEmpty()) pathString else "$path/$pathString")
    }

    fun putBytes(bytes: ByteArray): Task<StorageReference> {
        val file = File(root, path)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return Tasks.forResult(this)
    }

    /**
     * Fails when nothing was uploaded at this path.
     */
    val downloadUrl: Task<Uri>
        get() {
            val file = File(root, path)
            return if (file.isFile) Tasks.forResult(Uri.fromFile(file))
            else Tasks.forException(Exception("Object does not exist at location: $path"))
        }
}
