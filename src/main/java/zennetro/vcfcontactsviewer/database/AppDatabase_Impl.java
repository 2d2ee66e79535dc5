/*
 * Builds the SQLite schema behind AppDatabase and hands out its DAO. createOpenHelper wraps a
 * RoomOpenHelper delegate, schema version 1, in the helper made by the configured factory. The
 * delegate creates or drops the single CacheFile table, and when the database opens it keeps that
 * database and starts the invalidation tracker. createInvalidationTracker watches that same table,
 * clearAllTables empties it, and cachedFilesDao lazily builds a single FileCacheDao_Impl for this
 * database object.
 */
package zennetro.vcfcontactsviewer.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for AppDatabase: CacheFileModel's table,
 * CacheFile, keyed on path, with its unique index on path and title.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile, so that a thread reading this outside the lock in cachedFilesDao sees a DAO that
     * is fully built.
     */
    private volatile FileCacheDao fileCacheDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Room compares the last argument, the identity hash, with the one stored in an already
        // created database.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `CacheFile` (`path` TEXT NOT NULL, `numOfRecords` INTEGER NOT NULL, `title` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`path`))");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CacheFile_path_title` ON `CacheFile` (`path`, `title`)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `CacheFile`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened database in the base class first, then starts the tracker on it
                // so that queries on CacheFile hear of writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "CacheFile-path-numOfRecords-title-time");
        // Creation, upgrade and open of the file named in the configuration all pass through the
        // delegate above, because it is the callback.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no shadow tables and no views, so CacheFile is the
        // only table watched.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "CacheFile");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows but keeps the table and its index.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `CacheFile`");
    }

    @Override
    public FileCacheDao cachedFilesDao() {
        // Double-checked locking: the DAO is built once, and later calls skip the lock.
        if (fileCacheDao == null) {
            synchronized (this) {
                if (fileCacheDao == null) fileCacheDao = new FileCacheDao_Impl(this);
            }
        }
        return fileCacheDao;
    }
}
