/*
 * Exercises the location-permission screen under Robolectric, where Dexter carries the request
 * through its own activity, which askAndAnswer builds and answers by hand. A denial shows the
 * cl_notGranted notice and stores location_permission, so a later launch shows the notice too. A
 * grant, whether from the dialog or from the app's settings page, is followed by a GPS position,
 * after which LocationTrackingService is started and MainActivity opened.
 */
package com.brarora.androidapp.spotit

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.permissions.PermissionsActivity
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Before
    fun setUp() = newProcess()

    /**
     * Taps the enable button; Android's permission dialog answers through Dexter's activity, which
     * pauses this one until it is answered.
     */
    private fun askAndAnswer(controller: ActivityController<PermissionsActivity>, granted: Boolean) {
        controller.get().findViewById<View>(R.id.bt_enable).performClick()
        idle()
        controller.pause()
        val dexter = launch(DexterActivity::class.java, nextActivity()).get()
        // Both fine and coarse location must be asked for in one request; their order is ignored.
        assertEquals(permissions.toSet(), shadowOf(dexter).lastRequestedPermission.requestedPermissions.toSet())
        // Robolectric's permission state and the delivered result must agree, so the grant is
        // recorded before the answer is delivered.
        if (granted) grantLocation()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The results line up with permissions by index, so both entries carry the same answer.
        dexter.onRequestPermissionsResult(shadowOf(dexter).lastRequestedPermission.requestCode, permissions, intArrayOf(result, result))
        controller.resume()
        idle()
    }

    @Test
    fun deniedShowsTheNoticeAndRemembersIt() {
        val controller = launch(PermissionsActivity::class.java)
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cl_notGranted).visibility)

        askAndAnswer(controller, granted = false)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_notGranted).visibility)
        // After a denial location_permission is true, and that preference makes a fresh launch
        // show the notice again.
        assertTrue(prefs().getBoolean("location_permission", false))
        assertNull(GlobalFields.location)
        val again = launch(PermissionsActivity::class.java).get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.cl_notGranted).visibility)
    }

    @Test
    fun grantedFixesLocationStartsTrackingAndOpensTheMap() {
        val controller = launch(PermissionsActivity::class.java)

        askAndAnswer(controller, granted = true)
        // After the grant a GPS position is delivered, and it must end up in
        // GlobalFields.location, here with longitude -3.70.
        fixLocation(40.41, -3.70)
        idle()

        assertEquals(-3.70, GlobalFields.location!!.longitude, 0.0)
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
        // Back from the map leaves the app.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun settingsOpenTheAppsDetailsAndAGrantThereGoesOnWhenBack() {
        // The preference is set beforehand so the notice is on screen and its view can be passed
        // to openSettings.
        prefs().edit().putBoolean("location_permission", true).apply()
        val controller = launch(PermissionsActivity::class.java)
        val activity = controller.get()

        activity.openSettings(activity.findViewById(R.id.cl_notGranted))
        val settings = nextActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app's details page through a package: URI.
        assertEquals("package:com.brarora.androidapp.spotit", settings.data.toString())

        grantLocation()
        // Granting on the settings page and coming back is a pause and a resume; the resumed
        // screen must then pick up the grant, hide the notice and go on once a position arrives.
        controller.pause().resume()
        fixLocation(1.0, 2.0)
        idle()

        assertFalse(activity.findViewById<View>(R.id.cl_notGranted).isShown)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }
}
