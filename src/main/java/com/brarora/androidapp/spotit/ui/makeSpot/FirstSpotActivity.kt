/*
 * Shows an introduction screen whose done handler records in private shared preferences that the
 * first spot is done, then closes it.
 */
package com.brarora.androidapp.spotit.ui.makeSpot

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.storage.RequestCodes

class FirstSpotActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_spot)
    }

    fun done(view: View) {
        // MakeSpotActivity reads this flag to decide whether to relaunch this screen and run the
        // camera.
        getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE).edit()
            .putBoolean(RequestCodes.SHARED_PREFS_FIRST_SPOT_DONE_PATH, true).apply()
        finish()
    }

}
