/*
 * Exports the device's contacts into a single .vcf file in the app's private files directory,
 * using one of two paths. LOW_RES asks the contacts provider for each contact's own vCard text,
 * found by lookup key, and concatenates those texts. HIGH_RES queries every data kind per contact
 * into Contact records, merges records that share a display name, and turns them into ez-vcard
 * VCard objects for VCardWriter. importContactsSync returns an ImportResult, while importContacts
 * runs the same work inside Extensions.runOnIO and reports through a callback. An empty contact
 * list counts as a failure, so no file is written in that case.
 */
package zennetro.vcfcontactsviewer.other

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.io.text.VCardWriter
import ezvcard.parameter.ImageType
import ezvcard.parameter.TelephoneType
import ezvcard.property.Address
import ezvcard.property.Birthday
import ezvcard.property.Email
import ezvcard.property.FormattedName
import ezvcard.property.Nickname
import ezvcard.property.Organization
import ezvcard.property.Photo
import ezvcard.property.StructuredName
import ezvcard.property.Telephone
import ezvcard.property.Url
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

object ImportHelper {

    /**
     * Selects the export path: LOW_RES copies the provider's own vCard text, and HIGH_RES builds
     * each card field by field.
     */
    enum class VCardGenType(val ord: Int) {
        LOW_RES(0),
        HIGH_RES(1)
    }

    /**
     * On failure error is true, numOfRecords stays 0 and file stays null. On success it carries
     * the number of cards written and the file they went to.
     */
    data class ImportResult(
            var error: Boolean,
            var numOfRecords: Int = 0,
            var file: File? = null)

    /**
     * One contact as gathered by importContactsHighRes. A null field means the provider had no row
     * of that kind, while the lists are set to empty when nothing was found.
     */
    private data class Contact(
        var photo: ByteArray? = null,
        var prefix: String? = null,
        var firstName: String? = null,
        var lastName: String? = null,
        var middleName: String? = null,
        var displayName: String? = null,
        var nickname: String? = null,
        var suffix: String? = null,
        var company: String? = null,
        var address: List<Address>? = null,
        var bday: String? = null,
        var note: String? = null,
        var emailList: List<String>? = null,
        var webList: List<String>? = null,
        var phones: List<ContactsPhone>? = null
    ) {
        /**
         * Builds a one-line summary of the name parts, company and birthday. Photo, note, middle
         * name and the lists are left out.
         */
        fun joinToString() = "p: $prefix; fn: $firstName; ln: $lastName; dn: $displayName; n: $nickname; s: $suffix; c: $company; bday: $bday"

        // Compares the photo by content; the address list is not part of equality
        override fun equals(other: Any?): Boolean {
            // Compares by value because the generated data-class equality would compare the
            // ByteArray photo by reference only.
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Contact

            // The photo matches only when both are null, or both are present with the same bytes.
            if (photo != null) {
                if (other.photo == null) return false
                if (!photo!!.contentEquals(other.photo!!)) return false
            } else if (other.photo != null) return false
            if (prefix != other.prefix) return false
            if (firstName != other.firstName) return false
            if (lastName != other.lastName) return false
            if (middleName != other.middleName) return false
            if (displayName != other.displayName) return false
            if (nickname != other.nickname) return false
            if (suffix != other.suffix) return false
            if (company != other.company) return false
            if (bday != other.bday) return false
            if (note != other.note) return false
            // List equality is element by element and in order. ContactsPhone values compare by
            // both number and label.
            if (emailList != other.emailList) return false
            if (webList != other.webList) return false
            if (phones != other.phones) return false

            return true
        }

        /**
         * Mirrors equals field for field, with the photo hashed by content and the address left
         * out, so that contacts that are equal also hash equal.
         */
        override fun hashCode(): Int {
            var result = photo?.contentHashCode() ?: 0
            result = 31 * result + (prefix?.hashCode() ?: 0)
            result = 31 * result + (firstName?.hashCode() ?: 0)
            result = 31 * result + (lastName?.hashCode() ?: 0)
            result = 31 * result + (middleName?.hashCode() ?: 0)
            result = 31 * result + (displayName?.hashCode() ?: 0)
            result = 31 * result + (nickname?.hashCode() ?: 0)
            result = 31 * result + (suffix?.hashCode() ?: 0)
            result = 31 * result + (company?.hashCode() ?: 0)
            result = 31 * result + (bday?.hashCode() ?: 0)
            result = 31 * result + (note?.hashCode() ?: 0)
            result = 31 * result + (emailList?.hashCode() ?: 0)
            result = 31 * result + (webList?.hashCode() ?: 0)
            result = 31 * result + (phones?.hashCode() ?: 0)
            return result
        }

    }

    /**
     * The type holds the display label from Phone.getTypeLabel, not a vCard type.
     * convertContactsToVCard maps it later.
     */
    private data class ContactsPhone(
        val tel: String,
        val type: String
    )

    /**
     * Only builds the path and creates nothing on disk. The name has no year, so at 14:07:09 on 5
     * March it gives Exported_Contacts_05_03_14_07_09.vcf.
     */
    internal fun createImportFile(context: Context): File {
        val time = System.currentTimeMillis()
        val tmpDate = SimpleDateFormat("dd_MM_HH_mm_ss", Locale.getDefault()).format(Date(time))

        return File(context.filesDir, "Exported_Contacts_$tmpDate.vcf")
    }


    /**
     * Blocks while reading every contact and writing the file, and writes vCard 4.0. The target
     * path is computed up front but is only opened once there is at least one card to write.
     */
    fun importContactsSync(context: Context, type: VCardGenType): ImportResult {
        // A single failure value is shared by the empty-list branch and both exception branches.
        val failureResult = ImportResult(true)
        val file: File = createImportFile(context)

        return when (type) {
            VCardGenType.HIGH_RES -> {
                // Passes the application context down so the provider queries do not hold the
                // caller's context.
                val list: List<VCard> = importContactsHighRes(context.applicationContext)
                if (list.isEmpty()) {
                    failureResult
                } else {
                    try {
                        // The file name only has second resolution, so an export within the same
                        // second as an earlier one replaces that file instead of adding to it.
                        VCardWriter(file, false, VCardVersion.V4_0).use { writer ->
                            for (vcard in list) {
                                writer.write(vcard)
                            }
                        }
                        // The count is the number of cards produced, after any merging by display
                        // name.
                        ImportResult(false, list.size, file)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failureResult
                    }
                }
            }
            VCardGenType.LOW_RES -> {
                // Each element is one contact's complete vCard text exactly as the provider
                // returned it.
                val list: List<String> = importContactsLowRes(context.applicationContext)
                if (list.isEmpty()) {
                    failureResult
                } else {
                    try {
                        // Passing false truncates any existing file at this path instead of
                        // appending to it.
                        FileOutputStream(file, false).use { outputStream ->
                            for (vcard in list) {
                                // Kotlin's toByteArray encodes as UTF-8, and the records are
                                // written back to back in list order.
                                outputStream.write(vcard.toByteArray())
                            }
                            // Flushes before use closes the stream.
                            outputStream.flush()
                        }
                        ImportResult(false, list.size, file)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failureResult
                    }
                }
            }
        }
    }


    /**
     * Does the same work as importContactsSync inside Extensions.runOnIO, but writes vCard 3.0.
     * The listener is called exactly once from inside that block, with (true, 0, null) for an
     * empty list or a write error. Callers that need a particular thread must switch to it
     * themselves.
     */
    fun importContacts(context: Context, type: VCardGenType, resultListener: (error: Boolean, numberOfRecords: Int, file: File?) -> Unit) {

        Extensions.runOnIO {
            // The file name is stamped with the time the block runs, not the time of the call.
            val file: File = createImportFile(context)
            when (type) {
                VCardGenType.HIGH_RES -> {
                    val list: List<VCard> = importContactsHighRes(context.applicationContext)
                    if (list.isEmpty()) {
                        resultListener(true, 0, null)
                    } else {
                        try {
                            VCardWriter(file, false, VCardVersion.V3_0).use { writer ->
                                for (vcard in list) {
                                    writer.write(vcard)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            resultListener(true, 0, null)
                            // Leaves the block early. Without it the success call below would also
                            // run, and the listener would fire twice.
                            return@runOnIO
                        }
                        // Runs only after use has closed the writer, so the file is complete when
                        // the listener sees it.
                        resultListener(false, list.size, file)
                    }
                }
                VCardGenType.LOW_RES -> {
                    val list: List<String> = importContactsLowRes(context.applicationContext)
                    if (list.isEmpty()) {
                        resultListener(true, 0, null)
                    } else {
                        try {
                            FileOutputStream(file, false).use { outputStream ->
                                for (vcard in list) {
                                    outputStream.write(vcard.toByteArray())
                                }
                                outputStream.flush()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            resultListener(true, 0, null)
                            return@runOnIO
                        }
                        resultListener(false, list.size, file)
                    }
                }
            }
        }
    }

    /**
     * Walks the Phone table, which has one row per phone number. A contact with three numbers
     * appears three times, and a contact without any number never appears. A null or empty cursor
     * gives an empty list.
     */
    @Suppress("DEPRECATION")
    internal fun importContactsLowRes(context: Context): List<String> {
        val contentResolver: ContentResolver = context.contentResolver

        // Shared with getVCardRecord across all rows, so that each contact's vCard is fetched only
        // once.
        val lookupKeyList = ArrayList<String>()
        var vCardRecord: String
        val vCardList = ArrayList<String>()

        val cursor: Cursor? = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null, null, null, null
        )

        if ((cursor?.count ?: 0) > 0) {
            // Positions on the first row before the do-while loop, so that row is processed too.
            cursor!!.moveToFirst()

            do {
                vCardRecord = getVCardRecord(context, cursor, lookupKeyList)
                // Repeat rows come back as "", as do unreadable or blank cards, and all of them
                // are dropped here.
                if (vCardRecord.isNotBlank()) {
                    vCardList.add(vCardRecord)
                }
            } while (cursor.moveToNext())
        }

        return vCardList
    }

    /**
     * Returns the contact's vCard text for the current row, or "" when this lookup key was already
     * handled or the provider returned nothing readable.
     */
    @Suppress("DEPRECATION")
    private fun getVCardRecord(context: Context, cursor: Cursor, lookupList: MutableList<String>): String {
        var vcard = ""
        // Reads the owning contact's lookup key from the current phone row.
        val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))

        // Linear search, so the total cost grows with the square of the number of phone rows.
        val alreadyAdded = lookupList.find{ it == lookupKey }

        if(alreadyAdded == null) {

            // The key is recorded before reading, so a contact whose read gives nothing is not
            // tried again on its later rows.
            lookupList.add(lookupKey)

            val vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey)
            // A null descriptor gives a null stream, and the method then returns "".
            val descriptor = context.contentResolver.openAssetFileDescriptor(vcardUri, "r")
            val stream: FileInputStream? = descriptor?.createInputStream()
            // The whole card is read into memory and decoded as UTF-8. A blank result becomes "".
            vcard = stream?.readBytes()?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() } ?: ""
            stream?.close()
        }

        return vcard
    }

    /**
     * Runs nine provider queries per contact (name, nickname, organization, note, phone, email,
     * website, birthday, address) plus one photo read. It then merges contacts by display name and
     * converts the survivors to VCards.
     */
    @Suppress("DEPRECATION")
    internal fun importContactsHighRes(context: Context): List<VCard> {

        val contentResolver: ContentResolver = context.contentResolver

        // Only the id is needed here, because every other field comes from the per-contact
        // queries.
        val projection = arrayOf(ContactsContract.Contacts._ID)

        val contactsCursor: Cursor? = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI, projection, null, null, null
        )

        val phoneContactList = ArrayList<Contact>()

        if ((contactsCursor?.count ?: 0) > 0) {
            // A new cursor starts before the first row, so moveToNext alone visits every row.
            while (contactsCursor!!.moveToNext()) {
                val contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID))

                // Filters Data rows by both MIME type and contact id using bind arguments. The
                // queries for nickname, organization and note follow the same pattern.
                val nameCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?", arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId), null)

                val nicknameCsr = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Nickname.CONTACT_ID + " = ? ", arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, contactId), null)

                val companyCsr = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? ", arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, contactId), null)

                val noteCsr = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Note.CONTACT_ID + " = ? ", arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, contactId), null)

                val phoneContact = Contact()

                // Only the first structured-name row is read. If the contact has several such
                // rows, the rest are ignored.
                if ((nameCur?.count ?: 0) > 0) {
                    nameCur!!.moveToFirst()
                    phoneContact.prefix = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX))
                    phoneContact.firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                    phoneContact.lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
                    phoneContact.displayName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                    phoneContact.suffix = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX))
                    phoneContact.middleName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME))
                }
                nameCur?.close()

                // Nickname, company and note each take only the first matching row.
                if ((nicknameCsr?.count ?: 0) > 0) {
                    nicknameCsr!!.moveToFirst()
                    phoneContact.nickname = nicknameCsr.getString(nicknameCsr.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME))
                }
                nicknameCsr?.close()

                if ((companyCsr?.count ?: 0) > 0) {
                    companyCsr!!.moveToFirst()
                    phoneContact.company = companyCsr.getString(companyCsr.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY))
                }
                companyCsr?.close()

                if ((noteCsr?.count ?: 0) > 0) {
                    noteCsr!!.moveToFirst()
                    phoneContact.note = noteCsr.getString(noteCsr.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE))
                }
                noteCsr?.close()

                val phoneNumbers = ArrayList<ContactsPhone>()
                val phoneCursor: Cursor? = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                    ),
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null
                )

                // Numbers are de-duplicated by their normalized form
                val phoneSet = HashSet<String?>()

                if ((phoneCursor?.count ?: 0) > 0) {
                    while (phoneCursor!!.moveToNext()) {
                        val number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // Turns the numeric type into its localized label, for example Home, Work
                        // or Mobile in English. The custom type falls back to the label "Custom".
                        val type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), "Custom").toString()
                        val normalizedNum: String? = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))

                        // HashSet.add returns false for a normalized form already seen, so the
                        // first raw NUMBER for each normalized form is kept with its label.
                        // NORMALIZED_NUMBER can be null; such numbers are all kept.
                        if (normalizedNum == null || phoneSet.add(normalizedNum)) {
                            // The raw NUMBER is stored, not the normalized form used for
                            // de-duplication.
                            phoneNumbers.add(ContactsPhone(number, type))
                        }
                    }
                }
                // Always set, so a contact without numbers gets an empty list, not null.
                phoneContact.phones = phoneNumbers

                phoneCursor?.close()

                val emailCursor: Cursor? = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.Email.DATA), ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    arrayOf(contactId), null
                )

                val emailContactList = ArrayList<String>()
                if ((emailCursor?.count ?: 0) > 0) {
                    while (emailCursor!!.moveToNext()) {
                        // DATA holds the address string itself.
                        val email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                        var uniqueEmail = true
                        for(tmpEmail in emailContactList){
                            if(tmpEmail == email){
                                uniqueEmail = false
                                break
                            }
                        }

                        if(uniqueEmail) {
                            emailContactList.add(email)
                        }
                    }
                }

                phoneContact.emailList = emailContactList
                emailCursor?.close()

                val websiteProjection = arrayOf(ContactsContract.CommonDataKinds.Website.URL)
                val websiteWhere = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?"
                val websiteWhereParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                val websiteCursor: Cursor? = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    websiteProjection, websiteWhere, websiteWhereParams, null)

                val websiteContactList = ArrayList<String>()
                // Website URLs are kept as they are, without de-duplication.
                if ((websiteCursor?.count ?: 0) > 0) {
                    while (websiteCursor!!.moveToNext()) {
                        val website = websiteCursor.getString(websiteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL))
                        websiteContactList.add(website)
                    }
                }
                phoneContact.webList = websiteContactList
                websiteCursor?.close()

                // Builds the contact's URI from the id so the provider can find its photo.
                val contactPhotoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                // The true flag asks for the high-resolution photo when one exists. The stream is
                // read fully and closed.
                val photoStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactPhotoUri, true)

                // A null stream means the contact has no photo.
                if (photoStream != null) {
                    val bytes = photoStream.use { it.readBytes() }
                    // An empty read leaves photo null, so no empty PHOTO property is written.
                    if (bytes.isNotEmpty()) {
                        phoneContact.photo = bytes
                    }
                }

                val data = arrayOf(ContactsContract.CommonDataKinds.Event.START_DATE)
                val where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?"
                val whereParameters = arrayOf(contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY.toString())
                val birthdayCursor: Cursor? = contentResolver.query(ContactsContract.Data.CONTENT_URI, data, where, whereParameters, null)
                // If the cursor is empty, moveToFirst returns false and the count check below
                // skips the read.
                birthdayCursor?.moveToFirst()

                if ((birthdayCursor?.count ?: 0) > 0) {
                    // Column 0 is START_DATE because the projection has only that column. The
                    // stored string is taken as it is, from the first birthday row only.
                    phoneContact.bday = birthdayCursor?.getString(0)
                }
                birthdayCursor?.close()

                val adrQuery = arrayOf(
                    contactId,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                )

                val adrCur: Cursor? = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    adrQuery, null
                )

                val contactAddresses = ArrayList<Address>()
                if ((adrCur?.count ?: 0) > 0) {
                    while (adrCur!!.moveToNext()) {
                        // The provider's one-line formatted address is stored as the vCard
                        // extended address. Region and other postal columns are not read.
                        val label = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS))
                        val street = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                        val country = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                        val city = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                        val postcode = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))

                        // Each postal row becomes its own Address, in cursor order.
                        val adr = Address()
                        adr.setStreetAddress(street)
                        adr.country = country
                        adr.postalCode = postcode
                        adr.extendedAddress = label
                        adr.locality = city

                        contactAddresses.add(adr)
                    }
                }

                phoneContact.address = contactAddresses

                adrCur?.close()

                // Contacts sharing a display name are merged, keeping the one with more phone numbers
                if(phoneContactList.find { contact -> contact.displayName == phoneContact.displayName} == null) {
                    phoneContactList.add(phoneContact)
                }else if((phoneContactList.find { contact -> contact.displayName == phoneContact.displayName }?.phones?.size ?: 0) < (phoneContact.phones?.size ?: 0)){
                    phoneContactList.remove(phoneContactList.find { contact -> contact.displayName == phoneContact.displayName })
                    phoneContactList.add(phoneContact)
                }

            }
        }
        contactsCursor?.close()

        // Conversion happens only after all merging, so the list it receives is final.
        return convertContactsToVCard(phoneContactList)
    }

    /**
     * Produces one VCard per Contact in the same order. Fields that are null or empty are skipped,
     * except the formatted and structured names.
     */
    private fun convertContactsToVCard(contacts: List<Contact>): List<VCard> {
        val vCardsList = ArrayList<VCard>(contacts.size)
        for (contact in contacts) {
            val vCard = VCard()
            // The display name is passed even when it is null.
            vCard.formattedName = FormattedName(contact.displayName)

            val n = StructuredName()
            if (contact.firstName != null) {
                n.given = contact.firstName
            }
            if (contact.lastName != null) {
                n.family = contact.lastName
            }
            if (contact.middleName != null) {
                n.additionalNames.add(contact.middleName)
            }
            if (contact.suffix != null) {
                n.suffixes.add(contact.suffix)
            }
            if (contact.prefix != null) {
                n.prefixes.add(contact.prefix)
            }

            // Always set, even when every name part is null.
            vCard.structuredName = n

            if (contact.photo != null) {
                // Photo bytes are labelled JPEG, the format that the provider stores photos in.
                vCard.addPhoto(Photo(contact.photo, ImageType.JPEG))
            }

            if (contact.nickname != null) {
                val nickname = Nickname()
                nickname.values.add(contact.nickname)
                vCard.nickname = nickname
            }

            if (contact.company != null) {
                val company = Organization()
                company.values.add(contact.company)
                vCard.organization = company
            }

            // The provider's raw date string is passed straight to Birthday without parsing it
            // here.
            if (contact.bday != null) {
                vCard.birthday = Birthday(contact.bday)
            }

            if (contact.note != null) {
                vCard.addNote(contact.note)
            }

            if (contact.emailList?.isNotEmpty() == true) {
                // One EMAIL property per stored address, in list order.
                vCard.emails.addAll(contact.emailList!!.map { email -> Email(email) })
            }

            if (contact.phones?.isNotEmpty() == true) {
                // The label is lowercased and looked up among the known vCard telephone types.
                // "Home" becomes home and "Work" becomes work, while "Mobile" matches no type and
                // falls back to CELL.
                vCard.telephoneNumbers.addAll(contact.phones!!.map { pn ->
                    Telephone(pn.tel).apply { types.add(TelephoneType.find(pn.type.lowercase(Locale.getDefault())) ?: TelephoneType.CELL) }
                })
            }

            if (contact.webList?.isNotEmpty() == true) {
                vCard.urls.addAll(contact.webList!!.map { url ->  Url(url) })
            }


            if (contact.address?.isNotEmpty() == true) {
                // The Address objects built during the query are added as they are.
                vCard.addresses.addAll(contact.address!!)
            }


            vCardsList.add(vCard)
        }
        return vCardsList
    }

}
