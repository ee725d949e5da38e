/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here): a
 * sign-in service is not rebuilt, so anonymous sign-in makes a user with a new uid at once and keeps
 * it for the process. Tasks are the real ones of play-services-tasks.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        currentUser = FirebaseUser(UUID.randomUUID().toString())
        return Tasks.forResult(AuthResult())
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()
