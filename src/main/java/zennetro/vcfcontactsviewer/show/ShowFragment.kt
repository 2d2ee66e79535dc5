/*
 * Shows the contacts of one vCard file in a list and lets the user export them. The file path
 * comes from the fragment arguments; the file is read on the IO dispatcher, sorted by a name key
 * and handed to ShowAdapter, and a cache record with the contact count is then stored through
 * FileCacheDao. The search view in the options menu filters the adapter's data off the main
 * thread, and each keystroke cancels the previous filter job. Export goes through
 * showStorageDialog, which needs WRITE_CONTACTS and, for choice 1, also GET_ACCOUNTS and an
 * account picked from AccountManager. onRequestPermissionsResult calls the same dialogs again once
 * a permission is granted, so the flow continues after the system prompt.
 */
package zennetro.vcfcontactsviewer.show

import android.Manifest
import android.accounts.AccountManager
import android.app.SearchManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.database.CacheFileModel
import zennetro.vcfcontactsviewer.database.FileCacheDao
import zennetro.vcfcontactsviewer.other.Dialogs
import zennetro.vcfcontactsviewer.other.Extensions.logData
import zennetro.vcfcontactsviewer.other.Extensions.runOnUI
import zennetro.vcfcontactsviewer.other.Extensions.toMainActivity
import zennetro.vcfcontactsviewer.other.ImportExportContactsHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowFragment : Fragment() {

    /**
     * Created with the fragment instance, and getInstance sets retainInstance, so the loaded list
     * is kept with the instance across configuration changes.
     */
    internal val adapter = ShowAdapter()

    /**
     * Assigned in onCreate because it needs a Context, so it must not be touched before that.
     */
    private lateinit var cacheDAO: FileCacheDao

    /**
     * Holds the latest filter coroutine so the next keystroke or closing the search can cancel it.
     */
    private var filterJob: Job? = null

    /**
     * The two request codes tell the permission results apart in onRequestPermissionsResult.
     */
    private val writeContactsReqCode = 1717
    private val getAccountsReqCode = 7171

    /**
     * Read from the arguments on every access, so it only holds a real path when the fragment was
     * built with getInstance.
     */
    internal val path: String
        get() {
            return arguments?.getString(ARGS_PATH) ?: ""
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        cacheDAO = AppDb.getCacheDao(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setActionBarTitle()

        view.findViewById<RecyclerView>(R.id.showRecycler).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.showRecycler).adapter = adapter

        // Each click shows the interstitial first and then opens the contact; both calls are
        // skipped when activity is null or is not converted by toMainActivity.
        adapter.onItemClicked = {
            activity?.toMainActivity()?.showInterstitial()

            activity?.toMainActivity()?.openContactFragment(it)
        }

        // Bound to the view lifecycle, so parsing is cancelled if the view is destroyed, and a
        // recreated view reads the file again.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            parseVCards(File(path))
        }
    }

    private fun setActionBarTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            show()
            title = File(path).name
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * A null result from readVCards is the error path: the adapter shows its error state and no
     * cache record is written.
     */
    private suspend fun parseVCards(file: File) {
        val data = withContext(Dispatchers.IO) {
            VCardReaders.readVCards(file, file.extension)
        }

        // Sort by display name, falling back to family name, given name, then first phone number
        val dataModified = try {
            // The key is the first present value in this order. For example, a contact with no
            // formatted name but family name "Smith" sorts under "Smith", and one with no names
            // and no phones sorts under "Undefined". sortedBy is stable, so equal keys keep file
            // order.
            data?.sortedBy {
                when {
                    it.formattedName != null && it.formattedName.value != null -> it.formattedName.value
                    it.structuredName != null && it.structuredName.family != null -> it.structuredName.family
                    it.structuredName != null && it.structuredName.given != null -> it.structuredName.given
                    it.telephoneNumbers != null && !it.telephoneNumbers.isEmpty() && it.telephoneNumbers.firstOrNull() != null -> it.telephoneNumbers.first().text
                    else -> "Undefined"
                }
            }
        } catch (exc: Exception) {
            // If sorting throws, the unsorted list is used as is.
            exc.printStackTrace()
            data
        }

        // The adapter is only touched on the UI thread.
        runOnUI {
            logData(dataModified?.joinToString("; ") ?: " DATAISNULL")

            if (dataModified != null) {
                adapter.swapData(dataModified)
            } else {
                adapter.enableError()
                // In the error state the adapter's onError callback starts the export flow.
                adapter.onError = {
                    showStorageDialog()
                }
            }
        }

        // Only successful reads are recorded, as path, contact count and file name.
        if (dataModified != null) {
            val name = File(path).name

            val cachedFile = CacheFileModel(path, dataModified.size, name)

            cacheDAO.insert(cachedFile)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.show_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)

        val searchView = searchItem.actionView

        // Search is only wired up when the action view really is a SearchView.
        if (searchView is SearchView) {
            val searchManager = searchView.context.getSystemService(Context.SEARCH_SERVICE) as SearchManager?

            searchView.setSearchableInfo(searchManager!!.getSearchableInfo(activity?.componentName))

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning true consumes the submit; filtering happens in onQueryTextChange.
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // The view check is needed because viewLifecycleOwner throws when there is no
                    // view, and filtering before the data is loaded is skipped.
                    if (adapter.isLoaded && view != null) {
                        try {
                            // Each keystroke cancels the filtering of the one before, so a stale
                            // result never replaces a newer one.
                            filterJob?.cancel()
                            filterJob = viewLifecycleOwner.lifecycleScope.launch {
                                val newData = withContext(Dispatchers.IO) {
                                    // Filtering runs on the IO dispatcher, then the result is
                                    // swapped in on the main thread.
                                    adapter.filter(newText)
                                }

                                // Runs back on the main thread after withContext returns, unless
                                // the job was cancelled by a newer keystroke.
                                adapter.swapOnlyData(newData)
                            }
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }
                    }

                    return true
                }
            })

            // Closing cancels any pending filter and restores the unfiltered data synchronously by
            // calling filter(null) on the main thread.
            searchView.setOnCloseListener {
                filterJob?.cancel()
                if (adapter.isLoaded)
                    adapter.swapOnlyData(adapter.filter(null))

                true
            }
        }
    }


    /**
     * Without WRITE_CONTACTS this only requests it, and the storage dialog opens later from
     * onRequestPermissionsResult. Choice 0 exports with a null account name and type, and choice 1
     * goes through the account dialog.
     */
    internal fun showStorageDialog() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_CONTACTS),
                writeContactsReqCode
            )
        } else {
            Dialogs.getStorageTypeDialog(requireContext()) {
                if (it == 0) {
                    // Uses the fragment's scope rather than the view's, and withResumed delays the
                    // error dialog until the fragment is at least resumed.
                    lifecycleScope.launch {
                        val exportStatus =
                            ImportExportContactsHelper.exportContacts(requireContext(), path, null, null)

                        if (exportStatus.not()) {
                            withResumed {
                                AlertDialog.Builder(requireContext())
                                    .setMessage(R.string.export_error)
                                    .create()
                                    .show()
                            }
                        }
                    }
                }

                if (it == 1) {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.GET_ACCOUNTS
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        showAccountsDialog()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.GET_ACCOUNTS),
                            getAccountsReqCode
                        )
                    }
                }
            }.show()
        }
    }

    /**
     * The dialog callback gives an index into the same accounts array, and that account's name and
     * type are passed to exportContacts.
     */
    private fun showAccountsDialog() {
        val accounts =
            AccountManager.get(requireContext()).accounts

        Dialogs.getAccountDialog(requireContext(), accounts) {
            lifecycleScope.launch {
                val exportStatus =
                    ImportExportContactsHelper.exportContacts(
                        requireContext(),
                        path,
                        accounts[it].name,
                        accounts[it].type
                    )

                if (exportStatus.not()) {
                    withResumed {
                        AlertDialog.Builder(requireContext())
                            .setMessage(R.string.export_error)
                            .create()
                            .show()
                    }
                }
            }
        }.show()
    }

    /**
     * Both branches fall through to the super call, so the return value is always the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()
        }

        if (item.itemId == R.id.action_export) {
            showStorageDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each request asks for a single permission, so only the first result is checked; if it is
        // denied, nothing further happens.
        if (requestCode == writeContactsReqCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showStorageDialog()
        }

        if (requestCode == getAccountsReqCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAccountsDialog()
            }
        }
    }

    private fun showLongClickPopup(view: View) {
        val popupMenu = PopupMenu(view.context, view)

        popupMenu.menu.add(0, 1, 0, getString(R.string.delete))

        popupMenu.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener true
        }

        popupMenu.show()
    }

    companion object {
        private const val ARGS_PATH = "ARGS_PATH"

        /**
         * The path is stored in the arguments, so it survives fragment recreation and the path
         * getter can read it back.
         */
        fun getInstance(path: String): ShowFragment {
            val fragment = ShowFragment()

            val bundle = Bundle()
            bundle.putString(ARGS_PATH, path)

            fragment.arguments = bundle
            fragment.enterTransition = Fade(Fade.IN)
            fragment.exitTransition = Fade(Fade.OUT)
            fragment.retainInstance = true

            return fragment
        }
    }
}
