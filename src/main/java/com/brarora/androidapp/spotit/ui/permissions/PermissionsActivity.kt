/*
 * Asks for fine and coarse location at runtime and, once both are granted, waits for one location
 * fix before starting the tracking service and MainActivity. Grants are detected in two places:
 * onResume rechecks them on each return to the screen, such as after the settings page opened by
 * openSettings, and askPermissions handles the answer to the runtime dialog. A denial is
 * remembered in shared preferences, so onCreate can show the not-granted card straight away on
 * later launches. Both success paths end in permissionsGranted.
 */
package com.brarora.androidapp.spotit.ui.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.brarora.androidapp.spotit.R
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.storage.RequestCodes
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.util.location.LocationManager
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import enel.ro.enelcontracts.model.pattern.PairObserver
import kotlinx.android.synthetic.main.activity_permissions.*

class PermissionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        // askPermissions sets this flag after a denial; while it is set, the card is shown on each
        // create until onResume finds both permissions granted and hides it.
        if (getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, MODE_PRIVATE).getBoolean(RequestCodes.SHARED_PREFS_LOCATION_PERMISSION_DENIED_PATH, false)){
            cl_notGranted.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Both permissions must be granted; a grant made by hand in the settings page is picked up
        // here when the user comes back, with no dialog shown.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cl_notGranted.visibility = View.INVISIBLE
            permissionsGranted()
        }
    }

    // The view argument is not read; Dexter asks for both location permissions in one request.
    fun askPermissions(view: View) {
        Dexter.withActivity(this).withPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).withListener(object : MultiplePermissionsListener {
            @SuppressLint("MissingPermission")
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                // Granting only one of the two counts as a denial here, so the card is shown and
                // the flag stored.
                if (report.areAllPermissionsGranted()) {
                    permissionsGranted()
                } else {
                    cl_notGranted.visibility = View.VISIBLE
                    getSharedPreferences(RequestCodes.SHARED_PREFS_PATH, MODE_PRIVATE).edit().putBoolean(RequestCodes.SHARED_PREFS_LOCATION_PERMISSION_DENIED_PATH, true).apply()
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permissions: MutableList<PermissionRequest>,
                token: PermissionToken
            ) {
            }

        }
        ).check()
    }

    // Opens this app's details page in system settings through a "package:" URI built from
    // packageName, where location can be granted by hand; onResume then notices the change.
    fun openSettings(view: View) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    // Can run more than once, from every resume with permissions granted and from askPermissions;
    // each call asks for a new fix, which replaces a pending one, and the fix starts the service
    // and MainActivity.
    @SuppressLint("MissingPermission")
    private fun permissionsGranted() {

        // Hiding the enable button while the fix is pending keeps it from being pressed again
        // until this screen finishes.
        bt_enable.visibility = View.INVISIBLE
        pb_loading.visibility = View.VISIBLE

        val locationManager = LocationManager()
        locationManager.requestOneTimeLocation(this, object: PairObserver {
            override fun <T : Any?> ping(returnCode: String, data: T?) {
                // The cast needs a non-null Location; it is stored in GlobalFields before the
                // service and MainActivity start.
                GlobalFields.location = data as Location

                val locationServiceIntent = Intent(this@PermissionsActivity, LocationTrackingService::class.java)
                startService(locationServiceIntent)

                // Finished, so Back from MainActivity does not return here.
                val mainIntent = Intent(this@PermissionsActivity, MainActivity::class.java)
                startActivity(mainIntent)
                finish()
            }
        })
    }

}
