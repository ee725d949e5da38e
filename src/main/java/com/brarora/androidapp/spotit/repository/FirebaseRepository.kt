/*
 * Builds LiveData views over paths in the Firebase Realtime Database, where spots sit under
 * spots/<uuid> and their comments under comments/<spotUUID>/<commentUUID>, apart from the spot
 * node. Each getter picks one child reference and wraps it, with a Jackson TypeReference naming
 * the target type, in a new FirebaseLiveData. Repeated calls give separate objects for the same
 * path.
 */
package com.brarora.androidapp.spotit.repository

import android.arch.lifecycle.LiveData
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.model.internalData.FirebaseLiveData
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class FirebaseRepository {
    companion object {
        const val SPOTS_TABLE = "spots"
        const val COMMENTS_TABLE = "comments"
    }

    private var databaseReference : DatabaseReference

    init {
        // Root of the default database instance; every getter builds its path from here.
        databaseReference = FirebaseDatabase.getInstance().reference

    }

    fun getLiveSpots() : LiveData<Map<String, Spot>> {
        // The anonymous subclass keeps the full generic type Map<String, Spot>, which a plain
        // class literal would lose to erasure.
        val typeReference = object :TypeReference<Map<String, Spot>>() {}
        return FirebaseLiveData(databaseReference.child(SPOTS_TABLE), typeReference)
    }

    fun getLiveSpotData(uuid : String) : LiveData<Spot> {
        val typeReference = object : TypeReference<Spot>() {}
        return FirebaseLiveData(databaseReference.child(SPOTS_TABLE).child(uuid), typeReference)
    }

    fun getLiveSpotCommentCount(uuid : String) : LiveData<Int> {
        val typeReference = object : TypeReference<Int>() {}
        // Reads one spot's stored comment_count field, e.g. spots/abc/comment_count, rather than
        // counting entries under comments/abc.
        return FirebaseLiveData(databaseReference.child(SPOTS_TABLE).child(uuid).child("comment_count"), typeReference)
    }

    fun getLiveCommentsData(spotUUID : String) : LiveData<Map<String, Comment>> {
        val typeReference = object : TypeReference<Map<String, Comment>>() {}
        return FirebaseLiveData(databaseReference.child(COMMENTS_TABLE).child(spotUUID), typeReference)
    }

    fun getCommentLiveData(spotUUID: String, commentUUID : String) : LiveData<Comment> {
        val typeReference = object : TypeReference<Comment>() {}
        return FirebaseLiveData(databaseReference.child(COMMENTS_TABLE).child(spotUUID).child(commentUUID), typeReference)
    }
}
