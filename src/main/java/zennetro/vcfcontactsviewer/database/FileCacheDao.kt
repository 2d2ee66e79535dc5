/*
 * Reads and writes the CacheFile table: an observable list newest first, insert-or-replace, and
 * deletion of one or all rows.
 */
package zennetro.vcfcontactsviewer.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FileCacheDao {
    @get:Query("SELECT * FROM CacheFile order by time desc")
    val allCachedFiles: LiveData<List<CacheFileModel>>

    /**
     * A clash on path replaces the old row, refreshing its count and time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(model: CacheFileModel)

    @Query("DELETE FROM CacheFile")
    fun deleteAll()

    @Delete()
    fun delete(model: CacheFileModel)
}
