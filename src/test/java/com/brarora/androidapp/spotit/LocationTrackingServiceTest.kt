/*
 * Starts LocationTrackingService, feeds it two fixes and checks each reaches both
 * GlobalFields.location and GlobalFields.liveLocation. After onDestroy a further fix must change
 * nothing.
 */
package com.brarora.androidapp.spotit

import android.content.Intent
import android.os.Looper
import com.brarora.androidapp.spotit.service.LocationTrackingService
import com.brarora.androidapp.spotit.storage.GlobalFields
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun eachUpdateLandsInTheGlobalAndTheLiveLocation() {
        grantLocation()
        app.startService(Intent(app, LocationTrackingService::class.java))
        val service = runNextService()

        for (latitude in listOf(10.0, 11.0)) {
            // SmartLocation asks for updates at most every 2.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            fixLocation(latitude, 20.0)
            idle()
            assertEquals(latitude, GlobalFields.location!!.latitude, 0.0)
            assertEquals(latitude, GlobalFields.liveLocation.value!!.latitude, 0.0)
        }

        // With the service destroyed, the 12.0 fix is not taken up and the last value, 11.0,
        // stays.
        service.onDestroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        fixLocation(12.0, 20.0)
        idle()
        assertEquals(11.0, GlobalFields.location!!.latitude, 0.0)
    }
}
