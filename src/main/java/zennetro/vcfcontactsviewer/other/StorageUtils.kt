package zennetro.vcfcontactsviewer.other

import android.content.Context
import android.os.Environment

object StorageUtils {

    /**
     * The roots of the primary storage and of every mounted removable one, taken from the
     * app's own folders on each ("<root>/Android/data/<package>/files").
     */
    fun getStorageDirectories(context: Context?): List<String> {
        // The linked set keeps the primary root first and drops a root that is reported again
        // through its app folder.
        val roots = linkedSetOf(Environment.getExternalStorageDirectory().path)
        // Null entries are volumes that are not available right now, and they are skipped.
        context?.getExternalFilesDirs(null)?.filterNotNull()?.forEach { dir ->
            roots.add(dir.path.substringBefore("/Android/data/"))
        }
        return roots.toList()
    }
}
