/*
 * Turns a Firebase Realtime Database reference into LiveData of type T. A listener is attached
 * only while something observes, and each data snapshot is converted by Jackson into T and
 * published. Between observers the last value stays but no updates arrive.
 */
package com.brarora.androidapp.spotit.model.internalData

import android.arch.lifecycle.LiveData
import android.util.Log

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class FirebaseLiveData<T>(private val ref: DatabaseReference, typeReference: TypeReference<T>) : LiveData<T>() {
    companion object {
        const val TAG = "FirebaseLiveData"
        /**
         * One ObjectMapper is shared by every instance.
         */
        private val MAPPER = ObjectMapper()
    }

    // Listens only while observed: added in onActive, removed in onInactive.
    private val listener = object : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            // The error is only logged, tagged with the reference key; the current value is left
            // as it was.
            Log.e(TAG, ref.key, error.toException())
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            // convertValue maps the snapshot's plain maps and lists onto T; a location with no
            // data gives a null value.
            value = MAPPER.convertValue(snapshot.value, typeReference)
        }
    }

    /**
     * Adding the listener makes Firebase deliver the current data at once, so a new observer soon
     * gets a value.
     */
    override fun onActive() {
        ref.addValueEventListener(listener)
    }

    /**
     * Once the listener is removed, later changes are missed until onActive attaches it again.
     */
    override fun onInactive() {
        ref.removeEventListener(listener)
    }
}
