/*
 * Shared names and values: an activity request code, result strings, a SharedPreferences file name
 * with its key names, and an intent extra key.
 */
package com.brarora.androidapp.spotit.storage

class RequestCodes {

    companion object {
        const val activity_result = 101

        const val success = "success"
        const val failure = "failure"

        const val yes = "Yee"
        const val no = "Nope"

        const val error = "error";


        /**
         * Name of the preferences file; the SHARED_PREFS keys below name entries within it.
         */
        const val SHARED_PREFS_PATH = "com.brarora.androidapp.fooddiary.PREFS"

        const val SHARED_PREFS_RATING_PATH = "rating"
        const val SHARED_PREFS_RATING_DONE_PATH = "rating_done"

        const val SHARED_PREFS_FIRST_SPOT_DONE_PATH = "first_spot_done"

        const val SHARED_PREFS_ONBOARDING_DONE_PATH = "onboarding_done"

        const val SHARED_PREFS_LOCATION_PERMISSION_DENIED_PATH = "location_permission"

        /**
         * Key under which data is put into an Intent.
         */
        const val INTENT_DATA = "intent-data"


    }
}
