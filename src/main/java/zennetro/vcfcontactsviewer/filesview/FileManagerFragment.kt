/*
 * Shows one directory level as a tappable list. With no path it lists the storage roots from
 * StorageUtils; with a path it lists that directory's entries from Utils.getListFromPath, with a
 * back row at the top. A tap on a directory pushes a new instance of this fragment onto the back
 * stack. A tap on the back row triggers the activity's back press, and a tap on a supported file
 * goes to MainActivity.openShowFragment. The list loads only once storage permission is granted,
 * either at once in onViewCreated or later in onRequestPermissionsResult.
 */
package zennetro.vcfcontactsviewer.filesview

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.vcfcontactsviewer.MainActivity
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.other.FileModel
import zennetro.vcfcontactsviewer.other.StorageUtils
import zennetro.vcfcontactsviewer.other.Utils
import java.io.File

class FileManagerFragment : Fragment() {

    /**
     * Null means the storage-root listing rather than a directory; it is read from the arguments
     * in onCreate, which runs before onCreateView uses it for the title.
     */
    private var path: String? = null
    /**
     * Created with the fragment, so it survives view recreation and gets its click listener in
     * onViewCreated.
     */
    private val adapter = FilesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        path = arguments?.getString(ARGS_PATH)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setActionBarTitle()
        return inflater.inflate(R.layout.fragment_filemanager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.fileManagerRecycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.fileManagerRecycler).adapter = adapter
        // Routing depends on both flags: a normal directory pushes a fragment, and the back row
        // pops one instead of opening its stored parent path. Files are opened only when Utils
        // accepts their extension, so other files do nothing.
        adapter.attachClickListener {
            if (it.isDirectory && !it.isBackRow)
                openDirectory(it.path)
            else if (it.isDirectory && it.isBackRow) {
                activity?.onBackPressed()
            } else if (!it.isDirectory && Utils.isSupportedFormat(it.extension))
                (activity as? MainActivity)?.openShowFragment(it.path)
        }
        // If permission is missing, the list stays empty until the request result arrives; request
        // code 77 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            initAdapter()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 77)
        }
    }

    private fun openDirectory(path: String) {
        // Each level is its own fragment on the back stack, so system back returns to the previous
        // directory; if fragmentManager is null, nothing happens.
        fragmentManager?.beginTransaction()?.apply {
            replace(R.id.mainFragmentsContainer, newInstance(path))
            addToBackStack(null)
            commit()
        }
    }

    private fun initAdapter() {
        if (path != null) {
            val list = Utils.getListFromPath(path!!)
            val parent = File(path!!).parent
            // Leading row that navigates back to the parent directory
            list.add(0, FileModel("...", parent!!, isDirectory = true, extension = "", isBackRow = true))
            adapter.swapData(list)
        } else {
            // Storage roots get no back row, so back from the root listing leaves the file
            // browser.
            val list = StorageUtils.getStorageDirectories(context)
            adapter.swapData(list.map { File(it) }.map { file ->
                FileModel(file.name, file.path, file.isDirectory, file.extension)
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up behaves like back, popping one directory level; the super result is still returned,
        // so the event is not reported as consumed here.
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setActionBarTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.let { bar ->
            bar.show()
            if (path != null) {
                val file = File(path!!)
                bar.title = file.name
            } else {
                bar.title = getString(R.string.file_explorer)
            }
            // The up arrow is shown even on the root listing; its press is handled in
            // onOptionsItemSelected.
            bar.setDisplayHomeAsUpEnabled(true)
            bar.setDisplayShowHomeEnabled(true)
            bar.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because a single permission is requested.
        if (requestCode == 77 && grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            initAdapter()
        }
    }

    companion object {
        private const val ARGS_PATH = "ARGS_PATH"

        /**
         * The default null path gives the storage-root listing; new levels slide in from the right
         * and old ones slide out to the left.
         */
        fun newInstance(path: String? = null): FileManagerFragment {
            val fragment = FileManagerFragment()
            val args = Bundle()
            args.putString(ARGS_PATH, path)
            fragment.arguments = args
            fragment.enterTransition = Slide(Gravity.RIGHT)
            fragment.exitTransition = Slide(Gravity.LEFT)
            return fragment
        }
    }
}
