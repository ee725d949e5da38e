/*
 * Process-wide mutable state kept in a companion object, so every caller reads and writes the same
 * values. It holds the signed-in user, the latest location, the chosen spot and photo, and the one
 * EventBus.
 */
package com.brarora.androidapp.spotit.storage

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.graphics.Bitmap
import android.location.Location
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.pattern.EventBus
import com.google.firebase.auth.FirebaseUser

class GlobalFields {
    companion object {
        var currentUser: FirebaseUser? = null
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var spotsLiveData: LiveData<List<Spot>>

        var location: Location? = null

        /**
         * LocationTrackingService posts here each time it sets location.
         */
        val liveLocation = MutableLiveData<Location>()

        var photo: Bitmap? = null
        var selectedSpot: Spot? = null

        /**
         * The single shared bus; observers subscribe here to get Event values.
         */
        val eventBus = EventBus()
    }
}
