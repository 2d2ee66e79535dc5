/*
 * Robolectric tests that export contacts into the contacts provider set up by AppTest and read the
 * rows back by kind. Each test starts the app with write-contacts and account permissions and
 * opens a file. It starts export from the menu, from the parse-error screen or from one contact's
 * popup, picks the target in list dialogs, and waits for the rows and for the progress UI to
 * close. The last test registers Documents under the contacts authority so that the popup reaches
 * its error state.
 */
package zennetro.vcfcontactsviewer

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import zennetro.vcfcontactsviewer.showcontact.ShowContactFragment

class ExportTest : AppTest() {

    @Before
    fun grantContacts() = grant(Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)

    /**
     * Each exported card here has exactly one name row, so the name rows count the contacts.
     */
    private fun waitForExport(contacts: Int) {
        waitUntil("$contacts contacts in the provider") { contactData(StructuredName.CONTENT_ITEM_TYPE).size == contacts }
        // Assumes the loading dialog is the latest dialog and waits until it is dismissed.
        waitUntil("the loading dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun exportsAllContactsOfAFileToThePhone() {
        val activity = start()
        activity.show(file("two.vcf", TWO_CONTACTS).path)
        shadowOf(activity).clickMenuItem(R.id.action_export)
        clickListItem("Phone")

        waitForExport(2)
        // Rows come back in _id order, which is the file's card order. A null account type means
        // the "Phone" choice wrote no account.
        assertEquals(listOf(null to "Zoe Zed", null to "Ann Able"), contactData(StructuredName.CONTENT_ITEM_TYPE))
        // The numbers keep the spacing they had in the file.
        assertEquals(listOf("+1 555 0102", "+1 555 0101"), contactData(Phone.CONTENT_ITEM_TYPE).map { it.second })
        // Only the second card has an email.
        assertEquals(listOf("ann@example.com"), contactData(Email.CONTENT_ITEM_TYPE).map { it.second })
    }

    @Test
    fun exportAnywayIntoTheChosenGoogleAccount() {
        // Two accounts give the account list a real choice, and the test picks the second one.
        shadowOf(AccountManager.get(app)).addAccount(Account("work@corp.example", "com.example.exchange"))
        shadowOf(AccountManager.get(app)).addAccount(Account("me@gmail.com", "com.google"))
        val activity = start()
        // vCard text under a name that the jCard reader can't read: the error state offers export anyway
        activity.show(file("team.json", TWO_CONTACTS).path).requireView().findViewById<View>(R.id.showErrorParse).performClick()
        // The account list shows account names, so the second account is picked by its name.
        clickListItem("Account")
        clickListItem("me@gmail.com")

        waitForExport(2)
        // Each raw contact carries the type of the chosen account.
        assertEquals(listOf("com.google" to "Zoe Zed", "com.google" to "Ann Able"), contactData(StructuredName.CONTENT_ITEM_TYPE))
    }

    /**
     * Opens a one-card file, taps its only row, opens the contact's more menu and exports to the
     * phone. It returns the popup window, found by its loading container.
     */
    private fun MainActivity.exportShownContact(): View {
        show(file("one.vcf", "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Able\nTEL:+15550101\nEND:VCARD\n").path)
            .requireView().findViewById<RecyclerView>(R.id.showRecycler).rows().first().performClick()
        waitUntil("the contact to open") { fragment is ShowContactFragment }
        fragment!!.requireView().findViewById<View>(R.id.scButtonMore).performClick()
        clickListItem("Export to contacts")
        clickListItem("Phone")
        return windows().first { it.findViewById<View>(R.id.insertLoadingCont) != null }
    }

    @Test
    fun exportsOneContactWithThePopup() {
        val popup = start().exportShownContact()
        waitUntil("the done state") { popup.findViewById<View>(R.id.insertDoneCont).isShown }
        assertEquals(listOf(null to "Ann Able"), contactData(StructuredName.CONTENT_ITEM_TYPE))
        // After the done state, the popup closes by itself.
        waitUntil("the popup to close") { popup !in windows() }
    }

    @Test
    fun popupShowsTheErrorWhenTheInsertFails() {
        // a provider that takes no rows
        Robolectric.setupContentProvider(Documents::class.java, ContactsContract.AUTHORITY)
        val popup = start().exportShownContact()
        // The failed insert must switch the popup to its error state, and the popup must then
        // still close.
        waitUntil("the error state") { popup.findViewById<View>(R.id.insertErrorCont).isShown }
        waitUntil("the popup to close") { popup !in windows() }
    }
}
