/*
 * Re-uploads a spot that was saved on the device. The spot id comes from the starting intent, and
 * the spot record and its PNG are loaded on a background thread. The work then runs as a chain of
 * callbacks: the large picture uploads first, its success starts the thumbnail upload, and that
 * success starts addSpot. addSpot fetches both download URLs, reverse-geocodes the spot's
 * coordinates, writes the spot and an opening comment, then deletes the local copy. Every failure
 * listener and the catch block call stopSelf, as does the final local cleanup.
 */
package com.brarora.androidapp.spotit.ui.makeSpot

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Location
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
import com.brarora.androidapp.spotit.util.location.BitmapUtils
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.FirebaseStorage
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import org.jetbrains.anko.doAsync
import java.io.ByteArrayOutputStream
import java.util.UUID

class ReuploadSpotService : Service() {

    /**
     * Returning null means clients cannot bind, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The extra must hold the spot id as a String, or the cast throws.
        val spotId = intent!!.getSerializableExtra(RequestCodes.INTENT_DATA) as String
        // SPOT_PUBLISHED goes out before any upload starts, so listeners hear it even when the
        // upload later fails.
        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        doAsync {
            val spot = SpotRepository(this@ReuploadSpotService).getSpot(spotId)
            // The file name "<uuid>.png" in "images" must match the one addSpot deletes after a
            // successful upload.
            val bitmap = ImageSaver(this@ReuploadSpotService)
                    .setFileName("${spot.uuid}.png")
                    .setDirectoryName("images")
                    .load()
            Log.e("Bitmap is null?", (bitmap == null).toString())
            // With no image file the service stops without uploading, and the spot stays in the
            // local repository.
            if (bitmap != null) uploadLargePicture(bitmap, spot) else stopSelf()
        }
        // The upload chain calls stopSelf when it ends. If the process dies before that, the system
        // restarts the service with this same intent.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * Scales bmp to the thumbnail bounds, compresses it to PNG and uploads it to "Thumb
     * Pictures/<uuid>.png". Success continues with addSpot.
     */
    private fun uploadThumbPicture(bmp: Bitmap, spot: Spot) {
        val storage = FirebaseStorage.getInstance()
        val thumbRef = storage.reference.child("Thumb Pictures/${spot.uuid}.png")
        val scaled = BitmapUtils.resizeBitmap(bmp, Constants.THUMB_MAX_WIDTH, Constants.THUMB_MAX_HEIGHT)
        val outStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.PNG, 100, outStream)
        val scaledBytes = outStream.toByteArray()
        // The scaled copy can be recycled here because only its byte array is uploaded.
        scaled.recycle()
        thumbRef.putBytes(scaledBytes)
                .addOnSuccessListener {
                    addSpot(spot)
                }.addOnFailureListener {
                    stopSelf()
                }
    }

    /**
     * Uploads bmp, scaled to the large bounds, to "Spot Pictures/<uuid>.png". The unscaled bmp is
     * kept so the thumbnail can be made from it after success.
     */
    private fun uploadLargePicture(bmp: Bitmap, spot: Spot) {
        val storage = FirebaseStorage.getInstance()
        val largeRef = storage.reference.child("Spot Pictures/${spot.uuid}.png")
        val scaled = BitmapUtils.resizeBitmap(bmp, Constants.LARGE_MAX_WIDTH, Constants.LARGE_MAX_HEIGHT)
        val outStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.PNG, 100, outStream)
        val scaledBytes = outStream.toByteArray()
        largeRef.putBytes(scaledBytes)
                .addOnSuccessListener {
                    uploadThumbPicture(bmp, spot)
                    // Recycling must come after uploadThumbPicture, which scales and compresses
                    // bmp before it returns.
                    bmp.recycle()
                }.addOnFailureListener {
                    stopSelf()
                }
    }

    /**
     * Nests three asynchronous steps: the large URL, then the thumb URL, then the address. Each
     * step only runs on the previous step's success.
     */
    private fun addSpot(spot: Spot) {
        val db = FirebaseDatabase.getInstance()
        val dbRef = db.getReference("spots")
        val commentRef = db.getReference("comments")

        val storageRef = FirebaseStorage.getInstance().reference
        // These paths must match the ones the upload methods write to, or the URL lookups fail.
        val largePicRef = storageRef.child("Spot Pictures/${spot.uuid}.png")
        val thumbPicRef = storageRef.child("Thumb Pictures/${spot.uuid}.png")

        largePicRef.downloadUrl
                .addOnCompleteListener {}
                .addOnSuccessListener {
                    spot.picture_url = it.toString()
                    thumbPicRef.downloadUrl
                            .addOnCompleteListener {}
                            .addOnSuccessListener {
                                spot.thumb_url = it.toString()

                                // The address is looked up at the spot's own place.
                                SmartLocation.with(this).geocoding()
                                        .reverse(Location("spot").apply { latitude = spot.latitude; longitude = spot.longitude }, object : OnReverseGeocodingListener {
                                            override fun onAddressResolved(original: Location?, results: MutableList<Address>?) {
                                                try {
                                                    // A null or empty result list throws here, so
                                                    // nothing is written and the catch stops the
                                                    // service.
                                                    spot.address = results!![0].getAddressLine(0) ?: ""

                                                    // setValue replaces the whole node, so the server
                                                    // timestamp must be written after it or it would be
                                                    // overwritten.
                                                    dbRef.child(spot.uuid).setValue(spot)
                                                    dbRef.child(spot.uuid).child("timestamp").setValue(ServerValue.TIMESTAMP)

                                                    // After the spot was uploaded, we can upload one basic comment
                                                    val comment = Comment()
                                                    comment.original_post = true
                                                    // A trailing space is appended, so a message "Hi" is
                                                    // stored as "Hi ".
                                                    comment.content = spot.message + " "
                                                    // A blank message still gets a comment, marked
                                                    // hidden.
                                                    comment.hidden = spot.message.trim() == ""
                                                    // A null current user throws into the catch after
                                                    // the spot itself has already been written.
                                                    comment.poster_uuid = GlobalFields.currentUser!!.uid
                                                    comment.spot_uuid = spot.uuid
                                                    comment.uuid = UUID.randomUUID().toString()

                                                    // Comments are keyed under comments/<spot
                                                    // uuid>/<comment uuid>.
                                                    commentRef.child(spot.uuid).child(comment.uuid).setValue(comment)
                                                    commentRef.child(spot.uuid).child(comment.uuid).child("timestamp").setValue(ServerValue.TIMESTAMP)

                                                    // The database writes are not awaited. Local
                                                    // deletion and stopSelf follow as soon as the writes
                                                    // are issued.
                                                    doAsync {
                                                        SpotRepository(this@ReuploadSpotService).removeItem(spot)
                                                        ImageSaver(this@ReuploadSpotService)
                                                                .setFileName("${spot.uuid}.png")
                                                                .setDirectoryName("images")
                                                                .deleteFile()
                                                        stopSelf()
                                                    }

                                                    // SPOT_SUCCESS is published before the background
                                                    // cleanup finishes.
                                                    GlobalFields.eventBus.publishEvent(Event.SPOT_SUCCESS)
                                                } catch (e: Exception) {
                                                    // Writes issued before the exception stay in the
                                                    // database. The local spot is kept.
                                                    Log.e("Error making spot!", e.message, e)
                                                    stopSelf()
                                                }
                                            }
                                        })
                            }
                            .addOnFailureListener {
                                stopSelf()
                            }
                }
                .addOnFailureListener {
                    stopSelf()
                }


    }

}
