package zennetro.vcfcontactsviewer

import android.app.Application
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import contacts.ContactsProvider

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import zennetro.vcfcontactsviewer.show.ShowFragment

import java.io.File
import java.time.Duration

/**
 * Starts the app as its launcher does, with the contacts provider stand-in, and works its screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun registerContactsProvider() {
        // Registered before every test so that contact reads and writes in the app reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() takes the activity through create, start and resume; the idle call then runs the
        // work those steps posted.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { idle() }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Moves the paused main looper on by 50 ms and runs every task due by then.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper, and gives the background threads time, until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Gives up after 10 s. The condition is checked after each idle, so one that already holds
        // returns without a sleep.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** data1 of the contacts provider's rows of a kind, with their raw contact's account type. */
    fun contactData(mimeType: String): List<Pair<String?, String?>> =
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("account_type", "data1"), "mimetype = ?", arrayOf(mimeType), "_id")!!
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }

    fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    val MainActivity.fragment get() = supportFragmentManager.findFragmentById(R.id.mainFragmentsContainer)

    fun MainActivity.show(path: String): ShowFragment {
        openShowFragment(path)
        waitUntil("$path to load") { (fragment as? ShowFragment)?.adapter?.isLoaded == true }
        return fragment as ShowFragment
    }

    /** The rows that a list shows now. */
    fun RecyclerView.rows(): List<View> {
        idle()
        // Only the attached children are returned, which means the rows laid out now rather than
        // every adapter item.
        return (0 until childCount).map { getChildAt(it) }
    }

    fun View.descendants(): List<View> = listOf(this) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

    fun View.texts() = descendants().filterIsInstance<TextView>().map { it.text.toString() }

    fun View.withText(text: String) = descendants().first { it is TextView && it.text.toString() == text }

    /** Every window on the screen: the activity's, dialogs' and popups'. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews

    /** Picks the item of a dialog's or popup menu's list that reads [text]. */
    fun clickListItem(text: String) {
        idle()
        val lists = windows().flatMap { it.descendants().filterIsInstance<ListView>() }
        // Matches the toString() of each adapter item. It throws when no list in any window holds
        // the text.
        val (list, position) = lists.firstNotNullOf { list ->
            (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == text }?.let { list to it }
        }
        // Passing a null view still runs the list's item click listener with this position.
        list.performItemClick(null, position, 0)
        idle()
    }
}
