/*
 * Lazily builds one shared Room database, file vcf_db, on the first call and hands out its
 * file-cache DAO.
 */
package zennetro.vcfcontactsviewer.database

import android.content.Context
import androidx.room.Room

object AppDb {
    private var db: AppDatabase? = null
    private fun init(context: Context): AppDatabase {
        if (db == null) {
            // The application context is used because this instance outlives any caller.
            db = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java, "vcf_db"
            )
                .allowMainThreadQueries()
                .build()
        }
        return db!!
    }

    fun getCacheDao(context: Context): FileCacheDao {
        return init(context).cachedFilesDao()
    }
}
