package com.brarora.androidapp.spotit.repository

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.brarora.androidapp.fooddiary.repository.SpotDAO
import com.brarora.androidapp.spotit.model.data.Spot

/**
 * The app's one local database: spots saved while offline, until they are re-uploaded.
 * RoomDB_Impl beside it is the implementation that Room's annotation processor would generate.
 */
@Database(entities = [Spot::class], version = 1, exportSchema = false)
abstract class RoomDB : RoomDatabase() {
    abstract val spotDao: SpotDAO

    companion object {
        private const val DB_NAME = "spot_database"

        @Volatile
        private var instance: RoomDB? = null

        /**
         * Every caller shares one instance, so Room's invalidation tracker sees every write.
         */
        fun getDB(context: Context): RoomDB {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, RoomDB::class.java, DB_NAME)
                        .build().also { instance = it }
            }
        }
    }
}
