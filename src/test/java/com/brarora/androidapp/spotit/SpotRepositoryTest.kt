/*
 * Checks that SpotRepository keys spots by uuid in the Room store: a second insert with an
 * existing uuid replaces that row, updates and deletes find rows by uuid, and the LiveData list
 * follows each change. Room calls run through offMainThread, while the LiveData is watched on the
 * main looper through runUntil.
 */
package com.brarora.androidapp.spotit

import android.arch.lifecycle.Observer
import com.brarora.androidapp.fooddiary.repository.SpotRepository
import com.brarora.androidapp.spotit.model.data.Spot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotRepositoryTest {
    @Before
    fun setUp() = newProcess()

    @Test
    fun keepsSpotsByUuidThroughInsertReplaceUpdateAndDelete() {
        val repository = SpotRepository(app)
        var live: List<Spot>? = null
        // observeForever needs no lifecycle owner, so live follows every change until the test
        // ends.
        repository.getAllSpotItems().observeForever(Observer { live = it })
        val first = spot("First").apply {
            hidden = true
            comment_count = 3
            timestamp = 1234L
            address = "Main St"
        }
        val second = spot("Second")
        offMainThread {
            repository.insertItem(first)
            repository.insertItem(second)
            // This spot shares second's uuid, so the store keeps two rows, with "Replaced" in
            // place of "Second".
            repository.insertItem(spot("Replaced").apply { uuid = second.uuid })
        }
        runUntil("the live list") { live?.size == 2 }

        val read = offMainThread { repository.getSpot(first.uuid) }
        // Every field set on first comes back, along with the 45.5 latitude that spot() sets by
        // default.
        assertEquals(listOf("First", "Main St", true, 3, 1234L, 45.5, first.poster_uuid),
                listOf(read.message, read.address, read.hidden, read.comment_count, read.timestamp, read.latitude, read.poster_uuid))
        assertEquals(setOf("First", "Replaced"), offMainThread { repository.getAllSpotItemsList() }.map { it.message }.toSet())

        offMainThread { repository.update(first.apply { message = "Edited" }) }
        assertEquals("Edited", offMainThread { repository.getSpot(first.uuid) }.message)
        // A bare Spot carrying only second's uuid is enough to delete it.
        offMainThread { repository.removeItem(Spot().apply { uuid = second.uuid }) }
        runUntil("the live list after the delete") { live?.map { it.message } == listOf("Edited") }
        assertNull(offMainThread { repository.getSpot(second.uuid) })
    }
}
