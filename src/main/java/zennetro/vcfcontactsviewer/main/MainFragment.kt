/*
 * Shows the list of contact files that were opened before, as rows in a cache database, and lets
 * the user open, delete or share each one. A floating button offers two actions: import the device
 * contacts or pick a new file. Both actions go through a permission request first, and
 * onRequestPermissionsResult carries on with importContacts, the system picker (startOpenIntent)
 * or the in-app file manager. A file chosen in the system picker comes back to onActivityResult,
 * which copies it into filesDir on an IO coroutine and then opens it. The storage permission
 * request and the picker result both use code 77 and are told apart only by the callback that
 * receives them.
 */
package zennetro.vcfcontactsviewer.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList

import zennetro.vcfcontactsviewer.MainActivity
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.other.Dialogs
import zennetro.vcfcontactsviewer.other.DividerMainList
import zennetro.vcfcontactsviewer.other.Extensions.makeToast
import zennetro.vcfcontactsviewer.other.Extensions.toMainActivity
import zennetro.vcfcontactsviewer.other.ImportExportContactsHelper
import zennetro.vcfcontactsviewer.other.LoadingDialog
import zennetro.vcfcontactsviewer.other.SharedHelper
import zennetro.vcfcontactsviewer.other.Utils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainFragment : Fragment() {

    /**
     * Request code for the READ_CONTACTS request, matched again in onRequestPermissionsResult.
     */
    private val permReqCode = 177
    /**
     * Set in onCreateView, so it is null before the view exists, and every reader goes through a
     * null check or safe call.
     */
    private var sharedHelper: SharedHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the policy item does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        sharedHelper = SharedHelper(context)
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = MainAdapter()

        view.findViewById<RecyclerView>(R.id.mainRecyclerView).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.mainRecyclerView)
            .addItemDecoration(DividerMainList())

        // One DAO instance serves the delete callback, the optional wipe below and the observed
        // list.
        val cacheDao = AppDb.getCacheDao(view.context)

        // Runs on a plain background thread: the copied file is deleted first, then its row. The
        // observed query then emits the shorter list, so the adapter is not touched here.
        adapter.onDeleteClick = { cacheFile ->
            Thread {
                File(cacheFile.path).delete()
                cacheDao.delete(cacheFile)
            }.start()
        }
        // A row can outlive its file, so the path is checked first. For a missing file the row
        // stays and only a toast is shown.
        adapter.onItemClick = { cacheFile ->
            if (File(cacheFile.path).exists()) {
                (activity as? MainActivity)?.openShowFragment(cacheFile.path)
            } else {
                Toast.makeText(view.context, getString(R.string.del_or_moved), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // The lambda's view parameter shadows the fragment view, so the popup is anchored to the
        // long-pressed row.
        adapter.onLongItemClicked = { path, view ->
            PopupMenu(view.context, view).apply {
                menu.add(getString(R.string.share))
                setOnMenuItemClickListener {
                    // The authority must match the FileProvider declared for the app, and the file
                    // must lie under a path that provider exposes, or getUriForFile throws
                    // IllegalArgumentException.
                    val uri: Uri = FileProvider.getUriForFile(
                        requireContext(),
                        "zennetro.vcfcontactsviewer.provider",
                        File(path)
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.type = "*/*"
                    startActivity(shareIntent)
                    // Only one item is added, so the listener does not check which item was
                    // clicked.
                    true
                }
            }.show()
        }

        // When Utils asks for it, every cached row is cleared before the list starts observing.
        if (Utils.isNeedToDeleteAll(requireContext())) cacheDao.deleteAll()
        // The observer is bound to the view's lifecycle, so it goes with the view that it fills.
        cacheDao.allCachedFiles.observe(viewLifecycleOwner) {
            // Each emission replaces the adapter's whole data set.
            adapter.swapData(it)
        }

        // initFabButton looks its views up through the fragment's view, which is only available
        // once onCreateView has returned, so it is called from here.
        initFabButton()
        setActionBarTitle()

        // The saved value is restored before the listener is attached, so restoring it does not
        // write the preference back.
        view.findViewById<CheckBox>(R.id.mainPickType).isChecked =
            sharedHelper != null && sharedHelper!!.isPickTypeSystem()
        // The preference decides, after the storage permission is granted, between the system
        // picker and the in-app file manager.
        view.findViewById<CheckBox>(R.id.mainPickType).setOnCheckedChangeListener { _, isChecked ->
            sharedHelper?.setPickTypeSystem(isChecked)
        }
    }

    /**
     * Every call goes through a safe cast, so nothing happens when the host is not an
     * AppCompatActivity.
     */
    private fun setActionBarTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.show()
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.app_name)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(false)
        (activity as? AppCompatActivity)?.supportActionBar?.show()
    }

    // opens built-in intent
    private fun startOpenIntent() {
        // EXTRA_LOCAL_ONLY limits the picker to documents on the device, and the result returns to
        // onActivityResult with code 77. Any exception, for example ActivityNotFoundException,
        // only logs the error and shows a toast if the fragment is still attached.
        try {
            val openIntent =
                Intent(Intent.ACTION_OPEN_DOCUMENT)
            openIntent.type = "*/*"
            openIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            startActivityForResult(openIntent, 77)
        } catch (e: Exception) {
            e.printStackTrace()
            if (context != null) {
                context!!.makeToast(getString(R.string.error_sys_manager_intent))
            }
        }
    }

    /**
     * Only code 77 is handled, and resultCode is not checked. A cancelled pick usually arrives
     * with null data and then does nothing. The path runs: URI, DocumentFile, format check, copy
     * on IO, then open the copy once resumed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            77 -> {
                if (data != null) {
                    if (data.data != null) {
                        val uri = data.data!!
                        if (context != null) {
                            val file = DocumentFile.fromSingleUri(requireContext(), uri)
                            var extension: String = ""
                            if (file != null && Utils.isSupportedFormat(file)) {
                                // The dialog is shown on the main thread before the IO job starts,
                                // and each exit after the checks below hides it on Main.
                                val loadingDialog = LoadingDialog(requireContext())
                                loadingDialog.show()
                                lifecycleScope.launch(Dispatchers.IO) {
                                    // substringAfterLast returns the whole name when there is no
                                    // dot, so "friends.vcf" gives "vcf" and "contacts" gives
                                    // "contacts". The Utils fallback therefore only runs for a
                                    // null name or one ending in a dot, such as "list.", which
                                    // gives "".
                                    val nameExtension = file.name?.substringAfterLast(".")
                                    extension = if (nameExtension.isNullOrBlank()) Utils.getExtension(file)
                                    else nameExtension
                                    if (extension.isBlank()) {
                                        return@launch
                                    }

                                    // The copy keeps the display name when Utils reports an
                                    // extension, otherwise the Utils extension is appended. A null
                                    // name is concatenated as the text "null".
                                    val cachePath = File(
                                        requireContext().filesDir,
                                        if (Utils.isNameWithExtension(file.name)) file.name!! else file.name + Utils.getExtension(
                                            file
                                        )
                                    )
                                    // A display name with separators or "..", such as "../x.vcf",
                                    // resolves outside filesDir. Such a name is rejected with the
                                    // unsupported-format toast and nothing is written.
                                    if (cachePath.canonicalFile.parentFile != requireContext().filesDir.canonicalFile) {
                                        withContext(Dispatchers.Main) {
                                            loadingDialog.hide()
                                            Toast.makeText(
                                                requireContext(),
                                                getString(
                                                    R.string.not_supp_file_format,
                                                    file.name ?: "null"
                                                ), Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        return@launch
                                    }
                                    // outputStream truncates, so an earlier copy with the same
                                    // name in filesDir is overwritten.
                                    try {
                                        requireContext().contentResolver.openInputStream(file.uri)
                                            .use { stream ->
                                                cachePath.let {
                                                    it.outputStream()
                                                        .use { os ->
                                                            stream?.copyTo(os)
                                                            os.flush()
                                                        }
                                                }
                                            }
                                    } catch (e: Exception) {
                                        // Any failure while opening or copying ends the job after
                                        // hiding the dialog, and no row is opened.
                                        e.printStackTrace()
                                        withContext(Dispatchers.Main) {
                                            loadingDialog.hide()
                                            Toast.makeText(
                                                requireContext(),
                                                "Failed to decode the file. It was moved or deleted",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        return@launch
                                    }

                                    withContext(Dispatchers.Main) {
                                        // withResumed suspends until the fragment is resumed, so
                                        // the navigation and the hiding of the dialog do not run
                                        // while it is paused.
                                        lifecycle.withResumed {
                                            loadingDialog.hide()
                                            (activity as? MainActivity)?.openShowFragment(cachePath.path)
                                        }
                                    }
                                }
                            } else {
                                // Also reached when fromSingleUri returns null, in which case the
                                // toast names the file "null".
                                Toast.makeText(
                                    requireContext(),
                                    getString(
                                        R.string.not_supp_file_format,
                                        file?.name ?: "null"
                                    ), Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        // Reached when the result has an Intent without a URI.
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.data_null),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * The helper is built from the layout's container and button. The listener is attached
     * afterwards because it needs the helper to collapse the menu.
     */
    private fun initFabButton() {
        val rfaContent = RapidFloatingActionContentLabelList(context)
        rfaContent.items = getFabButtonsList()
        val rfaHelper = RapidFloatingActionHelper(
            context,
            view?.findViewById<RapidFloatingActionLayout>(R.id.mainFabContainer),
            view?.findViewById<RapidFloatingActionButton>(R.id.mainOpenButton),
            rfaContent
        ).build()
        rfaContent.setOnRapidFloatingActionContentLabelListListener(getFabOnClick(rfaHelper))
    }

    /**
     * onFabItemClicked dispatches on list position, so the order here matters: index 0 is import
     * and index 1 is open file. The wrapper values 1 and 2 are not read in this class.
     */
    private fun getFabButtonsList(): List<RFACLabelItem<Int>> {
        val items = mutableListOf<RFACLabelItem<Int>>()
        items.add(
            RFACLabelItem<Int>()
                .setLabel(getString(R.string.import_contacts))
                .setResId(R.drawable.ic_export)
                .setIconNormalColor(
                    ResourcesCompat.getColor(resources, R.color.colorPrimary, context?.theme)
                )
                .setWrapper(1)
        )

        items.add(
            RFACLabelItem<Int>()
                .setLabel(getString(R.string.open_file))
                .setResId(R.drawable.ic_folder_fab)
                .setIconNormalColor(
                    ResourcesCompat.getColor(resources, R.color.colorPrimary, context?.theme)
                )
                .setWrapper(2)
        )
        return items
    }

    /**
     * Icon and label clicks behave the same way: they run the action, then collapse the menu.
     */
    private fun getFabOnClick(rfaHelper: RapidFloatingActionHelper):
            RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Int> {
        return object :
            RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Int> {
            override fun onRFACItemIconClick(position: Int, item: RFACLabelItem<Int>) {
                onFabItemClicked(position)
                rfaHelper.toggleContent()
            }

            override fun onRFACItemLabelClick(position: Int, item: RFACLabelItem<Int>) {
                onFabItemClicked(position)
                rfaHelper.toggleContent()
            }
        }
    }

    /**
     * Position 0 requests READ_CONTACTS only when it is missing and otherwise imports at once.
     * Position 1 always requests storage with code 77, and choosing a file continues in
     * onRequestPermissionsResult only if that request is granted.
     */
    private fun onFabItemClicked(position: Int) {
        when (position) {
            0 -> {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), permReqCode)
                } else importContacts()
            }
            1 -> {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 77)
            }
        }
    }

    /**
     * The dialog hands the chosen quality to the import as it. The coroutine runs in
     * lifecycleScope, so it is cancelled with the fragment, and a false result shows the error
     * dialog only once resumed.
     */
    private fun importContacts() {
        Dialogs.getVCardQualityDialog(requireContext()) {
            lifecycleScope.launch {
                if (!ImportExportContactsHelper.importContacts(requireActivity(), it)) {
                    lifecycle.withResumed {
                        AlertDialog
                            .Builder(requireContext())
                            .setMessage(R.string.import_error)
                            .create().show()
                    }
                }
            }
        }.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for a single permission, so only the first result is checked. A denial
        // does nothing.
        if (requestCode == permReqCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            importContacts()
        }
        if (requestCode == 77 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A null sharedHelper makes this comparison false, which sends the user to the in-app
            // file manager.
            if (sharedHelper?.isPickTypeSystem() == true) {
                startOpenIntent()
            } else {
                activity?.toMainActivity()?.openFileManagerFragment()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is inflated after super, so main's items are appended to whatever the host
        // already added.
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_policy -> {
                AlertDialog.Builder(requireContext()).apply {
                    setView(WebView(requireContext()).apply {
                        // The policy is loaded from an HTML string held in Utils into a WebView
                        // that serves as the dialog body.
                        loadData(Utils.policyHtml, "text/html", "UTF-8")
                    }).setPositiveButton(R.string.close, null)
                }.create().show()
            }
        }
        // Super's result is returned even for the handled policy item.
        return super.onOptionsItemSelected(item)
    }
}
