/*
 * Pairs a contact with the tel rows whose uid equals its uid, matched on uid alone.
 */
package zennetro.vcfcontactsviewer.database

import androidx.room.Embedded
import androidx.room.Relation

data class ContactWithTel(
    @Embedded var contact: ContactRecordModels,
    @Relation(
        parentColumn = "uid",
        entityColumn = "uid"
    )
    var tels : List<ContactTel>
)
