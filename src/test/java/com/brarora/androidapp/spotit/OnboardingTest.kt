/*
 * Walks through the first-run tutorial under Robolectric: first paging through its three pages,
 * then leaving either by the start button without location permission or by skip with it. Both
 * ways record onboarding_done in the shared preferences and sign the user in. The next screen
 * depends on whether the permission is already granted.
 */
package com.brarora.androidapp.spotit

import android.support.v4.app.FragmentActivity
import android.widget.TextView
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.onboarding.OnboardingActivity
import com.brarora.androidapp.spotit.ui.permissions.PermissionsActivity
import com.cleveroad.slidingtutorial.TutorialSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Before
    fun setUp() = newProcess()

    private fun tutorial(activity: FragmentActivity) =
            activity.supportFragmentManager.findFragmentById(R.id.fl_host) as TutorialSupportFragment

    @Test
    fun threePagesThenStartSignsInAndAsksForPermission() {
        val activity = launch(OnboardingActivity::class.java).get()
        // Each page is set without animation and the looper is idled, so shownText finds only the
        // title on the page now on screen; getGlobalVisibleRect rules out pages the pager keeps
        // off screen.
        val pager = tutorial(activity).viewPager
        val titles = listOf("Spot it", "Put it on the map", "Rate and comment")
        for ((page, title) in titles.withIndex()) {
            pager.setCurrentItem(page, false)
            idle()
            assertNotNull(title, shownText(pager, title))
        }

        activity.findViewById<TextView>(R.id.bt_start).performClick()
        idle()

        assertTrue(prefs().getBoolean("onboarding_done", false))
        // Start also signs in, so a current user exists afterwards.
        assertNotNull(GlobalFields.currentUser)
        assertEquals(PermissionsActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun skipWithPermissionOpensTheMapAfterOneFix() {
        // The permission is granted before launch, so skip leads to waiting for a GPS position and
        // then to the map, not to the permissions screen.
        grantLocation()
        val activity = launch(OnboardingActivity::class.java).get()

        tutorial(activity).skipButton.performClick()
        idle()
        // This position must end up in GlobalFields.location before MainActivity is opened.
        fixLocation(48.85, 2.35)
        idle()

        assertTrue(prefs().getBoolean("onboarding_done", false))
        assertEquals(48.85, GlobalFields.location!!.latitude, 0.0)
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }
}
