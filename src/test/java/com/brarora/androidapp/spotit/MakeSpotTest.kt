/*
 * Drives the spot-making flow under Robolectric, from the camera screen through the posting
 * services to what ends up in the Firebase database, the local Room store and the images folder.
 * Each test starts from newProcess with a signed-in user and a location of 41.9, 12.5. Each test
 * also collects every event posted on GlobalFields.eventBus into events, so the order of events
 * can be compared. Android never starts services here: runNextService builds the one the app asked
 * for, and runUntil with services set keeps running the services it starts, answering geocoding
 * with geocoderAnswer.
 */
package com.brarora.androidapp.spotit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.pattern.Event
import com.brarora.androidapp.spotit.pattern.EventObserver
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.makeSpot.FirstSpotActivity
import com.brarora.androidapp.spotit.ui.makeSpot.MakeSpotActivity
import com.brarora.androidapp.spotit.ui.makeSpot.MakeSpotService
import com.brarora.androidapp.spotit.ui.makeSpot.ReuploadSpotService
import com.brarora.androidapp.spotit.util.ImageSaver
import com.brarora.androidapp.spotit.util.location.BitmapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MakeSpotTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; the observer
     * in setUp appends events in the order they arrive.
     */
    private val events = mutableListOf<Event>()

    @Before
    fun setUp() {
        newProcess()
        signIn()
        GlobalFields.location = location(41.9, 12.5)
        GlobalFields.eventBus.subscribe(object : EventObserver() {
            override fun onReceive(event: Event) {
                events.add(event)
            }
        })
    }

    private fun capture(activity: MakeSpotActivity) {
        activity.findViewById<View>(R.id.fab_capture).performClick()
        // The picture view appears only after the looper and the background threads have run, so
        // this polls instead of checking right after the click.
        runUntil("the photo") { activity.findViewById<View>(R.id.cl_takePicture).isShown }
    }

    @Test
    fun firstUseShowsTheIntroThenTheCameraTakesAndPostsAPhoto() {
        val controller = launch(MakeSpotActivity::class.java)
        val activity = controller.get()
        // With no first_spot_done preference the intro is started; Robolectric only records that
        // start, so the test builds the intro from the recorded intent.
        val intro = launch(FirstSpotActivity::class.java, nextActivity()).get()
        tap(intro, "Got it")
        assertTrue(intro.isFinishing)
        // Pausing and resuming is how the activity sees the return from the finished intro.
        controller.pause().resume()

        capture(activity)
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_photo).drawable)
        assertFalse(activity.findViewById<View>(R.id.fab_capture).isShown)
        // After a retake the capture button must be back, and the second capture waits the same
        // way as the first.
        tap(activity, "New picture")
        assertTrue(activity.findViewById<View>(R.id.fab_capture).isShown)
        capture(activity)
        activity.findViewById<EditText>(R.id.et_description).setText("Old bridge")
        // The counter shows the text's length against the limit: "Old bridge" has 10 characters,
        // giving 10/240.
        assertEquals("10/240", activity.findViewById<TextView>(R.id.tv_characterCount).text.toString())
        tap(activity, "Spot it!")

        assertTrue(activity.isFinishing)
        // Posting finishes the activity and hands the spot to MakeSpotService as a Serializable
        // under "intent-data", with the latitude 41.9 set in setUp.
        val posted = shadowOf(app).nextStartedService
        assertEquals(MakeSpotService::class.java.name, posted.component!!.className)
        val spot = posted.getSerializableExtra("intent-data") as Spot
        assertEquals("Old bridge", spot.message)
        assertEquals(41.9, spot.latitude, 0.0)
        assertEquals(GlobalFields.currentUser!!.uid, spot.poster_uuid)
    }

    @Test
    fun postingWithoutAPhotoWarnsAndStaysAndCloseLeaves() {
        prefs().edit().putBoolean("first_spot_done", true).apply()
        val activity = launch(MakeSpotActivity::class.java).get()
        // Because first_spot_done is set beforehand, no intro is started.
        assertNull(nextActivity())

        // Without a photo, spotIt must neither finish nor start a service; the test then leaves
        // through the "Close" text shown on screen.
        activity.spotIt(activity.findViewById(R.id.bt_spotIt))
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        tap(activity, "Close")
        assertTrue(activity.isFinishing)
    }

    private fun post(message: String): Spot {
        val spot = spot(message)
        // Only the spot goes in the intent; the photo is set in GlobalFields.photo, and the
        // picture sizes checked later derive from this 3000x2000 bitmap.
        GlobalFields.photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
        app.startService(android.content.Intent(app, MakeSpotService::class.java).putExtra("intent-data", spot))
        return spot
    }

    @Test
    fun onlineUploadsBothPicturesThenWritesTheSpotAndItsHiddenOpeningComment() {
        geocoderAnswer = "Via del Corso 1, Roma"
        // A message of two spaces must still produce a stored spot.
        val spot = post("  ")
        val service = runNextService()
        // With services set to true, runUntil also runs whatever this service starts, including
        // the geocoding service, which it answers with geocoderAnswer.
        runUntil("the service to stop", services = true) { shadowOf(service).isStoppedBySelf }

        @Suppress("UNCHECKED_CAST")
        val stored = valueAt("spots/${spot.uuid}") as Map<String, Any>
        assertEquals("Via del Corso 1, Roma", stored["address"])
        assertTrue(stored["timestamp"] as Long > 0)
        // Scaling 3000x2000 by 0.6 gives the 1800x1200 picture, and scaling by 1/6 gives the
        // 500x333 thumbnail, with 333.3 dropping to 333; both keep the 3:2 shape.
        for ((url, width, height) in listOf(Triple("picture_url", 1800, 1200), Triple("thumb_url", 500, 333))) {
            // Each URL is parsed and its path is decoded from disk, so the URL must name a
            // readable image file.
            val picture = BitmapFactory.decodeFile(Uri.parse(stored[url] as String).path)
            assertEquals(width to height, picture.width to picture.height)
        }
        @Suppress("UNCHECKED_CAST")
        val comment = (valueAt("comments/${spot.uuid}") as Map<String, Map<String, Any>>).values.single()
        assertEquals(true, comment["original_post"])
        assertEquals(true, comment["hidden"])
        assertEquals(GlobalFields.currentUser!!.uid, comment["poster_uuid"])
        // SPOT_PUBLISHED must come before SPOT_SUCCESS, and no other event may arrive.
        assertEquals(listOf(Event.SPOT_PUBLISHED, Event.SPOT_SUCCESS), events)
    }

    @Test
    fun offlineOrWithoutAnAddressKeepsTheFullPictureAndTheSpotForLater() {
        geocoderAnswer = null
        // The offline round and the online round without an address must end the same way, except
        // that the online round first posts SPOT_PUBLISHED.
        for (online in listOf(false, true)) {
            setOnline(online)
            // Clearing events each round means each comparison sees only that round's events.
            events.clear()
            val spot = post("Market")
            val service = runNextService()
            runUntil("the spot saved", services = true) { shadowOf(service).isStoppedBySelf }

            assertEquals("Market", offMainThread { SpotRepository(app).getSpot(spot.uuid) }.message)
            // The local copy is the full picture at 1800 wide, not the 500-wide thumbnail, stored
            // as images/<uuid>.png.
            assertEquals(1800, ImageSaver(app).setFileName("${spot.uuid}.png").setDirectoryName("images").load()!!.width)
            // Neither round writes anything to Firebase.
            assertNull(valueAt("spots/${spot.uuid}"))
            assertEquals(listOfNotNull(Event.SPOT_PUBLISHED.takeIf { online }, Event.SPOT_SAVE_FOR_REPUBLISH), events)
        }
    }

    @Test
    fun reuploadWritesASavedSpotWithoutACurrentLocationAndKeepsOneWithoutAnAddress() {
        // With GlobalFields.location null, the reupload must not depend on a current position.
        GlobalFields.location = null
        for (answer in listOf("Via Appia 3, Roma", null)) {
            geocoderAnswer = answer
            events.clear()
            val spot = spot("Saved")
            // keepForLater puts the spot in Room and a 640x480 picture in images/<uuid>.png, as an
            // offline post leaves them.
            keepForLater(spot)
            // ReuploadSpotService receives only the uuid and must find everything else in local
            // storage.
            app.startService(android.content.Intent(app, ReuploadSpotService::class.java).putExtra("intent-data", spot.uuid))
            val service = runNextService()
            // The pictures go up off the main thread, and the service keeps running until the chain ends.
            Thread.sleep(500)
            assertFalse(shadowOf(service).isStoppedBySelf)
            runUntil("the service to stop", services = true) { shadowOf(service).isStoppedBySelf }

            // With an address, the spot reaches spots/<uuid> carrying that address; without one,
            // the path is empty and the nullable cast gives null, which matches answer.
            assertEquals(answer, (valueAt("spots/${spot.uuid}") as Map<*, *>?)?.get("address"))
            assertEquals(listOfNotNull(Event.SPOT_PUBLISHED, Event.SPOT_SUCCESS.takeIf { answer != null }), events)
            // The local copy stays only in the round without an address; an upload that gets an
            // address removes it.
            assertEquals(answer == null, offMainThread { SpotRepository(app).getAllSpotItemsList() }.contains(spot))
        }
    }

    @Test
    fun picturesShrinkToFitTheirBoundsKeepingTheirShape() {
        // For example, 1000x1500 fitted into 500x375 scales by min(0.5, 0.25) = 0.25, giving
        // 250x375, and 3840x2160 fitted into 1920x1200 scales by min(0.5, 0.556) = 0.5, giving
        // 1920x1080.
        fun resized(width: Int, height: Int, maxWidth: Int, maxHeight: Int) =
                BitmapUtils.resizeBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), maxWidth, maxHeight).let { it.width to it.height }

        assertEquals(250 to 375, resized(1000, 1500, 500, 375))
        assertEquals(1920 to 1080, resized(3840, 2160, 1920, 1200))
        // A picture already within its bounds keeps its size and is not enlarged.
        assertEquals(400 to 300, resized(400, 300, 500, 375))
    }
}
