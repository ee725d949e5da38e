/*
 * Builds a Spot from the typed description, the global location and the signed-in user, then
 * starts MakeSpotService to publish it. The spot travels as an intent extra, while the photo is
 * handed over through GlobalFields.photo.
 */
package com.brarora.androidapp.spotit.ui.makeSpot

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.content.Intent
import android.graphics.Bitmap
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import java.util.UUID

class MakeSpotViewModel(application: Application) : AndroidViewModel(application) {
    var photo: Bitmap? = null

    fun spotIt(description: String) {
        // Without a photo nothing is sent. GlobalFields.location and currentUser must be set, or
        // the !! below throws.
        if (photo == null) return
        val location = GlobalFields.location!!
        val spot = Spot()
        spot.latitude = location.latitude
        spot.longitude = location.longitude
        spot.message = description
        // This fresh uuid later names the storage files, the database keys and the locally saved
        // image.
        spot.uuid = UUID.randomUUID().toString()
        spot.poster_uuid = GlobalFields.currentUser!!.uid
        // This is set before startService because the service reads it in onStartCommand.
        GlobalFields.photo = photo

        Intent(getApplication(), MakeSpotService::class.java).also { intent ->
            intent.putExtra(RequestCodes.INTENT_DATA, spot)
            getApplication<Application>().startService(intent)
        }
    }
}
