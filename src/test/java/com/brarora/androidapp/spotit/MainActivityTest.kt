/*
 * Exercises MainActivity over a GoogleMap whose delegate is a proxy. Live spots become markers,
 * the camera follows live location, tapping a marker selects its spot and opens details, posting
 * events show a toast or an offline notice, and reconnecting uploads spots saved offline.
 * PlayServicesMap records the camera, markers and listeners so the test can read them and call the
 * listeners as a map would. Each test signs in and sets location 45.5, 9.2, which the first camera
 * position must match.
 */
package com.brarora.androidapp.spotit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.pattern.Event
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.ui.details.DetailsActivity
import com.brarora.androidapp.spotit.ui.main.MainActivity
import com.brarora.androidapp.spotit.ui.makeSpot.MakeSpotActivity
import com.brarora.androidapp.spotit.util.ImageSaver
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.zzab
import com.google.android.gms.maps.internal.zzar
import com.google.android.gms.maps.internal.zzh
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.zplesac.connectionbuddy.ConnectionBuddy
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        newProcess()
        // The splash screen, which every start passes, sets these up.
        ConnectionBuddy.getInstance().init(ConnectionBuddyConfiguration.Builder(app).build())
        signIn()
        // Set before launch; the camera checked later centres on these coordinates.
        GlobalFields.location = location(45.5, 9.2)
        GlobalFields.liveLocation.value = GlobalFields.location
    }

    /**
     * True while some view in the window shows this text, as toasts and notices do.
     */
    private fun shown(activity: MainActivity, text: String) = shownText(activity.window.decorView, text) != null

    @Test
    fun mapShowsLiveSpotsFollowsTheUserSelectsTappedSpotsAndOpensTheirDetails() {
        val lake = spot("Map: lake view").apply {
            latitude = 45.6
            comment_count = 4
            likes = hashMapOf("a" to true, "b" to true, "c" to true)
            dislikes = hashMapOf("d" to true)
        }
        val bridge = spot("Map: bridge").apply { latitude = 45.7 }
        // A hidden spot must get no visible marker.
        val closed = spot("Map: closed").apply { latitude = 45.8; hidden = true }
        for (spot in listOf(lake, bridge, closed)) database().child("spots/${spot.uuid}").setValue(spot)
        val controller = launch(MainActivity::class.java)
        val activity = controller.get()
        assertTrue(activity.fragmentManager.findFragmentById(R.id.map_fragment) is MapFragment)

        val map = PlayServicesMap()
        activity.onMapReady(map.map)
        // Only visible markers titled with the spot's message count, so a marker hidden through
        // setVisible(false) counts as gone.
        fun markers(spot: Spot) = map.markers.filter { it.value["Title"] == spot.message && it.value["Visible"] == true }
        // Markers arrive from the database asynchronously, so this waits until each shown spot has
        // exactly one, at its coordinates.
        runUntil("a marker for each shown spot, at its place") {
            listOf(lake, bridge).all { markers(it).values.singleOrNull()?.get("Position") == LatLng(it.latitude, it.longitude) }
        }
        assertTrue(markers(closed).isEmpty())
        // Zoom 14 around the user's location, tilt and bearing 0.
        assertEquals(CameraPosition(LatLng(45.5, 9.2), 14f, 0f, 0f), map.camera)

        grantLocation()
        app.startService(Intent(app, LocationTrackingService::class.java))
        runNextService()
        // Lets 3 s pass, past the 2.5 s update interval, so the fix below is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        fixLocation(46.1, 9.3)
        idle()
        // The new fix moves the camera there, keeping zoom 14.
        assertEquals(CameraPosition(LatLng(46.1, 9.3), 14f, 0f, 0f), map.camera)

        // The map's part when the person taps the marker: the click, then the info window.
        val marker = markers(lake).keys.single()
        // Calls the listener the app set through setOnMarkerClickListener; the app must select the
        // tapped spot and the call must return false.
        assertFalse((map.listeners["setOnMarkerClickListener"] as zzar).zza(marker))
        assertEquals(lake, GlobalFields.selectedSpot)
        val adapter = map.listeners["setInfoWindowAdapter"] as zzh
        // Of the two calls on the info window adapter, the first must give no view and the second
        // a view showing 4 comments and 2 likes, the net of three likes and one dislike.
        assertNull(ObjectWrapper.unwrap<View>(adapter.zzh(marker)))
        val window = ObjectWrapper.unwrap<View>(adapter.zzi(marker))
        assertEquals("4", window.findViewById<TextView>(R.id.tv_comments).text.toString())
        assertEquals("2", window.findViewById<TextView>(R.id.tv_likes).text.toString())
        (map.listeners["setOnInfoWindowClickListener"] as zzab).zze(marker)
        // Clicking the info window opens DetailsActivity.
        assertEquals(DetailsActivity::class.java.name, nextActivity()!!.component!!.className)

        // Hiding the spot in the database takes its marker off the map while the bridge marker
        // stays.
        database().child("spots/${lake.uuid}/hidden").setValue(true)
        runUntil("the hidden spot's marker to go") { markers(lake).isEmpty() }
        assertEquals(1, markers(bridge).size)

        // The Spot it button opens MakeSpotActivity.
        tap(activity, "Spot it")
        assertEquals(MakeSpotActivity::class.java.name, nextActivity()!!.component!!.className)

        // A destroyed screen's map hears no more of the database; the screen made anew shows it.
        controller.pause().stop().destroy()
        // Written after the first screen is destroyed, so its marker may appear only on the new
        // screen's map.
        val later = spot("Map: later")
        database().child("spots/${later.uuid}").setValue(later)
        val again = PlayServicesMap()
        launch(MainActivity::class.java).get().onMapReady(again.map)
        runUntil("the new screen's marker") { again.markers.values.any { it["Title"] == later.message } }
        // The old map gets no marker for it, so the destroyed screen stopped listening.
        assertTrue(markers(later).isEmpty())
    }

    @Test
    fun postingProgressShowsTheToastAndTheOfflineNotice() {
        val controller = launch(MainActivity::class.java)
        val activity = controller.get()

        // SPOT_PUBLISHED shows the posting toast and SPOT_SUCCESS takes it away.
        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        idle()
        assertTrue(shown(activity, "Posting Spot..."))
        GlobalFields.eventBus.publishEvent(Event.SPOT_SUCCESS)
        runUntil("the toast to go") { !shown(activity, "Posting Spot...") }

        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        // Saving for republish swaps the posting toast for the offline notice, whose No Connection
        // text later goes by itself.
        GlobalFields.eventBus.publishEvent(Event.SPOT_SAVE_FOR_REPUBLISH)
        idle()
        assertFalse(shown(activity, "Posting Spot..."))
        assertTrue(shown(activity, "You're offline, but we'll post this when you're back online!"))
        runUntil("the notice to go") { !shown(activity, "No Connection") }

        // A destroyed screen no longer hears the events: its toast stays hidden.
        controller.pause().stop().destroy()
        GlobalFields.eventBus.publishEvent(Event.SPOT_PUBLISHED)
        idle()
        val toasts = ArrayList<View>().apply { activity.window.decorView.findViewsWithText(this, "Posting Spot...", View.FIND_VIEWS_WITH_TEXT) }
        // Nothing with the toast text appears in the destroyed screen's window.
        assertTrue(toasts.isEmpty())
    }

    @Test
    fun reconnectingUploadsEverySpotSavedOfflineAndDeletesItsLocalCopy() {
        // Offline first, so the spots wait locally and the upload can start only on reconnection.
        setOnline(false)
        val saved = listOf(spot("First"), spot("Second"))
        val repository = SpotRepository(app)
        for (spot in saved) keepForLater(spot)
        // The geocoder's answer during upload; each uploaded spot must carry it as its address.
        geocoderAnswer = "Piazza del Duomo, Milano"
        launch(MainActivity::class.java)

        setOnline(true)
        // Done once the local list is empty and both spots exist remotely; the list is read off
        // the main thread, as Room refuses main-thread queries by default.
        runUntil("both spots uploaded and their local copies deleted", services = true) {
            offMainThread { repository.getAllSpotItemsList() }.isEmpty() && saved.all { valueAt("spots/${it.uuid}") != null }
        }

        for (spot in saved) {
            @Suppress("UNCHECKED_CAST")
            val stored = valueAt("spots/${spot.uuid}") as Map<String, Any>
            assertEquals(spot.message, stored["message"])
            assertEquals("Piazza del Duomo, Milano", stored["address"])
            // The picture URL ends in the spot's uuid and .png, the name the local image has.
            assertTrue((stored["picture_url"] as String).endsWith("${spot.uuid}.png"))
            assertTrue(stored["timestamp"] as Long > 0)
            @Suppress("UNCHECKED_CAST")
            val comments = (valueAt("comments/${spot.uuid}") as Map<String, Map<String, Any>>).values
            // Each upload also writes an original-post comment whose content is the message
            // followed by a space.
            assertTrue(comments.all { it["original_post"] == true && it["content"] == spot.message + " " })
            // After upload the local image is deleted, so loading it gives null.
            assertNull(ImageSaver(app).setFileName("${spot.uuid}.png").setDirectoryName("images").load())
        }
    }
}

/**
 * Google Play services' part for the map, which these machines lack: a GoogleMap over a delegate
 * that keeps the camera, the markers the app adds (each with its Position, Title and Visible) and
 * the listeners the app sets, for the test to call as a map would.
 */
class PlayServicesMap {
    /**
     * Starts at 0,0 with zoom 2 until the app moves the camera; moveCamera replaces it and
     * getCameraPosition returns it.
     */
    var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
    /**
     * Keyed by marker proxy in insertion order; remove drops the entry, so a removed marker
     * vanishes from here.
     */
    val markers = LinkedHashMap<zzt, MutableMap<String, Any?>>()
    /**
     * Keyed by setter name, such as setOnMarkerClickListener, holding the last argument passed.
     */
    val listeners = HashMap<String, Any?>()
    val map = GoogleMap(proxy<IGoogleMapDelegate> { _, name, args ->
        when {
            name == "getCameraPosition" -> camera
            name == "moveCamera" -> camera = ObjectWrapper.unwrap(args[0] as IObjectWrapper)
            name == "addMarker" -> addMarker(args[0] as MarkerOptions)
            // The visible region is a box 1 degree each side of the camera target; around 45.5,
            // 9.2 it spans 44.5 to 46.5 and 8.2 to 10.2.
            name == "getProjection" -> proxy<IProjectionDelegate> { _, _, _ ->
                val bounds = LatLngBounds(LatLng(camera.target.latitude - 1, camera.target.longitude - 1),
                        LatLng(camera.target.latitude + 1, camera.target.longitude + 1))
                VisibleRegion(bounds.southwest, LatLng(bounds.southwest.latitude, bounds.northeast.longitude),
                        LatLng(bounds.northeast.latitude, bounds.southwest.longitude), bounds.northeast, bounds)
            }
            // Any other setter is kept as a listener for the test to invoke.
            name.startsWith("set") -> listeners[name] = args[0]
            else -> null
        }
    })

    /**
     * newLatLngZoom answers with a wrapped CameraPosition of tilt and bearing 0, which moveCamera
     * above unwraps into camera; bitmap descriptors just wrap their first argument.
     */
    init {
        // What MapsInitializer does with Google Play services' factories.
        CameraUpdateFactory.zza(proxy<ICameraUpdateFactoryDelegate> { _, name, args ->
            if (name == "newLatLngZoom") ObjectWrapper.wrap(CameraPosition(args[0] as LatLng, args[1] as Float, 0f, 0f)) else null
        })
        BitmapDescriptorFactory.zza(proxy<zze> { _, _, args -> ObjectWrapper.wrap(args.firstOrNull()) })
    }

    /**
     * Each marker is a proxy over its own state map: setX stores under X and getX or isX reads it,
     * so setVisible(false) makes isVisible give false.
     */
    private fun addMarker(options: MarkerOptions): zzt {
        val state = hashMapOf<String, Any?>("Position" to options.position, "Title" to options.title, "Visible" to options.isVisible)
        val marker = proxy<zzt> { self, name, args ->
            when {
                // Marker's equals and hashCode
                name == "zzj" -> if (args.isEmpty()) System.identityHashCode(self) else self === args[0]
                name == "remove" -> markers.remove(self)
                name.startsWith("set") -> state[name.removePrefix("set")] = args[0]
                else -> state[name.removePrefix("get").removePrefix("is")]
            }
        }
        markers[marker] = state
        return marker
    }

    /**
     * Builds a dynamic proxy of interface T: equals, hashCode and toString go by identity, other
     * calls go to answer, and a null answer for a boolean, float or int return becomes false, 0f
     * or 0 so unboxing does not throw.
     */
    private inline fun <reified T> proxy(crossinline answer: (self: Any, name: String, args: Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
                when (method.name) {
                    "equals" -> self === args[0]
                    "hashCode" -> System.identityHashCode(self)
                    "toString" -> T::class.java.simpleName
                    else -> answer(self, method.name, args ?: arrayOf()) ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false
                        java.lang.Float.TYPE -> 0f
                        java.lang.Integer.TYPE -> 0
                        else -> null
                    }
                }
            } as T
}
