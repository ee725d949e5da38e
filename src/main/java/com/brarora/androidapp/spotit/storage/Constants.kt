/*
 * Fixed app-wide values: the starting map zoom and the pixel bounds for thumbnail and large image
 * compression.
 */
package com.brarora.androidapp.spotit.storage

class Constants {
    companion object {
        const val INITIAL_ZOOM = 14f


        //Compressing Constants
        const val THUMB_MAX_WIDTH: Int = 500
        const val THUMB_MAX_HEIGHT: Int = 375

        const val LARGE_MAX_WIDTH: Int = 1920
        const val LARGE_MAX_HEIGHT: Int = 1200

    }
}
