/*
 * Checks that FirebaseRepository turns database nodes into LiveData of all spots, one spot, a
 * spot's comment count, its comments and a single comment. Data is written first, then each
 * LiveData is observed and the main looper idled so its value arrives. The last part shows a
 * LiveData follows the database only while it has an observer.
 */
package com.brarora.androidapp.spotit

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import com.brarora.androidapp.spotit.model.data.Comment
import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.repository.FirebaseRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoryTest {
    @Before
    fun setUp() = newProcess()

    private fun <T> current(data: LiveData<T>): T? {
        // Observing makes the LiveData active so it loads; the empty observer is never removed, so
        // the value keeps following the database.
        data.observeForever { }
        idle()
        return data.value
    }

    @Test
    fun convertsSpotsCommentsAndCountsAndGivesNullForAnAbsentNode() {
        val repository = FirebaseRepository()
        val spot = spot("Tower").apply {
            comment_count = 2
            likes = hashMapOf("u" to true)
        }
        database().child("spots/${spot.uuid}").setValue(spot)
        // Both comments share timestamp 7, and their contents are sorted before comparing rather
        // than relying on map order.
        val comments = listOf("a", "b").map { Comment().apply { uuid = "${spot.uuid}-$it"; content = it; timestamp = 7 } }
        for (comment in comments) database().child("comments/${spot.uuid}/${comment.uuid}").setValue(comment)

        assertEquals("Tower", current(repository.getLiveSpots())!![spot.uuid]!!.message)
        assertEquals(mapOf("u" to true), current(repository.getLiveSpotData(spot.uuid))!!.likes)
        assertEquals(2, current(repository.getLiveSpotCommentCount(spot.uuid)))
        assertEquals(listOf("a", "b"), current(repository.getLiveCommentsData(spot.uuid))!!.values.map { it.content }.sorted())
        assertEquals(7L, current(repository.getCommentLiveData(spot.uuid, comments[1].uuid))!!.timestamp)

        // An absent node gives a null value rather than an error, and the same LiveData fills in
        // once the node is created.
        val absent = repository.getLiveSpotData("absent")
        val observer = Observer<Spot> { }
        absent.observeForever(observer)
        idle()
        assertNull(absent.value)
        database().child("spots/absent/message").setValue("Appeared")
        idle()
        assertEquals("Appeared", absent.value!!.message)

        // Unobserved, it stops listening; observed again, it catches up.
        absent.removeObserver(observer)
        database().child("spots/absent/message").setValue("Changed")
        idle()
        assertEquals("Appeared", absent.value!!.message)
        absent.observeForever(observer)
        idle()
        assertEquals("Changed", absent.value!!.message)
    }
}
