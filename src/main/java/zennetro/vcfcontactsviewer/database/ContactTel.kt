/*
 * Describes one phone-number row linked to a contact by uid; type may be null.
 */
package zennetro.vcfcontactsviewer.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "tel", indices = [Index("uid")]
)
data class ContactTel(
        var uid : String,
    var tel : String,
    var type : String? = null
)
