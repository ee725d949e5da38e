package com.brarora.androidapp.spotit.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * Saves, loads and deletes one PNG in a folder of the app's private files, such as
 * images/<uuid>.png for a spot kept until it can be uploaded.
 */
class ImageSaver(private val context: Context) {
    private var directoryName = "images"
    private var fileName = "image.png"

    fun setFileName(fileName: String): ImageSaver {
        this.fileName = fileName
        return this
    }

    fun setDirectoryName(directoryName: String): ImageSaver {
        this.directoryName = directoryName
        return this
    }

    fun save(bitmap: Bitmap) {
        val file = file()
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Returns null when no image was saved under this name.
     */
    fun load(): Bitmap? {
        val file = file()
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    fun deleteFile(): Boolean {
        return file().delete()
    }

    private fun file(): File {
        return File(File(context.filesDir, directoryName), fileName)
    }
}
