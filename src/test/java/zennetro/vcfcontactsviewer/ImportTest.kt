/*
 * Robolectric tests of copying the phone's contacts into new vCard files. The tests first write
 * cards into the contacts provider with ContactOperations. They then import either through the
 * main screen's button and a quality choice, or through ImportHelper directly, and parse the file
 * produced to compare fields. They also check that the loading dialog shows again after hiding,
 * and that an empty provider gives the import error.
 */
package zennetro.vcfcontactsviewer

import android.Manifest
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ezvcard.Ezvcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.exportLibrary.ContactOperations
import zennetro.vcfcontactsviewer.other.ImportHelper
import zennetro.vcfcontactsviewer.other.LoadingDialog

import java.io.File

/**
 * One card with a full and a structured name, a mobile and a work number, an email and a full-date
 * birthday.
 */
const val ANN = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Able\nN:Able;Ann;;;\nTEL;TYPE=CELL:+15550101\nTEL;TYPE=WORK:+15550199\n" +
    "EMAIL:ann@example.com\nBDAY:1990-05-01\nEND:VCARD\n"

class ImportTest : AppTest() {

    @Before
    fun grantContacts() = grant(Manifest.permission.READ_CONTACTS)

    /**
     * quality is a string resource id, and the list item whose text equals that string is clicked.
     */
    private fun MainActivity.importContacts(quality: Int) {
        findViewById<View>(R.id.mainFabContainer).withText("Import contacts").performClick()
        clickListItem(getString(quality))
    }

    /** The file that the import put first in the recent list, with the count it shows. */
    private fun MainActivity.importedFile(): Pair<File, String> {
        val recent = findViewById<RecyclerView>(R.id.mainRecyclerView)
        waitUntil("the imported file in the recent list") { recent.rows().isNotEmpty() }
        // The row must show at least two texts: the file name first, then the count.
        val (name, count) = recent.rows().first().texts()
        return File(filesDir, name) to count
    }

    @Test
    fun importsThePhonesContactsIntoANewFile() {
        // Inserted before the card's END line, so only the first card gets a photo.
        val photo = "PHOTO;ENCODING=b;TYPE=PNG:${photoBase64()}\n"
        Ezvcard.parse(ANN.replace("END:", photo + "END:") + "BEGIN:VCARD\nVERSION:3.0\nFN:Zoe Zed\nTEL:+15550102\nEND:VCARD\n").all().forEach { ContactOperations(app, null, null).insertContact(it) }
        val activity = start()

        // Each round ends by deleting its file and clearing the cache, so the next round's file is
        // the only row.
        for (quality in listOf(R.string.low_res_vcard_desc, R.string.high_res_vcard_desc)) {
            activity.importContacts(quality)
            val (file, count) = activity.importedFile()
            // The file name is "Exported_Contacts_" plus digits and underscores, with the .vcf
            // extension.
            assertTrue(file.name, file.name.matches(Regex("Exported_Contacts_[0-9_]+\\.vcf")))
            assertEquals("Contacts: 2", count)

            // Sorting by formatted name keeps the check independent of the order the import writes
            // cards in.
            val cards = Ezvcard.parse(file).all().sortedBy { it.formattedName.value }
            assertEquals(listOf("Ann Able", "Zoe Zed"), cards.map { it.formattedName.value })
            val ann = cards.first()
            // neither number has an E.164 form, and both are kept
            assertEquals(listOf("+15550101", "+15550199"), ann.telephoneNumbers.map { it.text })
            assertEquals("ann@example.com", ann.emails.single().value)
            // Photo bytes must survive both qualities.
            assertTrue(ann.photos.single().data.isNotEmpty())
            assertTrue(ann.birthday != null)
            file.delete()
            AppDb.getCacheDao(app).deleteAll()
            // Waits until the list has taken in the cleared cache before the next round.
            waitUntil("an empty recent list") { activity.findViewById<RecyclerView>(R.id.mainRecyclerView).rows().isEmpty() }
        }
    }

    @Test
    fun anExportInTheSameSecondReplacesTheEarlierFile() {
        // One card in the provider, so any file holding more than one card holds a repeat.
        ContactOperations(app, null, null).insertContact(Ezvcard.parse(ANN).first())
        for (type in ImportHelper.VCardGenType.values()) {
            ImportHelper.importContactsSync(app, type)
            // Two exports in a row of the same type: the second file must hold the one card, not a
            // copy appended to the first.
            val again = ImportHelper.importContactsSync(app, type)
            assertEquals(1, Ezvcard.parse(again.file).all().size)
        }
    }

    @Test
    fun loadingDialogShowsAgainAfterHiding() {
        // Hiding and then showing again must leave the dialog visible.
        LoadingDialog(start()).apply { show(); hide(); show() }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun noContactsGivesTheImportError() {
        val activity = start()
        activity.importContacts(R.string.low_res_vcard_desc)
        // With no contacts in the provider, the import ends in a dialog whose message is the
        // import error.
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.isShown == true }
        assertEquals(activity.getString(R.string.import_error), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }
}
