/*
 * Holds the marker whose info window was last clicked, for MainActivity.
 */
package com.brarora.androidapp.spotit.ui.main

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import com.google.android.gms.maps.model.Marker

class MainViewModel(application: Application) : AndroidViewModel(application) {
    //Variables
    var lastMarker: Marker? = null
}
