package com.brarora.androidapp.spotit

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Address
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.arch.lifecycle.ViewModelProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.repository.RoomDB
import com.brarora.androidapp.spotit.storage.GlobalFields
import com.brarora.androidapp.spotit.util.ImageSaver
import com.bumptech.glide.Glide
import io.nlopez.smartlocation.geocoding.providers.AndroidGeocodingProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * What the tests share: Android's part (permissions, location fixes, connectivity, the looper) and
 * reading the in-process database.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences(com.brarora.androidapp.spotit.storage.RequestCodes.SHARED_PREFS_PATH, Context.MODE_PRIVATE)

/**
 * Lets the main looper and the background threads run until the condition holds; with services,
 * each service the app starts meanwhile is run too, as Android would.
 */
fun runUntil(what: String, services: Boolean = false, condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(500) {
        looper.idleFor(Duration.ofMillis(20))
        while (services && shadowOf(app).peekNextStartedService() != null) {
            if (shadowOf(app).peekNextStartedService().component!!.className == GEOCODING_SERVICE) answerGeocoding()
            else runNextService()
        }
        if (condition()) return
        Thread.sleep(5)
    }
    fail("Still waiting for: $what")
}

/** The address that Android's Geocoder finds for any location; null finds none. */
var geocoderAnswer: String? = "Unknown"

private val GEOCODING_SERVICE = AndroidGeocodingProvider.AndroidGeocodingService::class.java.name

/**
 * Android's part in SmartLocation's geocoding: its service asks Android's Geocoder and broadcasts
 * the answer. Robolectric hands that service an intent whose locations the caller has already
 * cleared (on a phone the intent is copied when started), so the answer is broadcast here.
 */
private fun answerGeocoding() {
    shadowOf(app).nextStartedService
    val addresses = ArrayList(listOfNotNull(geocoderAnswer).map { Address(Locale.US).apply { setAddressLine(0, it) } })
    app.sendBroadcast(Intent(AndroidGeocodingProvider::class.java.canonicalName + ".REVERSE_GEOCODE_ACTION")
            .putExtra("location", GlobalFields.location).putExtra("result", addresses))
}

/** The view with this text that a person sees: shown, and on the screen. */
fun shownText(view: View, text: String): View? = when {
    !view.isShown || !view.getGlobalVisibleRect(Rect()) -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shownText(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** A person's tap on the view with this text. */
fun tap(activity: Activity, text: String) {
    assertTrue("No \"$text\" on the screen", shownText(activity.window.decorView, text)?.performClick() == true)
    idle()
}

fun spot(message: String) = Spot().apply {
    uuid = UUID.randomUUID().toString()
    this.message = message
    latitude = 45.5
    longitude = 9.2
}

/**
 * Each test is a new process on Android: the singletons that hold the previous test's Application
 * go, and the app's global state starts empty. (The in-process database is kept: each test
 * writes under new uuids.)
 */
fun newProcess() {
    val factory = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
    factory.isAccessible = true
    factory.set(null, null)
    val roomDB = RoomDB::class.java.getDeclaredField("instance")
    roomDB.isAccessible = true
    (roomDB.get(null) as RoomDB?)?.close()
    roomDB.set(null, null)
    Glide.tearDown()
    GlobalFields.currentUser = null
    GlobalFields.location = null
    GlobalFields.selectedSpot = null
    GlobalFields.photo = null
    geocoderAnswer = "Unknown"
}

/** A spot kept as the app keeps one while offline: in the local store, with its picture. */
fun keepForLater(spot: Spot) {
    offMainThread { SpotRepository(app).insertItem(spot) }
    ImageSaver(app).setFileName("${spot.uuid}.png").setDirectoryName("images").save(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
}

/** Room refuses the main thread, as the app's own callers know. */
fun <T> offMainThread(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun location(latitude: Double, longitude: Double) = Location("gps").apply {
    this.latitude = latitude
    this.longitude = longitude
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

/** Android's part: a fix from the GPS provider. */
fun fixLocation(latitude: Double, longitude: Double) {
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    shadowOf(locationManager).simulateLocation(location(latitude, longitude))
}

/** Android's part: the network goes up or down, and the connectivity broadcast is sent. */
fun setOnline(online: Boolean) {
    val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivityManager).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    @Suppress("DEPRECATION")
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    idle()
}

fun signIn(): String {
    FirebaseAuth.getInstance().signInAnonymously()
    GlobalFields.currentUser = FirebaseAuth.getInstance().currentUser
    return GlobalFields.currentUser!!.uid
}

/** Builds the activity as Android would: one that finishes in onCreate is not shown. */
fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> {
    val controller = Robolectric.buildActivity(activityClass, intent).create()
    if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
    idle()
    return controller
}

fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

/** Starts the service that the app asked for, as Android would. */
fun runNextService(): Service {
    val intent = shadowOf(app).nextStartedService
    @Suppress("UNCHECKED_CAST")
    val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
    return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get()
}

fun database() = FirebaseDatabase.getInstance().reference

/** The value stored at the path, as a listener hears it. */
fun valueAt(path: String): Any? {
    var value: Any? = null
    val listener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {}
    }
    database().child(path).addValueEventListener(listener)
    idle()
    database().removeEventListener(listener)
    return value
}
