package com.brarora.androidapp.spotit.util.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

class BitmapUtils {
    companion object {
        /**
         * Draws a drawable, such as a vector, at its own size into a bitmap for a map marker.
         */
        fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
            val drawable = ContextCompat.getDrawable(context, vectorResId)!!
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            drawable.draw(Canvas(bitmap))
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        /**
         * Scales the image down, keeping its aspect ratio, until it fits inside maxWidth x
         * maxHeight. An image that already fits keeps its size.
         */
        fun resizeBitmap(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            val scale = minOf(1f, maxWidth.toFloat() / image.width, maxHeight.toFloat() / image.height)
            val width = Math.max(1, Math.round(image.width * scale))
            val height = Math.max(1, Math.round(image.height * scale))
            return Bitmap.createScaledBitmap(image, width, height, true)
        }
    }
}
