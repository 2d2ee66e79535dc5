/*
 * Declares the Room database at schema version 1, whose one entity table holds cached-file
 * records.
 */
package zennetro.vcfcontactsviewer.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CacheFileModel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedFilesDao(): FileCacheDao
}
