/*
 * Wraps the Room DAO for Spot rows, passing each call straight through. Apart from the live list,
 * the calls run synchronously, so Room rejects them on the main thread unless the database allows
 * it.
 */
package com.brarora.androidapp.fooddiary.repository

import android.arch.lifecycle.LiveData
import android.content.Context

import com.brarora.androidapp.spotit.model.data.Spot
import com.brarora.androidapp.spotit.repository.RoomDB

class SpotRepository(context: Context) {
    /**
     * The DAO is taken once, when the repository is built, and reused by every call.
     */
    private val itemDAO = RoomDB.getDB(context).spotDao

    fun getAllSpotItems(): LiveData<List<Spot>> {
        return itemDAO.getAllSpotItems()
    }

    fun getAllSpotItemsList(): List<Spot> {
        return itemDAO.getAllSpotItemsList()
    }

    fun getSpot(uuid: String): Spot {
        return itemDAO.getSpot(uuid)
    }

    /**
     * Deletes by uuid alone; the other fields of item are not checked.
     */
    fun removeItem(item: Spot) {
        itemDAO.deleteItem(item.uuid)
    }

    fun insertItem(item: Spot): Long {
        return itemDAO.insertItem(item)
    }

    /**
     * The count of rows changed is dropped, so an update that matches no uuid passes silently.
     */
    fun update(item: Spot) {
        itemDAO.update(item)
    }
}
