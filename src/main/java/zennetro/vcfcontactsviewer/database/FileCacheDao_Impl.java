/*
 * Stores and reads CacheFile rows, each holding a path, a record count, a title and a time,
 * through Room. The constructor builds three statement helpers that all share the one
 * RoomDatabase: an insert-or-replace adapter, a delete-by-path adapter and a reusable delete-all
 * statement. Each write method first asserts it is not inside a suspending transaction, then runs
 * its statement between beginTransaction and endTransaction, so a thrown exception leaves nothing
 * committed. Reads go through getAllCachedFiles, whose LiveData reruns the newest-first query
 * whenever one of these writes touches CacheFile.
 */
package zennetro.vcfcontactsviewer.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class FileCacheDao_Impl implements FileCacheDao {
    private final RoomDatabase db;
    private final EntityDeletionOrUpdateAdapter<CacheFileModel> deletionAdapterOfCacheFileModel;
    private final EntityInsertionAdapter<CacheFileModel> insertionAdapterOfCacheFileModel;
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    public FileCacheDao_Impl(RoomDatabase database) {
        this.db = database;
        // Binds parameters 1 to 4 in the same order as the column list in the query. Because of OR
        // REPLACE, a row that clashes with an existing row on a unique constraint replaces that
        // row instead of making the insert fail.
        this.insertionAdapterOfCacheFileModel = new EntityInsertionAdapter<CacheFileModel>(database) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CacheFile` (`path`,`numOfRecords`,`title`,`time`) VALUES (?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, CacheFileModel value) {
                // A null path or title is bound as SQL NULL instead of a string.
                if (value.getPath() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPath());
                }
                stmt.bindLong(2, value.getNumOfRecords());
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                stmt.bindLong(4, value.getTime());
            }
        };
        // Binds only the path, so the delete removes every row whose path equals the model's path,
        // whatever its other fields hold. A null path binds NULL, and `path = NULL` matches no row
        // in SQL, so nothing is deleted.
        this.deletionAdapterOfCacheFileModel = new EntityDeletionOrUpdateAdapter<CacheFileModel>(database) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public String createQuery() {
                return "DELETE FROM `CacheFile` WHERE `path` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement stmt, CacheFileModel value) {
                if (value.getPath() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPath());
                }
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM CacheFile";
            }
        };
    }

    @Override // zennetro.vcfcontactsviewer.database.FileCacheDao
    public void insert(final CacheFileModel cacheFileModel) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Inserts or replaces exactly one row for the given model.
            this.insertionAdapterOfCacheFileModel.insert(cacheFileModel);
            // Marks the transaction as committed; if this call is skipped, endTransaction rolls
            // the work back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // zennetro.vcfcontactsviewer.database.FileCacheDao
    public void delete(final CacheFileModel cacheFileModel) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle returns the number of rows deleted, but that count is dropped here, so
            // deleting a path with no matching row passes silently.
            this.deletionAdapterOfCacheFileModel.handle(cacheFileModel);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // zennetro.vcfcontactsviewer.database.FileCacheDao
    public void deleteAll() {
        this.db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction starts and is released in the
        // finally block after endTransaction. This returns it to Room for reuse even if the delete
        // throws.
        SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteAll.acquire();
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override // zennetro.vcfcontactsviewer.database.FileCacheDao
    public LiveData<List<CacheFileModel>> getAllCachedFiles() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CacheFile ORDER BY time DESC", 0);
        // The LiveData re-queries whenever CacheFile changes, so rows added or deleted through
        // this DAO reach observers without further calls. The false flag means the query does not
        // run inside a transaction.
        return this.db.getInvalidationTracker().createLiveData(new String[]{"CacheFile"}, false, new Callable<List<CacheFileModel>>() {
            @Override // java.util.concurrent.Callable
            public List<CacheFileModel> call() throws Exception {
                // Runs on every invalidation, not once, so each observer update reads the table
                // again from scratch.
                Cursor _cursor = DBUtil.query(FileCacheDao_Impl.this.db, _statement, false, null);
                try {
                    // Column positions are looked up by name once per query; a missing column
                    // throws before any row is read.
                    int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                    int _cursorIndexOfNumOfRecords = CursorUtil.getColumnIndexOrThrow(_cursor, "numOfRecords");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                    // Presized to the row count. An empty table yields an empty list, never null.
                    List<CacheFileModel> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // path and title are nullable, so a NULL column becomes a null field. The
                        // count and time columns are read directly as numbers.
                        String _tmpPath = _cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath);
                        int _tmpNumOfRecords = _cursor.getInt(_cursorIndexOfNumOfRecords);
                        String _tmpTitle = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
                        long _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        _result.add(new CacheFileModel(_tmpPath, _tmpNumOfRecords, _tmpTitle, _tmpTime));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releases the pooled query only when the LiveData's callable is garbage-collected,
            // because the same statement is re-run on every invalidation of CacheFile and must
            // stay acquired until then.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns an empty list because this DAO needs no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
