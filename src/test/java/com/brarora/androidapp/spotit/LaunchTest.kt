/*
 * Follows the splash screen's routing. A first run goes to onboarding; a later run with location
 * permission signs in, gets a location fix, starts the tracking service and opens the map; a later
 * run without permission opens the permission screen. The last test checks the no-internet card
 * follows connectivity only while the splash screen is started.
 */
package com.brarora.androidapp.spotit

import android.view.View
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.onboarding.OnboardingActivity
import com.brarora.androidapp.spotit.ui.permissions.PermissionsActivity
import com.brarora.androidapp.spotit.ui.splashScreen.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        newProcess()
    }

    @Test
    fun firstRunGoesToOnboarding() {
        val splash = launch(SplashScreenActivity::class.java).get()

        assertEquals(true, splash.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun laterRunWithPermissionSignsInFixesLocationAndOpensTheMap() {
        // Marks onboarding as done, so the splash moves past it.
        prefs().edit().putBoolean("onboarding_done", true).apply()
        grantLocation()
        launch(SplashScreenActivity::class.java)

        // The fix is delivered only once sign-in has finished and the location request is under
        // way.
        runUntil("the sign-in and the location request") { GlobalFields.currentUser != null }
        idle()
        fixLocation(52.37, 4.89)
        idle()

        assertEquals(52.37, GlobalFields.location!!.latitude, 0.0)
        assertEquals(LocationTrackingService::class.java.name, org.robolectric.Shadows.shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun laterRunWithoutPermissionAsksForIt() {
        prefs().edit().putBoolean("onboarding_done", true).apply()
        launch(SplashScreenActivity::class.java)

        runUntil("the permission screen") { nextActivity()?.component?.className == PermissionsActivity::class.java.name }
    }

    @Test
    fun offlineShowsTheNoInternetCard() {
        prefs().edit().putBoolean("onboarding_done", true).apply()
        setOnline(false)
        val controller = launch(SplashScreenActivity::class.java)
        val splash = controller.get()

        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.cv_noInternet).visibility)
        setOnline(true)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.cv_noInternet).visibility)
        // Coming back online hides the card but does not move on to another screen.
        assertNull(nextActivity())
        // Once stopped the screen stops following connectivity, so going offline leaves the card
        // hidden.
        controller.pause().stop()
        setOnline(false)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.cv_noInternet).visibility)
    }
}
