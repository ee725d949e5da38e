/*
 * Publishes a new spot from a started service. The spot arrives serialized in the intent, the
 * photo arrives through a shared global field, and the photo is first shrunk to the large size
 * limits. When the network is up, a chain of callbacks uploads the large picture, then a
 * thumbnail, then resolves both download URLs and a reverse-geocoded address, and only then writes
 * the spot and its first comment to the realtime database. A failed step hands the same large
 * bitmap to saveForReupload, which stores the image and spot locally. Both the success path and
 * that fallback stop the service, and progress is reported on the global event bus.
 */
package com.brarora.androidapp.spotit.ui.makeSpot

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.util.Log
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.pattern.Event
import com.brarora.androidapp.spotit.storage.Constants
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.brarora.androidapp.spotit.util.ImageSaver
import com.brarora.androidapp.spotit.util.NetworkUtils
import com.brarora.androidapp.spotit.util.location.BitmapUtils
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.FirebaseStorage
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.jetbrains.anko.doAsync

class MakeSpotService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent must not be null and must hold a Spot under INTENT_DATA, and
        // GlobalFields.photo must already be set, or these two lines throw.
        val spot = intent!!.getSerializableExtra(RequestCodes.INTENT_DATA) as Spot
        val bitmap = BitmapUtils.resizeBitmap(GlobalFields.photo!!, Constants.LARGE_MAX_WIDTH, Constants.LARGE_MAX_HEIGHT)

        if (NetworkUtils.isNetworkAvailable(this)) {
            // SPOT_PUBLISHED fires before any upload finishes. SPOT_SUCCESS or
            // SPOT_SAVE_FOR_REPUBLISH follows from the async chain, which then stops the service.
            GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
            doAsync {
                uploadLargePicture(bitmap, spot)
            }
        } else {
            saveForReupload(bitmap, spot)
        }

        // With START_NOT_STICKY the system does not recreate a killed service unless start intents
        // are pending, so onStartCommand does not get a null intent from a restart.
        return Service.START_NOT_STICKY
    }

    private fun uploadThumbPicture(bmp: Bitmap, spot: Spot) {
        val storage = FirebaseStorage.getInstance()
        val ref = storage.reference.child("Thumb Pictures/" + spot.uuid + ".png")
        // The thumbnail is scaled from the already-resized large bitmap.
        val bmpThumb = BitmapUtils.resizeBitmap(bmp, Constants.THUMB_MAX_WIDTH, Constants.THUMB_MAX_HEIGHT)
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val data = baos.toByteArray()
        // Only the thumbnail is recycled here, because addSpot or saveForReupload still needs the
        // large bitmap.
        bmpThumb.recycle()

        val uploadTask = ref.putBytes(data)
        // The full picture goes on, as the one to keep for re-upload if a later step fails.
        uploadTask.addOnSuccessListener {
            addSpot(bmp, spot)
        }.addOnFailureListener { exception ->
            saveForReupload(bmp, spot)
        }
    }

    private fun uploadLargePicture(bmp: Bitmap, spot: Spot) {
        val storage = FirebaseStorage.getInstance()
        // This path and the thumbnail path must match the ones addSpot rebuilds from the uuid to
        // fetch download URLs.
        val ref = storage.reference.child("Spot Pictures/" + spot.uuid + ".png")
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val data = baos.toByteArray()

        val uploadTask = ref.putBytes(data)
        uploadTask.addOnSuccessListener {
            uploadThumbPicture(bmp, spot)
        }.addOnFailureListener { exception ->
            saveForReupload(bmp, spot)
        }
    }

    // Resolves both picture URLs and the address, then writes the spot and its original-post comment
    private fun addSpot(bitmap: Bitmap, spot: Spot) {
        val db = FirebaseDatabase.getInstance()
        val spots = db.getReference("spots")
        val comms = db.getReference("comments")
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference

        val picRef = storageRef.child("Spot Pictures/" + spot.uuid + ".png")
        val picThumbRef = storageRef.child("Thumb Pictures/" + spot.uuid + ".png")
        // The empty complete listeners do nothing. The success listeners are nested, so the
        // thumbnail URL is only requested after the main URL is set, and geocoding only starts
        // after both are set.
        picRef.downloadUrl.addOnCompleteListener {
        }.addOnSuccessListener { uri ->
            spot.picture_url = uri.toString()
            picThumbRef.downloadUrl.addOnCompleteListener {
            }.addOnSuccessListener { uri ->
                spot.thumb_url = uri.toString()
                val geocoding = SmartLocation.with(this@MakeSpotService).geocoding()
                // GlobalFields.location must be non-null here. The database writes run later,
                // inside the geocoding callback.
                geocoding.reverse(GlobalFields.location!!, OnReverseGeocodingListener { location, list ->
                    try {
                        // An empty result list makes list[0] throw, which the catch turns into a
                        // local save. A null address line becomes an empty string.
                        spot.address = list[0].getAddressLine(0) ?: ""
                        spots.child(spot.uuid).setValue(spot)
                        // This second write replaces the timestamp field with the server's own
                        // time.
                        spots.child(spot.uuid).child("timestamp").setValue(ServerValue.TIMESTAMP)
                        val c = Comment()
                        c.original_post = true
                        c.content = spot.message + " "
                        // Blank messages give a hidden comment; for example, a message of "  "
                        // trims to "" and sets hidden to true.
                        c.hidden = spot.message.trim().equals("")
                        c.poster_uuid = GlobalFields.currentUser!!.uid
                        c.spot_uuid = spot.uuid
                        c.uuid = UUID.randomUUID().toString()
                        comms.child(spot.uuid).child(c.uuid).setValue(c)
                        comms.child(spot.uuid).child(c.uuid).child("timestamp").setValue(ServerValue.TIMESTAMP)
                        GlobalFields.eventBus.publishEvent(Event.SPOT_SUCCESS)
                        // The bitmap is recycled only on success; every failure path passes it to
                        // saveForReupload instead.
                        bitmap.recycle()
                        this@MakeSpotService.stopSelf()
                    } catch (e: Exception) {
                        Log.e("Error making spot!", e.message, e)
                        saveForReupload(bitmap, spot)
                    }
                })
            }.addOnFailureListener { exception ->
                saveForReupload(bitmap, spot)
            }
        }.addOnFailureListener { exception ->
            saveForReupload(bitmap, spot)
        }
    }

    /**
     * Announces the republish event at once, then on a background thread writes the bitmap as
     * "<uuid>.png" in the "images" directory, stores the spot in the local repository and stops
     * the service.
     */
    internal fun saveForReupload(bitmap: Bitmap, spot: Spot) {
        GlobalFields.eventBus.publishEvent(Event.SPOT_SAVE_FOR_REPUBLISH)
        doAsync {
            ImageSaver(this@MakeSpotService)
                    .setFileName("${spot.uuid}.png")
                    .setDirectoryName("images")
                    .save(bitmap)
            SpotRepository(this@MakeSpotService).insertItem(spot)
            this@MakeSpotService.stopSelf()
        }
    }
}
