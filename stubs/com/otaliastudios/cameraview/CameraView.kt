/*
 * Stand-in for CameraView 1.x (com.otaliastudios:cameraview is not served at the API the app uses).
 * A camera is a device, so this is a plain stand-in: a dark view that, once started, "captures" a
 * plain JPEG frame and hands it to the listeners on the main thread.
 */
package com.otaliastudios.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.ByteArrayOutputStream

class CameraView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var sessionType = SessionType.PICTURE
    private val listeners = mutableListOf<CameraListener>()
    private var started = false

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun destroy() {
        stop()
        listeners.clear()
    }

    fun addCameraListener(listener: CameraListener) {
        listeners.add(listener)
    }

    /**
     * Does nothing while the camera is not started.
     */
    fun capturePicture() {
        if (!started) return
        val frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.rgb(96, 144, 200))
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        Handler(Looper.getMainLooper()).post { listeners.toList().forEach { it.onPictureTaken(jpeg) } }
    }

    companion object {
        private const val FRAME_WIDTH = 800
        private const val FRAME_HEIGHT = 600
    }
}

open class CameraListener {
    open fun onPictureTaken(jpeg: ByteArray?) {
    }
}

enum class SessionType {
    PICTURE,
    VIDEO
}

object CameraUtils {
    interface BitmapCallback {
        fun onBitmapReady(bitmap: Bitmap?)
    }

    /**
     * Decodes off the main thread and calls back on it.
     */
    fun decodeBitmap(source: ByteArray?, callback: BitmapCallback) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val bitmap = source?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            mainHandler.post { callback.onBitmapReady(bitmap) }
        }.start()
    }
}
