/*
 * Room access to the spotItems table, where rows are keyed by uuid. The live query pushes fresh
 * lists to observers when the table changes, while the other queries run once and return straight
 * away.
 */
package com.brarora.androidapp.fooddiary.repository

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.brarora.androidapp.spotit.model.data.Spot

@Dao
abstract class SpotDAO {
    /**
     * Room re-runs this query and emits a new list each time spotItems is written, so observers
     * see inserts, updates and deletes.
     */
    @Query("SELECT * FROM spotItems")
    abstract fun getAllSpotItems(): LiveData<List<Spot>>

    @Query("SELECT * FROM spotItems")
    abstract fun getAllSpotItemsList(): List<Spot>

    @Query("DELETE FROM spotItems WHERE uuid = :id")
    abstract fun deleteItem(id: String)

    @Query("SELECT * FROM spotItems WHERE uuid = :id")
    abstract fun getSpot(id: String): Spot

    /**
     * REPLACE means a Spot whose uuid already exists overwrites that row instead of failing; the
     * returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertItem(item: Spot): Long

    /**
     * Matches on the uuid primary key and returns how many rows changed, which is 0 when no row
     * has that uuid.
     */
    @Update
    abstract fun update(item: Spot): Int
}
