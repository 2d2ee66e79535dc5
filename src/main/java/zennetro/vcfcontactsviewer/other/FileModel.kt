/*
 * Mutable file-list entry; directory and back-row flags default to false.
 */
package zennetro.vcfcontactsviewer.other

data class FileModel(
    var title: String,
    var path: String,
    var isDirectory: Boolean = false,
    var extension: String,
    var isBackRow: Boolean = false
)
