/*
 * Holds the splash screen's permission step: checkPermissions either sends the user to
 * PermissionsActivity or, when both location permissions are already granted, waits for one
 * location fix, starts the tracking service and opens MainActivity. It works only through the
 * application context, so it keeps no reference to the activity, and every activity it starts
 * needs FLAG_ACTIVITY_NEW_TASK.
 */
package com.brarora.androidapp.spotit.ui.splashScreen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.support.v4.content.ContextCompat
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.permissions.PermissionsActivity
import com.brarora.androidapp.spotit.util.location.LocationManager
import enel.ro.enelcontracts.model.pattern.PairObserver

class SplashScreenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read by the splash activity to decide whether setup should schedule another run.
     */
    var isInitialized = false

    fun checkPermissions() {

        // Set before the check, so setup stops rescheduling even while the location fix is still
        // pending.
        isInitialized = true

        if (ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            permissionsGranted()
        } else {
            val permissionsIntent = Intent(getApplication(), PermissionsActivity::class.java)
            // Started from the application context, so a new task is required
            permissionsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            getApplication<Application>().startActivity(permissionsIntent)
        }
    }

    @SuppressLint("MissingPermission")
    private fun permissionsGranted() {

        val locationManager = LocationManager()
        locationManager.requestOneTimeLocation(getApplication(), object : PairObserver {
            override fun <T : Any?> ping(returnCode: String, data: T?) {
                // The cast needs a non-null Location delivered by the callback.
                GlobalFields.location = data as Location

                val locationServiceIntent = Intent(getApplication(), LocationTrackingService::class.java)
                getApplication<Application>().startService(locationServiceIntent)

                val mainIntent = Intent(getApplication(), MainActivity::class.java)
                // CLEAR_TASK removes the splash screen from the task, so Back from MainActivity
                // does not return to it.
                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                getApplication<Application>().startActivity(mainIntent)
            }
        })
    }

}
