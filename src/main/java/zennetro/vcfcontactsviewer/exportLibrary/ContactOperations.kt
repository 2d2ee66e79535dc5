/*
 * Turns one parsed vCard into a batch of contacts-provider inserts and applies it. insertContact
 * first queues the raw contact. Then, through the local addRow helper, it queues one data row for
 * each supported field, each row pointing back to that first operation for its raw contact id.
 * phoneType reduces a number's vCard type flags to a single provider type. Nothing is written
 * until the single applyBatch call at the end, after the whole list is built.
 */
package zennetro.vcfcontactsviewer.exportLibrary

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import ezvcard.VCard
import ezvcard.parameter.TelephoneType

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Writes vCards into the phone's contacts, under the given account, or under none when its name
 * and type are null (phone storage).
 */
class ContactOperations(private val context: Context, private val accountName: String?, private val accountType: String?) {

    /**
     * One raw contact and a data row for each field of the card, in one batch.
     */
    fun insertContact(vCard: VCard) {
        // This must stay operation 0, because every data row reads its raw contact id back from
        // the result at that index.
        val operations = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .build()
        )
        // Each pair becomes one column, and a pair whose value is null is still put, as a null
        // column.
        fun addRow(mimeType: String, vararg values: Pair<String, Any?>) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType)
                .apply { values.forEach { withValue(it.first, it.second) } }
                .build())
        }

        val name = vCard.structuredName
        // The row is written when either name form is present. Only the first of several middle
        // names, prefixes or suffixes is kept.
        if (name != null || vCard.formattedName != null) {
            addRow(StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME to vCard.formattedName?.value,
                StructuredName.GIVEN_NAME to name?.given,
                StructuredName.FAMILY_NAME to name?.family,
                StructuredName.MIDDLE_NAME to name?.additionalNames?.firstOrNull(),
                StructuredName.PREFIX to name?.prefixes?.firstOrNull(),
                StructuredName.SUFFIX to name?.suffixes?.firstOrNull())
        }
        // Every nickname value gets its own row.
        vCard.nickname?.values?.forEach { addRow(Nickname.CONTENT_ITEM_TYPE, Nickname.NAME to it) }
        // When the property has no text, the number is taken from its tel: URI.
        vCard.telephoneNumbers.forEach { phone ->
            addRow(Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER to (phone.text ?: phone.uri?.number),
                Phone.TYPE to phoneType(phone.types))
        }
        vCard.emails.forEach { addRow(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it.value) }
        vCard.urls.forEach { addRow(Website.CONTENT_ITEM_TYPE, Website.URL to it.value) }
        vCard.notes.forEach { addRow(Note.CONTENT_ITEM_TYPE, Note.NOTE to it.value) }
        // Tried in this order: a full date as year-month-day, then a partial date in extended ISO
        // 8601, then the free text. Any of them can leave the date null.
        vCard.birthday?.let { birthday ->
            val date = birthday.date?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) }
                ?: birthday.partialDate?.toISO8601(true) ?: birthday.text
            addRow(Event.CONTENT_ITEM_TYPE, Event.START_DATE to date, Event.TYPE to Event.TYPE_BIRTHDAY)
        }
        // A label wins. Otherwise the non-blank parts are joined, so street "A", city "B" and a
        // blank country give "A, B". The extended address appears only in this formatted text.
        vCard.addresses.forEach { address ->
            val formatted = address.label ?: listOf(address.extendedAddress, address.streetAddress,
                address.locality, address.region, address.postalCode, address.country)
                .filter { !it.isNullOrBlank() }.joinToString(", ")
            addRow(StructuredPostal.CONTENT_ITEM_TYPE,
                StructuredPostal.FORMATTED_ADDRESS to formatted,
                StructuredPostal.STREET to address.streetAddress,
                StructuredPostal.CITY to address.locality,
                StructuredPostal.REGION to address.region,
                StructuredPostal.POSTCODE to address.postalCode,
                StructuredPostal.COUNTRY to address.country)
        }
        // Each organization keeps only its first value as the company name.
        vCard.organizations.forEach { addRow(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to it.values.firstOrNull()) }
        // Only the first photo that carries embedded bytes is stored, so photos given only as a
        // link are skipped.
        vCard.photos.firstOrNull { it.data != null }?.let { addRow(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to it.data) }

        // A failing batch throws out of insertContact to its caller.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }

    /**
     * First match wins. FAX with WORK gives work fax, FAX alone gives home fax, and CELL with WORK
     * gives mobile because CELL is tested before WORK. No known flag gives other.
     */
    private fun phoneType(types: List<TelephoneType>) = when {
        TelephoneType.FAX in types && TelephoneType.WORK in types -> Phone.TYPE_FAX_WORK
        TelephoneType.FAX in types -> Phone.TYPE_FAX_HOME
        TelephoneType.CELL in types -> Phone.TYPE_MOBILE
        TelephoneType.HOME in types -> Phone.TYPE_HOME
        TelephoneType.WORK in types -> Phone.TYPE_WORK
        TelephoneType.PAGER in types -> Phone.TYPE_PAGER
        TelephoneType.CAR in types -> Phone.TYPE_CAR
        else -> Phone.TYPE_OTHER
    }
}
