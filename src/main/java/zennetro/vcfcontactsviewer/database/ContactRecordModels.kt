/*
 * Describes one contact row keyed by the pair of uid and path, so one uid may recur across files;
 * email, web and note may be null.
 */
package zennetro.vcfcontactsviewer.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "contact",
    primaryKeys = ["uid", "path"],
    indices = [Index("uid"), Index("path")]
)
data class ContactRecordModels(
    var uid: String,
    var path: String,
    var name: String,
    var image: String,
    var email: String? = null,
    var web: String? = null,
    var note: String? = null
)
