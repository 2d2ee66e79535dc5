// Stand-in for the phone's contacts provider (the device's own, which Robolectric lacks): an
// SQLite table of raw contacts and one of data rows, with the provider's column names, registered
// for ContactsContract.AUTHORITY by the tests and by the start. Every raw contact is a contact.
package contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.Website
import android.telephony.PhoneNumberUtils

import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.parameter.ImageType
import ezvcard.parameter.TelephoneType
import ezvcard.property.Birthday
import ezvcard.property.StructuredName as VCardName

import java.io.File
import java.io.FileNotFoundException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class ContactsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, lookup TEXT, account_name TEXT, account_type TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
            (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB)")
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, lookup, account_name, account_type " +
            "FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id")
        db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, lookup FROM raw_contacts")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        return when (uri.pathSegments.first()) {
            "raw_contacts" -> {
                val id = db.insertOrThrow("raw_contacts", null, row)
                db.execSQL("UPDATE raw_contacts SET contact_id = _id, lookup = 'lookup' || _id WHERE _id = ?", arrayOf(id))
                ContentUris.withAppendedId(uri, id)
            }
            "data" -> {
                // The provider keeps each number's E.164 form beside it, and none for a number that has none
                if (row.getAsString("mimetype") == Phone.CONTENT_ITEM_TYPE && row.getAsString(Phone.NORMALIZED_NUMBER) == null) {
                    row.put(Phone.NORMALIZED_NUMBER, row.getAsString(Phone.NUMBER)?.let { PhoneNumberUtils.formatNumberToE164(it, Locale.getDefault().country) })
                }
                ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, row))
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val builder = SQLiteQueryBuilder()
        val segments = uri.pathSegments
        when {
            segments == listOf("data") -> builder.tables = "view_data"
            segments == listOf("data", "phones") -> builder.dataOf(Phone.CONTENT_ITEM_TYPE)
            segments == listOf("data", "emails") -> builder.dataOf(Email.CONTENT_ITEM_TYPE)
            segments == listOf("contacts") -> builder.tables = "view_contacts"
            else -> return null
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
    }

    private fun SQLiteQueryBuilder.dataOf(mimeType: String) {
        tables = "view_data"
        appendWhere("mimetype = ")
        appendWhereEscapeString(mimeType)
    }

    /**
     * A contact's vCard (contacts/as_vcard/<lookup>) and its photo (contacts/<id>/display_photo).
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val bytes = when {
            segments.size == 3 && segments[1] == "as_vcard" -> vCardOf(segments[2])?.toByteArray()
            segments.size == 3 && segments[2] == "display_photo" ->
                rows("contact_id = ? AND mimetype = ?", segments[1], Photo.CONTENT_ITEM_TYPE)
                    .firstNotNullOfOrNull { it["data15"] as ByteArray? }
            else -> null
        } ?: throw FileNotFoundException(uri.toString())
        val file = File.createTempFile("contact", null, context!!.cacheDir)
        file.writeBytes(bytes)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun rows(selection: String, vararg args: String): List<Map<String, Any?>> =
        db.query("view_data", null, selection, args, null, null, "_id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map { row ->
                row.columnNames.indices.associate { i ->
                    row.getColumnName(i) to if (row.getType(i) == Cursor.FIELD_TYPE_BLOB) row.getBlob(i) else row.getString(i)
                }
            }.toList()
        }

    private fun vCardOf(lookup: String): String? {
        val rows = rows("lookup = ?", lookup)
        if (rows.isEmpty()) return null
        val vCard = VCard()
        rows.forEach { row ->
            val value = row["data1"] as String?
            when (row["mimetype"]) {
                StructuredName.CONTENT_ITEM_TYPE -> {
                    vCard.setFormattedName(value)
                    vCard.structuredName = VCardName().apply {
                        given = row["data2"] as String?
                        family = row["data3"] as String?
                    }
                }
                Phone.CONTENT_ITEM_TYPE -> vCard.addTelephoneNumber(value,
                    if ((row["data2"] as String?) == Phone.TYPE_MOBILE.toString()) TelephoneType.CELL else TelephoneType.VOICE)
                Email.CONTENT_ITEM_TYPE -> vCard.addEmail(value)
                Website.CONTENT_ITEM_TYPE -> vCard.addUrl(value)
                Note.CONTENT_ITEM_TYPE -> vCard.addNote(value)
                Event.CONTENT_ITEM_TYPE -> if (row["data2"] == Event.TYPE_BIRTHDAY.toString()) {
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value ?: "", ParsePosition(0))
                        ?.let { vCard.birthday = Birthday(it, false) }
                }
                Photo.CONTENT_ITEM_TYPE -> vCard.addPhoto(ezvcard.property.Photo(row["data15"] as ByteArray, ImageType.JPEG))
            }
        }
        return Ezvcard.write(vCard).version(VCardVersion.V3_0).prodId(false).go()
    }

    /**
     * Gives null for every URI, unlike Android's contacts provider, which answers a MIME type for
     * its contact and data URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Changes nothing and answers 0, whereas Android's contacts provider updates the matching rows
     * and answers their count.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Removes nothing and answers 0, whereas Android's contacts provider deletes the matching rows
     * and answers their count.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
