/*
 * Started service that feeds device location fixes into the app-wide GlobalFields store. Each
 * update sets the plain location field and posts the same fix to liveLocation for observers.
 */
package com.brarora.androidapp.spotit.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.brarora.androidapp.spotit.storage.GlobalFields
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation

class LocationTrackingService : Service() {

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SmartLocation.with(this).location().start(OnLocationUpdatedListener {
            GlobalFields.location = it
            // postValue may be called from any thread and hands the value to observers later on
            // the main thread.
            GlobalFields.liveLocation.postValue(it)
            Log.e("Loc", "Location Updated")
        })
        // If the system kills the service, it is recreated and onStartCommand runs again with a
        // null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // SmartLocation keeps one provider for this service, so this stops the updates started above.
        SmartLocation.with(this).location().stop()
    }
}
