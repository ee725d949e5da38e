/*
 * Supplies RoomDB's concrete Room wiring for the single spotItems table. Room first asks for the
 * open helper, whose delegate creates or drops that table and, on open, keeps the database and
 * starts invalidation tracking before any registered callbacks run. clearAllTables empties the
 * table inside a RoomDatabase transaction so observers hear of it. getSpotDao lazily creates one
 * SpotDAO_Impl over this database and returns it on every later call.
 */
package com.brarora.androidapp.spotit.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import com.brarora.androidapp.fooddiary.repository.SpotDAO;
import com.brarora.androidapp.fooddiary.repository.SpotDAO_Impl;

/**
 * Room implementation of RoomDB, in the form Room's annotation processor generates. It creates the
 * spotItems table with the eleven columns that SpotDAO_Impl binds and reads, and hands out one
 * SpotDAO_Impl.
 */
@SuppressWarnings("unchecked")
public class RoomDB_Impl extends RoomDB {
  /**
   * Set on first use by getSpotDao; volatile so the unlocked first read there sees a DAO fully
   * published by another thread.
   */
  private volatile SpotDAO _spotDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) matches version 1 in RoomDB's @Database annotation; Room stores the trailing
    // identity hash in the database and compares it on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uuid is the primary key, so an insert with a known uuid replaces that row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `spotItems` (`address` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `message` TEXT, `timestamp` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `picture_url` TEXT, `thumb_url` TEXT, `hidden` INTEGER NOT NULL, `poster_uuid` TEXT, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `spotItems`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is kept and the tracker set up before user callbacks run, so anything they
        // write is already seen by invalidation tracking.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Version 1 is the only schema, so there is no migration to validate.
      }
    }, "6344fa21c68acf7293199e48a5911b10");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // spotItems is the one table whose writes notify observers of DAO queries.
    return new InvalidationTracker(this, "spotItems");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread, since the delete below goes to disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The transaction goes through RoomDatabase so the tracker learns of the delete;
    // endTransaction in finally rolls back if the delete throws.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `spotItems`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public SpotDAO getSpotDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside it stops two threads each building a SpotDAO_Impl.
    if (_spotDAO != null) {
      return _spotDAO;
    } else {
      synchronized(this) {
        if(_spotDAO == null) {
          _spotDAO = new SpotDAO_Impl(this);
        }
        return _spotDAO;
      }
    }
  }
}
