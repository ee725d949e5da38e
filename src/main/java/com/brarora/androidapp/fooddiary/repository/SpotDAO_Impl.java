/*
 * Stores, updates, deletes and reads Spot rows in the spotItems table of the given RoomDatabase.
 * The constructor builds three reusable statements: insert-or-replace, update matched by uuid, and
 * delete by uuid. Each write method runs its statement inside its own transaction. Each read
 * method maps cursor rows onto Spot objects one column at a time through setters. getAllSpotItems
 * returns LiveData that reruns its query whenever the invalidation tracker reports a change to
 * spotItems, while getAllSpotItemsList and getSpot query once on the calling thread. The
 * placeholder numbers in each bind method must follow the column order written in its SQL.
 */
package com.brarora.androidapp.fooddiary.repository;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.brarora.androidapp.spotit.model.data.Spot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The adapter fields are declared with raw types, so passing a Spot to them is an unchecked call;
 * this annotation silences those warnings.
 */
@SuppressWarnings("unchecked")
public class SpotDAO_Impl extends SpotDAO {
  /**
   * Shared by every statement and query here; it supplies transactions, cursors and the
   * invalidation tracker used for LiveData refreshes.
   */
  private final RoomDatabase db;

  /**
   * Compiled once from createQuery and reused by insertItem for every insert.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Used by update; it binds all eleven columns plus the uuid again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * A shared statement is compiled once; callers must acquire it before binding and release it
   * afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement deleteItemStatement;

  public SpotDAO_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<Spot>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when the new row breaks a uniqueness constraint, SQLite deletes
        // the conflicting row and inserts this one instead of failing.
        return "INSERT OR REPLACE INTO `spotItems`(`uuid`,`hidden`,`address`,`latitude`,`longitude`,`message`,`picture_url`,`thumb_url`,`comment_count`,`poster_uuid`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Spot value) {
        // Placeholders are numbered from 1 in column-list order. Each nullable string is checked
        // first, so a null field is stored as SQL NULL through bindNull rather than passed to
        // bindString.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        // The boolean is stored as an integer, 1 for true and 0 for false; the readers below treat
        // any nonzero value as true.
        stmt.bindLong(2, value.getHidden() ? 1 : 0);
        if (value.getAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAddress());
        }
        // Latitude and longitude are primitive doubles, so no null check is needed.
        stmt.bindDouble(4, value.getLatitude());
        stmt.bindDouble(5, value.getLongitude());
        if (value.getMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessage());
        }
        if (value.getPicture_url() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPicture_url());
        }
        if (value.getThumb_url() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getThumb_url());
        }
        // The int comment count is widened to long, because integer columns bind only through
        // bindLong.
        stmt.bindLong(9, value.getComment_count());
        if (value.getPoster_uuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPoster_uuid());
        }
        stmt.bindLong(11, value.getTimestamp());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Spot>(db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement and undo its changes. The
        // eleven SET placeholders come first, and placeholder 12 is the WHERE uuid.
        return "UPDATE OR ABORT `spotItems` SET `uuid` = ?,`hidden` = ?,`address` = ?,`latitude` = ?,`longitude` = ?,`message` = ?,`picture_url` = ?,`thumb_url` = ?,`comment_count` = ?,`poster_uuid` = ?,`timestamp` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Spot value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        stmt.bindLong(2, value.getHidden() ? 1 : 0);
        if (value.getAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAddress());
        }
        stmt.bindDouble(4, value.getLatitude());
        stmt.bindDouble(5, value.getLongitude());
        if (value.getMessage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMessage());
        }
        if (value.getPicture_url() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPicture_url());
        }
        if (value.getThumb_url() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getThumb_url());
        }
        stmt.bindLong(9, value.getComment_count());
        if (value.getPoster_uuid() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPoster_uuid());
        }
        stmt.bindLong(11, value.getTimestamp());
        // Placeholder 12 binds the same uuid as placeholder 1, so the update finds the row by the
        // Spot's own uuid and never changes that key. A null uuid gives WHERE uuid = NULL, which
        // matches no row.
        if (value.getUuid() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUuid());
        }
      }
    };
    this.deleteItemStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM spotItems WHERE uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertItem(Spot spot) {
    // The insert runs in a transaction. If insertAndReturnId throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the insert back.
    db.beginTransaction();
    try {
      // The returned long is the row id that the insert statement reports.
      long _result = insertionAdapter.insertAndReturnId(spot);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int update(Spot spot) {
    // handle returns how many rows the UPDATE changed: 1 when a row with this uuid exists, 0 when
    // none does.
    int _total = 0;
    db.beginTransaction();
    try {
      _total += updateAdapter.handle(spot);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteItem(String uuid) {
    // The statement is acquired before the transaction starts. The finally block releases it after
    // endTransaction, so it goes back for reuse even when execution throws.
    SupportSQLiteStatement _stmt = deleteItemStatement.acquire();
    db.beginTransaction();
    try {
      // With a null uuid the WHERE clause compares against NULL, which is never true, so nothing
      // is deleted.
      if (uuid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uuid);
      }
      // The count of deleted rows is discarded, so the caller cannot tell whether a row matched.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteItemStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Spot>> getAllSpotItems() {
    final String _sql = "SELECT * FROM spotItems";
    // The query takes no arguments, so it is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Spot>>() {
      // Kept in a field because the tracker holds the observer only through a weak reference;
      // without this strong reference it could be collected and updates would stop.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Spot> compute() {
        // The observer is created and registered on the first compute only, so later recomputes do
        // not add duplicate observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("spotItems") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Marks the LiveData stale, which makes it run compute again and emit a fresh list
              // after any write to spotItems.
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute runs the same statement object, which is why it is not released here.
        final Cursor _cursor = db.query(_statement);
        try {
          // Column positions are looked up by name once per query, so the mapping does not depend
          // on the column order of SELECT *. A missing column throws.
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("hidden");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
          final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("picture_url");
          final int _cursorIndexOfThumbUrl = _cursor.getColumnIndexOrThrow("thumb_url");
          final int _cursorIndexOfCommentCount = _cursor.getColumnIndexOrThrow("comment_count");
          final int _cursorIndexOfPosterUuid = _cursor.getColumnIndexOrThrow("poster_uuid");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          // The list is sized to the row count; an empty table yields an empty list, not null.
          final List<Spot> _result = new ArrayList<Spot>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Spot _item;
            _item = new Spot();
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _item.setUuid(_tmpUuid);
            final boolean _tmpHidden;
            // Any nonzero stored value becomes true; for example 1 maps to true and 0 to false.
            _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
            _item.setHidden(_tmpHidden);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _item.setAddress(_tmpAddress);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final String _tmpPicture_url;
            _tmpPicture_url = _cursor.getString(_cursorIndexOfPictureUrl);
            _item.setPicture_url(_tmpPicture_url);
            final String _tmpThumb_url;
            _tmpThumb_url = _cursor.getString(_cursorIndexOfThumbUrl);
            _item.setThumb_url(_tmpThumb_url);
            final int _tmpComment_count;
            _tmpComment_count = _cursor.getInt(_cursorIndexOfCommentCount);
            _item.setComment_count(_tmpComment_count);
            final String _tmpPoster_uuid;
            _tmpPoster_uuid = _cursor.getString(_cursorIndexOfPosterUuid);
            _item.setPoster_uuid(_tmpPoster_uuid);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every compute, including when mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<Spot> getAllSpotItemsList() {
    final String _sql = "SELECT * FROM spotItems";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("hidden");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("picture_url");
      final int _cursorIndexOfThumbUrl = _cursor.getColumnIndexOrThrow("thumb_url");
      final int _cursorIndexOfCommentCount = _cursor.getColumnIndexOrThrow("comment_count");
      final int _cursorIndexOfPosterUuid = _cursor.getColumnIndexOrThrow("poster_uuid");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final List<Spot> _result = new ArrayList<Spot>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Spot _item;
        _item = new Spot();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final boolean _tmpHidden;
        _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
        _item.setHidden(_tmpHidden);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _item.setAddress(_tmpAddress);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpPicture_url;
        _tmpPicture_url = _cursor.getString(_cursorIndexOfPictureUrl);
        _item.setPicture_url(_tmpPicture_url);
        final String _tmpThumb_url;
        _tmpThumb_url = _cursor.getString(_cursorIndexOfThumbUrl);
        _item.setThumb_url(_tmpThumb_url);
        final int _tmpComment_count;
        _tmpComment_count = _cursor.getInt(_cursorIndexOfCommentCount);
        _item.setComment_count(_tmpComment_count);
        final String _tmpPoster_uuid;
        _tmpPoster_uuid = _cursor.getString(_cursorIndexOfPosterUuid);
        _item.setPoster_uuid(_tmpPoster_uuid);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after the cursor closes, because this statement serves only this single
      // query.
      _statement.release();
    }
  }

  @Override
  public Spot getSpot(String uuid) {
    final String _sql = "SELECT * FROM spotItems WHERE uuid = ?";
    // One bind slot is acquired for the uuid placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null uuid compares against NULL, matches nothing, and so makes this method return null.
    if (uuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uuid);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("hidden");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfPictureUrl = _cursor.getColumnIndexOrThrow("picture_url");
      final int _cursorIndexOfThumbUrl = _cursor.getColumnIndexOrThrow("thumb_url");
      final int _cursorIndexOfCommentCount = _cursor.getColumnIndexOrThrow("comment_count");
      final int _cursorIndexOfPosterUuid = _cursor.getColumnIndexOrThrow("poster_uuid");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final Spot _result;
      // Only the first row is mapped; any further rows with the same uuid are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Spot();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _result.setUuid(_tmpUuid);
        final boolean _tmpHidden;
        _tmpHidden = _cursor.getInt(_cursorIndexOfHidden) != 0;
        _result.setHidden(_tmpHidden);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _result.setAddress(_tmpAddress);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.setLongitude(_tmpLongitude);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _result.setMessage(_tmpMessage);
        final String _tmpPicture_url;
        _tmpPicture_url = _cursor.getString(_cursorIndexOfPictureUrl);
        _result.setPicture_url(_tmpPicture_url);
        final String _tmpThumb_url;
        _tmpThumb_url = _cursor.getString(_cursorIndexOfThumbUrl);
        _result.setThumb_url(_tmpThumb_url);
        final int _tmpComment_count;
        _tmpComment_count = _cursor.getInt(_cursorIndexOfCommentCount);
        _result.setComment_count(_tmpComment_count);
        final String _tmpPoster_uuid;
        _tmpPoster_uuid = _cursor.getString(_cursorIndexOfPosterUuid);
        _result.setPoster_uuid(_tmpPoster_uuid);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
      } else {
        // A null result means that no row matched, which callers must check before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
