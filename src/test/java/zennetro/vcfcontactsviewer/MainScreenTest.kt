/*
 * Robolectric tests of the main screen: the recent-files list backed by the cache DAO, the
 * floating buttons, the picker checkbox, the policy dialog and the rate prompt. Rows are inserted
 * into the DAO directly, and the tests wait until the list shows them. The recent list is then
 * used to open, delete, share and open files again. Other tests cover a recreated main screen, the
 * one-time clearing of the list after install, and the rate dialog's launch counting, reached by
 * calling start repeatedly.
 */
package zennetro.vcfcontactsviewer

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.database.CacheFileModel
import zennetro.vcfcontactsviewer.other.SharedHelper
import zennetro.vcfcontactsviewer.show.ShowFragment

class MainScreenTest : AppTest() {

    private fun MainActivity.recentList() = findViewById<RecyclerView>(R.id.mainRecyclerView)

    /**
     * Polls until the list shows exactly that many rows, then returns them.
     */
    private fun MainActivity.waitForRows(count: Int) =
        waitUntil("$count recent rows") { recentList().rows().size == count }.let { recentList().rows() }

    @Test
    fun startShowsTheMainScreen() {
        val activity = start()
        // Inserted after start, so the row shows only if the list follows changes to the table.
        AppDb.getCacheDao(app).insert(CacheFileModel(file("friends.vcf", "").path, 3, "friends.vcf"))

        val row = activity.waitForRows(1).single()
        assertEquals(listOf("friends.vcf", "Contacts: 3"), row.texts())
        val fab = activity.findViewById<android.view.View>(R.id.mainFabContainer).texts()
        assertTrue(fab.containsAll(listOf("Import contacts", "Open file")))

        // Ticking the box must store the system picker as the chosen way to open files.
        activity.findViewById<CheckBox>(R.id.mainPickType).performClick()
        assertTrue(SharedHelper(app).isPickTypeSystem())

        shadowOf(activity).clickMenuItem(R.id.menu_policy)
        // The policy dialog holds a single WebView, whose loaded HTML must contain the heading.
        val policy = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(policy).lastLoadData.data.contains("Privacy policy"))

        // consent through the stand-in started the ads, and an interstitial ad has loaded
        assertNotNull(activity.interstitialAd)
    }

    @Test
    fun recentListOpensDeletesAndSharesItsFiles() {
        val activity = start()
        val dao = AppDb.getCacheDao(app)
        val kept = file("kept.vcf", "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n")
        val deleted = file("deleted.vcf", "")
        // The last argument is the time, so gone.vcf is newest. gone.vcf names a file that is
        // never written.
        dao.insert(CacheFileModel(kept.path, 1, kept.name, 1))
        dao.insert(CacheFileModel(deleted.path, 1, deleted.name, 2))
        dao.insert(CacheFileModel(app.filesDir.path + "/gone.vcf", 1, "gone.vcf", 3))

        // newest first
        val rows = activity.waitForRows(3)
        // Ordered by time descending: 3, 2, 1.
        assertEquals(listOf("gone.vcf", "deleted.vcf", "kept.vcf"), rows.map { it.texts().first() })

        // Opening a row whose file is missing gives a toast instead of opening.
        rows[0].performClick()
        assertEquals(app.getString(R.string.del_or_moved), ShadowToast.getTextOfLatestToast())

        // The delete button removes both the row and the file on disk.
        rows[1].findViewById<android.view.View>(R.id.mainItemDelete).performClick()
        waitUntil("the deleted row to go") { activity.recentList().rows().size == 2 }
        assertFalse(deleted.exists())

        // The last row is now kept.vcf, and item 0 of its popup menu shares it.
        activity.recentList().rows().last().performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through a content URI under the app's provider authority, and reading
        // it gives back the file's text.
        assertEquals("zennetro.vcfcontactsviewer.provider", uri.authority)
        assertEquals("BEGIN:VCARD", app.contentResolver.openInputStream(uri)!!.reader().readLines().first())

        // A plain tap opens the file in ShowFragment.
        activity.recentList().rows().last().performClick()
        waitUntil("the file to open") { activity.fragment is ShowFragment }
        assertEquals(kept.path, (activity.fragment as ShowFragment).path)
    }

    @Test
    fun aRecreatedMainScreenLeavesItsOldListAlone() {
        val activity = start()
        // Keeps the first list's RecyclerView so that it can be checked after the main screen is
        // built again.
        val old = activity.recentList()
        activity.show(file("friends.vcf", TWO_CONTACTS).path)
        activity.onBackPressed()
        activity.waitForRows(1)
        // Gives background loads time to reach the old list, if they would, before it is checked.
        Thread.sleep(200)
        idle()
        // Only the new list may get rows, and the old adapter must stay empty.
        assertEquals(0, old.adapter!!.itemCount)
    }

    @Test
    fun recentListIsClearedOnceAfterInstall() {
        val dao = AppDb.getCacheDao(app)
        // Inserted before the first start, which sees a new app version in the settings and clears
        // the list.
        dao.insert(CacheFileModel(file("old.vcf", "").path, 1, "old.vcf"))
        start()

        dao.insert(CacheFileModel(file("new.vcf", "").path, 1, "new.vcf"))
        // The second start sees the same version, so it clears nothing and only new.vcf is left.
        assertEquals(listOf("new.vcf", "Contacts: 1"), start().waitForRows(1).single().texts())
    }

    @Test
    fun rateDialogComesEveryFifthLaunchUntilAnswered() {
        // Launches 1 to 4 show no dialog, and the fifth shows it.
        repeat(4) { start() }
        assertNull(ShadowDialog.getLatestDialog())
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first two texts of the dialog are the title and then the message.
        assertEquals(listOf("Rate the app", "If you like the app, please rate it in the store."), dialog.window!!.decorView.texts().take(2))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive answer opens the store link for the app's package.
        assertEquals("market://details?id=zennetro.vcfcontactsviewer", shadowOf(activity).nextStartedActivity.dataString)
        // Count 10 would show the dialog again, but the stop flag keeps the same dialog as the
        // latest.
        repeat(5) { start() }
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
