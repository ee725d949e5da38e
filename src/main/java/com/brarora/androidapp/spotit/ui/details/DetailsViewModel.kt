/*
 * Backs the details screen of the spot held in GlobalFields.selectedSpot, exposing live spot data
 * and a live comment count, and writing ratings and comments to Firebase Realtime Database.
 * Ratings are stored as per-user flags at spots/<spot>/likes/<uid> or dislikes/<uid>, and comments
 * sit under comments/<spot>/<comment>. selectedSpot must be set before the ViewModel is created,
 * and currentUser before any write method runs, since both are force-unwrapped.
 */
package com.brarora.androidapp.spotit.ui.details

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.repository.FirebaseRepository
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import java.util.UUID

class DetailsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Nothing in this class reads or changes these flags.
     */
    var isLiked = false
    var isDisliked = false
    /**
     * Bound to the spot selected at construction; changing selectedSpot later does not retarget
     * this or currentCommentRef.
     */
    val spotLiveData = FirebaseRepository().getLiveSpotData(GlobalFields.selectedSpot!!.uuid)
    private val database = FirebaseDatabase.getInstance()
    private val spotsRef = database.getReference("spots")
    private val commentsRef = database.getReference("comments")
    val currentCommentRef = database.getReference("comments/${GlobalFields.selectedSpot!!.uuid}")

    val commentCountLiveData = FirebaseRepository().getLiveSpotCommentCount(GlobalFields.selectedSpot!!.uuid)

    fun like() {
        val currentSpot = GlobalFields.selectedSpot!!
        // Setting one flag and removing the opposite keeps a user in at most one of likes and
        // dislikes; the two are separate writes, not one atomic update.
        spotsRef.child(currentSpot.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .setValue(true)
        spotsRef.child(currentSpot.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun dislike() {
        val currentSpot = GlobalFields.selectedSpot!!
        spotsRef.child(currentSpot.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .setValue(true)
        spotsRef.child(currentSpot.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun removeRating() {
        val currentSpot = GlobalFields.selectedSpot!!
        // Removing both flags returns the user to unrated; removing a child that is absent does
        // nothing.
        spotsRef.child(currentSpot.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
        spotsRef.child(currentSpot.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun likeComment(comm: Comment) {
        // Same exclusive like/dislike scheme as spots, applied to comments/<spot>/<comment>.
        currentCommentRef.child(comm.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .setValue(true)
        currentCommentRef.child(comm.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun dislikeComment(comm: Comment) {
        currentCommentRef.child(comm.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .setValue(true)
        currentCommentRef.child(comm.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun removeCommentRating(comm: Comment) {
        currentCommentRef.child(comm.uuid).child("dislikes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
        currentCommentRef.child(comm.uuid).child("likes").child(GlobalFields.currentUser!!.uid)
                .removeValue()
    }

    fun createComment(content: String) {
        val spot = GlobalFields.selectedSpot!!
        val comment = Comment()
        comment.content = content
        comment.poster_uuid = GlobalFields.currentUser!!.uid
        comment.spot_uuid = spot.uuid
        // The random UUID serves as both the comment's database key and its uuid field.
        comment.uuid = UUID.randomUUID().toString()
        // setValue replaces the whole node, so the timestamp child must be written after the
        // object or it would be overwritten.
        commentsRef.child(spot.uuid).child(comment.uuid).setValue(comment)
        // The server fills in the creation time
        commentsRef.child(spot.uuid).child(comment.uuid).child("timestamp").setValue(ServerValue.TIMESTAMP)
    }

}
