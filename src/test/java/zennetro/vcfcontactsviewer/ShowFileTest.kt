/*
 * Robolectric tests of the contact list, reading each RecyclerView row as the list of its texts
 * through the rows helper. One test shows the same two cards written as vCard, xCard XML, hCard
 * HTML and jCard JSON and expects them sorted by name, then checks the recent-files list these
 * four views leave behind. Another checks the single row shown for an unreadable file and for an
 * empty one. The last drives the SearchView by name, phone and e-mail and deletes a card while a
 * search is shown.
 */
package zennetro.vcfcontactsviewer

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Test

import zennetro.vcfcontactsviewer.show.ShowFragment

class ShowFileTest : AppTest() {

    private fun ShowFragment.rows() = requireView().findViewById<RecyclerView>(R.id.showRecycler).rows().map { it.texts() }

    @Test
    fun showsTheContactsOfEachFormatSorted() {
        // The inline XML, HTML and JSON cards list Zoe before Ann, so the expected Ann-then-Zoe
        // order below proves the list is sorted.
        val files = listOf(
            file("cards.vcf", TWO_CONTACTS),
            file("cards.xml", """<vcards xmlns="urn:ietf:params:xml:ns:vcard-4.0">
                <vcard><fn><text>Zoe Zed</text></fn><tel><text>+1 555 0102</text></tel></vcard>
                <vcard><fn><text>Ann Able</text></fn><tel><text>+1 555 0101</text></tel></vcard></vcards>"""),
            file("cards.html", """<html><body>
                <div class="vcard"><span class="fn">Zoe Zed</span> <span class="tel">+1 555 0102</span></div>
                <div class="vcard"><span class="fn">Ann Able</span> <span class="tel">+1 555 0101</span></div></body></html>"""),
            file("cards.json", """[["vcard",[["version",{},"text","4.0"],["fn",{},"text","Zoe Zed"],["tel",{},"text","+1 555 0102"]]],
                ["vcard",[["version",{},"text","4.0"],["fn",{},"text","Ann Able"],["tel",{},"text","+1 555 0101"]]]]""")
        )
        val activity = start()
        for (file in files) {
            // The file name is the assertion message, so a failure names the format that broke.
            assertEquals(file.name, listOf(listOf("Ann Able", "+1 555 0101"), listOf("Zoe Zed", "+1 555 0102")), activity.show(file.path).rows())
        }

        // Popping the whole back stack inclusively leaves the main screen, with its recent list.
        activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Nullable because the main screen's list may not be laid out yet when the wait first
        // polls.
        fun recent() = activity.findViewById<RecyclerView?>(R.id.mainRecyclerView)
        waitUntil("the files in the recent list") { recent()?.adapter?.itemCount == 4 }
        // cards.json was shown last and is the first row, with its count of two contacts.
        assertEquals(listOf("cards.json", "Contacts: 2"), recent().rows().first().texts())
    }

    @Test
    fun showsTheErrorAndBlankStates() {
        val activity = start()
        // Unparseable JSON gives one row: the error message and an "Export anyway" action.
        assertEquals(listOf(listOf("This file could not be read", "Export anyway")),
            activity.show(file("broken.json", "[not json").path).rows())

        // An empty file gives one "No contacts" row rather than an empty list.
        assertEquals(listOf(listOf("No contacts")), activity.show(file("empty.vcf", "").path).rows())
    }

    @Test
    fun searchFiltersByNamePhoneAndEmail() {
        val activity = start()
        val fragment = activity.show(file("three.vcf", TWO_CONTACTS +
            "BEGIN:VCARD\nVERSION:3.0\nFN:Bob Brown\nTEL:555-0202\nEMAIL:bob@work.org\nEND:VCARD\n").path)
        // single() fails unless the window holds exactly one SearchView.
        val search = activity.window.decorView.descendants().filterIsInstance<SearchView>().single()
        fun names() = fragment.rows().map { it.first() }
        fun searchFor(query: String, expected: List<String>) {
            // submit is false, so the list filters as the text changes; the wait covers a filter
            // that finishes later.
            search.setQuery(query, false)
            waitUntil("'$query' to give $expected") { names() == expected }
        }

        searchFor("bob", listOf("Bob Brown"))
        // The digits "5550101" match the number shown as "+1 555 0101", which has a plus and
        // spaces.
        searchFor("5550101", listOf("Ann Able"))
        searchFor("work.org", listOf("Bob Brown"))
        searchFor("nobody", listOf("Nothing found"))

        // As with SearchView's close button, the first call clears the query and the second
        // collapses the view; together they bring back the full list.
        search.isIconified = true
        search.isIconified = true
        waitUntil("the whole list back") { names() == listOf("Ann Able", "Bob Brown", "Zoe Zed") }

        // a card deleted while a search shows it leaves the cards that the search hid
        search.isIconified = false
        searchFor("bob", listOf("Bob Brown"))
        // Index 1 of the full sorted list (Ann, Bob, Zoe) is Bob Brown, the only card the "bob"
        // search shows.
        fragment.adapter.deleteItem(fragment.adapter.getData()[1])
        // Clearing the query must show the two cards the search hid, without the deleted one.
        searchFor("", listOf("Ann Able", "Zoe Zed"))
    }
}
