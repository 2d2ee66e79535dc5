/*
 * Robolectric tests of opening files through the system picker and the in-app file manager, plus
 * the helpers that judge names and MIME types. Documents serves a fixed set of picker documents,
 * each with a type and content, under its own authority. Picked documents are copied into the
 * app's files. Unsupported, empty and unreadable results must each end in their toast. The file
 * manager walks from the storage roots into a folder and back, and opens a vCard.
 */
package zennetro.vcfcontactsviewer

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.CheckBox

import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import zennetro.vcfcontactsviewer.filesview.FileManagerFragment
import zennetro.vcfcontactsviewer.other.Utils
import zennetro.vcfcontactsviewer.show.ShowFragment

import java.io.File
import java.io.FileNotFoundException

/**
 * Two cards, in the reverse of name order. Only the second has a typed number and an email.
 */
const val TWO_CONTACTS = "BEGIN:VCARD\nVERSION:3.0\nFN:Zoe Zed\nTEL:+1 555 0102\nEND:VCARD\n" +
    "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Able\nTEL;TYPE=CELL:+1 555 0101\nEMAIL:ann@example.com\nEND:VCARD\n"

/**
 * Documents that a picker hands over: content://test.documents/<name>, with their types.
 */
class Documents : ContentProvider() {
    /**
     * Each name maps to a MIME type and content. "contacts" has no extension, so only its type can
     * mark it as a vCard. The null content of "lost.vcf" makes opening it fail.
     */
    private val documents = mapOf(
        "contacts" to ("text/x-vcard" to TWO_CONTACTS),
        "team.json" to ("application/json" to ""),
        "notes.txt" to ("text/plain" to "notes"),
        "lost.vcf" to ("text/x-vcard" to null)
    )

    /**
     * A one-row cursor: the mime_type column gets the document's type, and every other requested
     * column gets its name. An unknown name throws from getValue.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            val name = uri.lastPathSegment!!
            addRow(projection!!.map { if (it == "mime_type") documents.getValue(name).first else name })
        }

    /**
     * Writes the content to a temporary file in the cache directory and opens it read-only. Null
     * content throws FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("document", null, context!!.cacheDir)
        file.writeText(documents.getValue(uri.lastPathSegment!!).second ?: throw FileNotFoundException(uri.toString()))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}

class OpenFileTest : AppTest() {

    private fun document(name: String) = Uri.parse("content://test.documents/$name")

    @Before
    fun registerDocuments() {
        // Registers the provider under the authority that document() builds. The storage
        // permission lets the file manager list folders.
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The checkbox picks between the system picker, when checked, and the in-app file manager.
     */
    private fun MainActivity.openFile(systemPicker: Boolean) {
        findViewById<CheckBox>(R.id.mainPickType).isChecked = systemPicker
        findViewById<View>(R.id.mainFabContainer).withText("Open file").performClick()
        idle()
    }

    @Test
    fun systemPickerOpensTheDocument() {
        val activity = start()
        activity.openFile(systemPicker = true)
        // The system picker must be started for a result with ACTION_OPEN_DOCUMENT.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document("contacts")))
        waitUntil("the picked file to show") { (activity.fragment as? ShowFragment)?.adapter?.isLoaded == true }
        // The copy is named "contacts" plus ".vcf", taken from its text/x-vcard type, because the
        // name has no extension.
        val copy = File(app.filesDir, "contacts.vcf")
        assertEquals(TWO_CONTACTS, copy.readText())
        assertEquals(copy.path, (activity.fragment as ShowFragment).path)
        // Shown in name order, although the file lists the other card first.
        assertEquals(listOf("Ann Able", "Zoe Zed"), (activity.fragment as ShowFragment).adapter.getData().map { it.formattedName.value })
    }

    @Test
    fun systemPickerRejectsOtherDocumentsAndEmptyResults() {
        val activity = start()
        activity.openFile(systemPicker = true)
        val pick = shadowOf(activity).nextStartedActivityForResult

        // text/plain with a .txt name is refused with a toast, and nothing is copied.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document("notes.txt")))
        idle()
        assertEquals(app.getString(R.string.not_supp_file_format, "notes.txt"), ShadowToast.getTextOfLatestToast())
        assertFalse(File(app.filesDir, "notes.txt").exists())

        activity.openFile(systemPicker = true)
        // A result with no data gives the data_null toast.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(app.getString(R.string.data_null), ShadowToast.getTextOfLatestToast())

        activity.openFile(systemPicker = true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(document("lost.vcf")))
        // Waits until the toast differs from the previous one, because opening lost.vcf fails on a
        // background path.
        waitUntil("the read error") { ShadowToast.getTextOfLatestToast() != app.getString(R.string.data_null) }
        assertEquals("Failed to decode the file. It was moved or deleted", ShadowToast.getTextOfLatestToast())
        // The loading dialog must be closed after the read error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fileManagerWalksFoldersAndOpensAFile() {
        val root = Environment.getExternalStorageDirectory()
        // One folder holding a vCard, a text file and an empty subfolder.
        val folder = File(root, "Phonebook").apply { mkdirs() }
        val vcf = File(folder, "family.vcf").apply { writeText(TWO_CONTACTS) }
        File(folder, "readme.txt").writeText("")
        File(folder, "old").mkdir()

        val activity = start()
        activity.openFile(systemPicker = false)
        // Looked up again each time, because every folder opens a new file manager fragment.
        fun list() = (activity.fragment as FileManagerFragment).requireView().findViewById<RecyclerView>(R.id.fileManagerRecycler)
        // Waits until a new fragment is shown and, if it is a file manager, until its list has
        // rows.
        fun click(name: String) {
            val shown = activity.fragment
            list().rows().first { it.texts() == listOf(name) }.performClick()
            waitUntil("$name to open") {
                activity.fragment !== shown && (activity.fragment !is FileManagerFragment || list().rows().isNotEmpty())
            }
        }

        // The first level lists the storage roots by folder name.
        assertTrue(list().rows().any { it.texts() == listOf(root.name) })
        // a tap on a row whose position the list is working out again is ignored
        list().rows().first().let { row -> list().adapter!!.notifyDataSetChanged(); row.performClick() }
        click(root.name)
        click("Phonebook")
        // The "..." up row comes first, then folders, then supported files. readme.txt is filtered
        // out.
        assertEquals(listOf("...", "old", "family.vcf"), list().rows().map { it.texts().single() })
        // "..." goes back to the parent folder.
        click("...")
        assertTrue(list().rows().any { it.texts() == listOf("Phonebook") })
        click("Phonebook")
        click("family.vcf")
        assertEquals(vcf.path, (activity.fragment as ShowFragment).path)
    }

    @Test
    fun supportedFormatsAndExtensions() {
        // The extension check ignores case, so "JSON" passes.
        assertTrue(listOf("vcf", "xml", "html", "JSON").all { Utils.isSupportedFormat(it) })
        assertFalse(Utils.isSupportedFormat("txt"))

        assertTrue(Utils.isNameWithExtension("team.json"))
        assertFalse(Utils.isNameWithExtension("notes.txt"))
        // A name without a dot never counts as having a supported extension.
        assertFalse(Utils.isNameWithExtension("contacts"))
        assertFalse(Utils.isNameWithExtension(null))

        val contacts = DocumentFile.fromSingleUri(app, document("contacts"))!!
        // The extension comes from the MIME type: text/x-vcard gives ".vcf".
        assertEquals(".vcf", Utils.getExtension(contacts))
        assertTrue(Utils.isSupportedFormat(contacts))
        assertEquals(".json", Utils.getExtension(DocumentFile.fromSingleUri(app, document("team.json"))!!))
        val notes = DocumentFile.fromSingleUri(app, document("notes.txt"))!!
        // text/plain maps to no extension, so the result is empty.
        assertEquals("", Utils.getExtension(notes))
        // Neither the ".txt" name nor the type is supported, so the document is refused.
        assertFalse(Utils.isSupportedFormat(notes))
    }
}
