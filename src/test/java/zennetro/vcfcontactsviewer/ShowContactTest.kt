/*
 * Robolectric tests of the contact screen, each writing vCard text to a file and opening its one
 * card through openContact. openContact shows the file's list, clicks its first row, waits for
 * ShowContactFragment to replace the list and returns that fragment's view. The tests then find
 * views by id to check the shown fields and the intents, clipboard and toast their clicks give,
 * the share text, a name-only card, a site without a scheme, and the ways back to the list.
 */
package zennetro.vcfcontactsviewer

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import zennetro.vcfcontactsviewer.show.ShowFragment
import zennetro.vcfcontactsviewer.showcontact.ShowContactFragment

import java.io.ByteArrayOutputStream

/**
 * Compresses an 8×8 bitmap to PNG and encodes it with NO_WRAP, so the Base64 has no line breaks
 * and fits on the single PHOTO line of the vCard text.
 */
fun photoBase64(): String {
    val bytes = ByteArrayOutputStream()
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
}

class ShowContactTest : AppTest() {

    private fun MainActivity.openContact(vcf: String): View {
        val list = show(file("contact.vcf", vcf).path).requireView().findViewById<RecyclerView>(R.id.showRecycler)
        list.rows().first().performClick()
        // The contact opens after the click returns, so the cast below would throw
        // ClassCastException if it ran before this wait.
        waitUntil("the contact to open") { fragment is ShowContactFragment }
        return (fragment as ShowContactFragment).requireView()
    }

    @Test
    fun showsEveryFieldOfTheContact() {
        val activity = start()
        val view = activity.openContact("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Able\nTEL;TYPE=CELL:+15550101\nTEL;TYPE=WORK:+15550199\n" +
            "EMAIL:ann@example.com\nURL:https://example.com/ann\nNOTE:Met at the fair\nBDAY:1990-05-01\n" +
            "ADR:;Building 5;12 Main St;Springfield;;12345;USA\nPHOTO;ENCODING=b;TYPE=PNG:${photoBase64()}\nEND:VCARD\n")

        assertEquals("Ann Able", view.findViewById<android.widget.TextView>(R.id.scName).text.toString())
        // The photo is set on the ImageView later than the name, so the test waits for a
        // BitmapDrawable rather than asserting at once.
        waitUntil("the photo") { view.findViewById<ImageView>(R.id.scImage).drawable is BitmapDrawable }
        val phones = view.findViewById<LinearLayout>(R.id.scTelContainer).let { box -> (0 until box.childCount).map { box.getChildAt(it) } }
        // The second text of each phone row is its type label, in file order: TYPE=CELL gives
        // "cell", TYPE=WORK gives "work".
        assertEquals(listOf("cell", "work"), phones.map { it.texts()[1] })
        val other = view.findViewById<View>(R.id.scOtherContainer)
        assertTrue(other.isShown)
        // Pins the section's order: header, e-mail, site, birthday, note, address. BDAY 1990-05-01
        // must appear as day.month.year, 01.05.1990, and the address shows its second ADR
        // component, "Building 5".
        assertEquals(listOf("More", "ann@example.com", "https://example.com/ann", "01.05.1990", "Met at the fair", "Building 5"), other.texts())

        phones[0].performClick()
        // A tap on the row dials the number as written in the card, in a tel: URI.
        shadowOf(activity).nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_DIAL, "tel", "+15550101"), listOf(it.action, it.data!!.scheme, it.data!!.schemeSpecificPart)) }
        phones[1].findViewById<View>(R.id.scTelMessage).performClick()
        // The row's message button opens an sms: URI for that row's number, here the second one.
        shadowOf(activity).nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_VIEW, "sms", "+15550199"), listOf(it.action, it.data!!.scheme, it.data!!.schemeSpecificPart)) }

        phones[1].performLongClick()
        assertEquals("+15550199", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // A long click copies the raw number and confirms it with a toast.
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())

        view.findViewById<View>(R.id.scButtonMore).performClick()
        clickListItem("Share")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text holds only the name, each phone and the e-mail; the site, note, birthday
        // and address are left out.
        assertEquals("Name: Ann Able\nPhone: +15550101\nPhone: +15550199\nE-mail: ann@example.com", share.getStringExtra(Intent.EXTRA_TEXT))

        view.findViewById<View>(R.id.scButtonBack).performClick()
        waitUntil("the list again") { activity.fragment is ShowFragment }
    }

    @Test
    fun contactWithOnlyANameHidesTheOtherSection() {
        val view = start().openContact("BEGIN:VCARD\nVERSION:3.0\nFN:Zoe Zed\nEND:VCARD\n")
        assertEquals("Zoe Zed", view.findViewById<android.widget.TextView>(R.id.scName).text.toString())
        // A card with only FN hides the whole other section and adds no phone rows.
        assertFalse(view.findViewById<View>(R.id.scOtherContainer).isShown)
        assertEquals(0, view.findViewById<LinearLayout>(R.id.scTelContainer).childCount)
    }

    @Test
    fun siteWithoutASchemeOpensOverHttpAndUpGoesBackOneScreen() {
        val activity = start()
        val view = activity.openContact("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Able\nURL:example.com/ann\nEND:VCARD\n")
        // With only a URL in the card, the child after the section's first child is the site row.
        view.findViewById<LinearLayout>(R.id.scOtherContainer).getChildAt(1).performClick()
        assertEquals("http://example.com/ann", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        // Runs the pending fragment transaction, so the next line sees the list fragment.
        idle()
        assertTrue(activity.fragment is ShowFragment)
    }
}
