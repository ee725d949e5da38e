package com.brarora.androidapp.spotit

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.internalData.SpotClusterItem
import com.brarora.androidapp.spotit.pattern.Event
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.makeSpot.MakeSpotActivity
import com.brarora.androidapp.spotit.ui.misc.MyInfoWindowAdapter
import com.brarora.androidapp.spotit.util.ImageSaver
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.Marker
import com.zplesac.connectionbuddy.ConnectionBuddy
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        newProcess()
        // The splash screen, which every start passes, sets these up.
        ConnectionBuddy.getInstance().init(ConnectionBuddyConfiguration.Builder(app).build())
        signIn()
        GlobalFields.location = location(45.5, 9.2)
    }

    private fun shown(activity: MainActivity, text: String) = shownText(activity.window.decorView, text) != null

    @Test
    fun opensWithoutTheMapSelectsTappedSpotsShowsTheirInfoAndMakesSpots() {
        val activity = launch(MainActivity::class.java).get()
        assertTrue(activity.fragmentManager.findFragmentById(R.id.map_fragment) is MapFragment)

        val spot = spot("Lake view").apply {
            comment_count = 4
            likes = hashMapOf("a" to true, "b" to true, "c" to true)
            dislikes = hashMapOf("d" to true)
        }
        assertFalse(activity.onClusterItemClick(SpotClusterItem(spot)))
        assertSame(spot, GlobalFields.selectedSpot)
        // The map hands the adapter the tapped marker.
        val marker = Marker(Proxy.newProxyInstance(zzt::class.java.classLoader, arrayOf(zzt::class.java)) { _, method, _ ->
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as zzt)
        val window = MyInfoWindowAdapter(activity).getInfoContents(marker)
        assertEquals("4", window.findViewById<TextView>(R.id.tv_comments).text.toString())
        assertEquals("2", window.findViewById<TextView>(R.id.tv_likes).text.toString())

        tap(activity, "Spot it")
        assertEquals(MakeSpotActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun postingProgressShowsTheToastAndTheOfflineNotice() {
        val activity = launch(MainActivity::class.java).get()

        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        idle()
        assertTrue(shown(activity, "Posting Spot..."))
        GlobalFields.eventBus.publishEvent(Event.SPOT_SUCCESS)
        runUntil("the toast to go") { !shown(activity, "Posting Spot...") }

        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        GlobalFields.eventBus.publishEvent(Event.SPOT_SAVE_FOR_REPUBLISH)
        idle()
        assertFalse(shown(activity, "Posting Spot..."))
        assertTrue(shown(activity, "You're offline, but we'll post this when you're back online!"))
        runUntil("the notice to go") { !shown(activity, "No Connection") }
    }

    @Test
    fun reconnectingUploadsEverySpotSavedOfflineAndDeletesItsLocalCopy() {
        setOnline(false)
        val saved = listOf(spot("First"), spot("Second"))
        val repository = SpotRepository(app)
        for (spot in saved) {
            offMainThread { repository.insertItem(spot) }
            ImageSaver(app).setFileName("${spot.uuid}.png").setDirectoryName("images")
                    .save(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        }
        geocoderAnswer = "Piazza del Duomo, Milano"
        launch(MainActivity::class.java)

        setOnline(true)
        runUntil("both spots uploaded and their local copies deleted", services = true) {
            offMainThread { repository.getAllSpotItemsList() }.isEmpty() && saved.all { valueAt("spots/${it.uuid}") != null }
        }

        for (spot in saved) {
            @Suppress("UNCHECKED_CAST")
            val stored = valueAt("spots/${spot.uuid}") as Map<String, Any>
            assertEquals(spot.message, stored["message"])
            assertEquals("Piazza del Duomo, Milano", stored["address"])
            assertTrue((stored["picture_url"] as String).endsWith("${spot.uuid}.png"))
            assertTrue(stored["timestamp"] as Long > 0)
            @Suppress("UNCHECKED_CAST")
            val comments = (valueAt("comments/${spot.uuid}") as Map<String, Map<String, Any>>).values
            assertTrue(comments.all { it["original_post"] == true && it["content"] == spot.message + " " })
            assertNull(ImageSaver(app).setFileName("${spot.uuid}.png").setDirectoryName("images").load())
        }
    }
}
