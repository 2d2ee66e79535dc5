package zennetro.vcfcontactsviewer.other

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets

import androidx.core.content.pm.PackageInfoCompat
import androidx.documentfile.provider.DocumentFile

import java.io.File

object Utils {

    /**
     * The MIME types that carry the extensions VCardReaders reads, and those extensions.
     */
    private val mimeExtensions = mapOf(
        "text/vcard" to "vcf", "text/x-vcard" to "vcf", "text/directory" to "vcf",
        "application/vcard+xml" to "xml", "text/xml" to "xml", "application/xml" to "xml",
        "text/html" to "html",
        "application/vcard+json" to "json", "application/json" to "json"
    )
    /**
     * Extensions without the dot, for example "vcf".
     */
    private val supportedExtensions = mimeExtensions.values.toSet()

    val policyHtml = """
        <html><body>
        <h3>Privacy policy</h3>
        <p>The app reads the contact files that you open and, when you ask it to, the contacts
        of this phone. It keeps the opened files and the list of recent files on this phone only
        and sends none of them anywhere.</p>
        <p>Contacts are written to the phone's contacts, or to an account of it, only when you
        export them. The ads shown in the app may use the advertising identifier of the phone,
        as you agreed to in the consent form.</p>
        </body></html>
    """.trimIndent()

    /**
     * From Android 15 the window draws behind the system bars: the content is padded by them.
     */
    fun applyAndroid15Insets(activity: Activity) {
        // On earlier versions no listener is set and the layout keeps its own padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        activity.findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            // This replaces any padding set in the layout.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /**
     * True once after each install or update, when the version in the settings is not this one.
     */
    fun isNeedToDeleteAll(context: Context): Boolean {
        val prefs = context.getSharedPreferences("mhtprefs", Context.MODE_PRIVATE)
        val version = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        // The default of -1 makes the first run count as a new version.
        if (prefs.getLong("appVersion", -1) == version) return false
        prefs.edit().putLong("appVersion", version).apply()
        return true
    }

    /**
     * The comparison ignores case, so "JSON" is supported.
     */
    fun isSupportedFormat(extension: String) = extension.lowercase() in supportedExtensions

    /**
     * The name's extension is checked first; a name without one falls back to the MIME type.
     */
    fun isSupportedFormat(file: DocumentFile) =
        isNameWithExtension(file.name) || getExtension(file).isNotEmpty()

    /**
     * The extension, as ".vcf", that the document's MIME type stands for; empty when none does.
     */
    fun getExtension(file: DocumentFile): String =
        mimeExtensions[file.type?.lowercase()]?.let { ".$it" } ?: ""

    /**
     * Only the text after the last dot counts, so "a.vcf.txt" is not supported and a name with no
     * dot is rejected.
     */
    fun isNameWithExtension(name: String?) =
        name != null && name.contains('.') && isSupportedFormat(name.substringAfterLast('.'))

    /**
     * Folders and supported files of the folder, folders first, each group by name.
     */
    fun getListFromPath(path: String): MutableList<FileModel> =
        (File(path).listFiles() ?: emptyArray())
            .filter { it.isDirectory || isSupportedFormat(it.extension) }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .map { FileModel(it.name, it.path, it.isDirectory, it.extension) }
            .toMutableList()
}
