/*
 * Reports whether the device has a connected network by asking ConnectivityManager for its active
 * network; no active network at all counts as offline.
 */
package com.brarora.androidapp.spotit.util

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {
    companion object {
        /**
         * Whether the device has a connected network right now.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }
}
