/*
 * Runs contact import and export behind a non-cancelable loading dialog, doing file and database
 * work on the IO dispatcher. Import takes a result from ImportHelper and, on success, records the
 * produced file in the cache table. Export reads every vCard from a supported file and passes each
 * one to ContactOperations for the given account. Both return a success flag and hide the dialog
 * before returning.
 */
package zennetro.vcfcontactsviewer.other

import android.content.Context
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.database.CacheFileModel
import zennetro.vcfcontactsviewer.exportLibrary.ContactOperations
import ezvcard.io.text.VCardReader
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//                                                                          OBJECT
object ImportExportContactsHelper {

    suspend fun importContacts(context: Context, type: ImportHelper.VCardGenType): Boolean {
        //WAIT UI
        val loadingDialog = LoadingDialog(context)
        loadingDialog.setText(context.getString(R.string.import_contacts))
        loadingDialog.show()

        //GET IMPORT RESULT
        val result = withContext(Dispatchers.IO) {
            ImportHelper.importContactsSync(context, type)
        }

        // An error flag and a missing file both count as failure, so the cache insert below can
        // rely on the file being non-null.
        if (result.error || result.file == null) {
            loadingDialog.hide()
            return false
        }

        //CACHE
        withContext(Dispatchers.IO) {
            // The cache row stores the file's path, its name and the record count reported by the
            // import.
            AppDb
                .getCacheDao(context)
                .insert(CacheFileModel(result.file!!.path, result.numOfRecords, result.file!!.name))
        }

        //FINISHED
        loadingDialog.hide()
        return true
    }

    suspend fun exportContacts(context: Context, vcfFilePath: String, accountName: String?, accountType: String?): Boolean {
        //WAIT UI
        val loadingDialog = LoadingDialog(context)
        loadingDialog.setText(context.getString(R.string.exporting))
        loadingDialog.show()

        //GET FILE
        val file = withContext(Dispatchers.IO) {
            File(vcfFilePath)
        }

        //CHECK FILE FORMAT
        if (!file.exists() || !Utils.isSupportedFormat(file.extension)) {
            loadingDialog.hide()
            return false
        }

        try {

            //GET RECORDS
            val vcfList = withContext(Dispatchers.IO) {
                VCardReader(file).use { it.readAll() }
            }

            //INSERT VCARD TO CONTACTS
            val contactWriter = withContext(Dispatchers.IO) {
                ContactOperations(context, accountName, accountType)
            }

            withContext(Dispatchers.Default) {
                // Each card is inserted on its own, and a failing card is logged and skipped, so
                // the export still returns true when some cards were not written.
                vcfList.forEach { vCard ->
                    try {
                        contactWriter.insertContact(vCard)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
            loadingDialog.hide()
            return false
        }

        //FINISHED
        loadingDialog.hide()
        return true
    }

}
