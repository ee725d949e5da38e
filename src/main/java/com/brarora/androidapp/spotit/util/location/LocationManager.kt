package com.brarora.androidapp.spotit.util.location

import android.annotation.SuppressLint
import android.content.Context
import com.brarora.androidapp.spotit.storage.RequestCodes
import enel.ro.enelcontracts.model.pattern.PairObserver
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation

class LocationManager {
    /**
     * Asks for a single location fix and hands it to the observer with RequestCodes.success. The
     * caller must hold the location permissions.
     */
    @SuppressLint("MissingPermission")
    fun requestOneTimeLocation(context: Context, observer: PairObserver) {
        SmartLocation.with(context).location().oneFix().start(OnLocationUpdatedListener {
            observer.ping(RequestCodes.success, it)
        })
    }
}
