package zennetro.vcfcontactsviewer.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for AppDatabase: one table, files_cache, the
 * one FileCacheDao_Impl's SQL works on, keyed on path.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile FileCacheDao fileCacheDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `files_cache` (`path` TEXT NOT NULL, `numOfRecords` INTEGER NOT NULL, `title` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`path`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `files_cache`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, "files_cache-path-numOfRecords-title-time");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "files_cache");
    }

    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `files_cache`");
    }

    @Override
    public FileCacheDao cachedFilesDao() {
        if (fileCacheDao == null) {
            synchronized (this) {
                if (fileCacheDao == null) fileCacheDao = new FileCacheDao_Impl(this);
            }
        }
        return fileCacheDao;
    }
}
