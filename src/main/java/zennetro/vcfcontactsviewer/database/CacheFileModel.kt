/*
 * Describes one CacheFile row: a file path as primary key, its record count, title and timestamp.
 */
package zennetro.vcfcontactsviewer.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "CacheFile",
    indices = [Index(value = ["path", "title"], unique = true)])
/**
 * time defaults to the moment of construction, in epoch milliseconds.
 */
data class CacheFileModel(
    @PrimaryKey var path: String,
    var numOfRecords: Int,
    var title: String,
    var time: Long = System.currentTimeMillis()
)
