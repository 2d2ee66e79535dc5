/*
 * Tests the export and import workers end to end through a test WorkManager whose
 * SynchronousExecutor runs the work during enqueue. run turns its pairs into input Data, waits for
 * the enqueue, then reads the request's end state and the title of the single notification posted.
 * The export tests check that a file's contacts reach the given account through the contacts
 * provider and that a missing file fails. The import test inserts two contacts, runs the import
 * for types 0 and 1, and checks that a new vCard file with both names is added to the recent-files
 * database.
 */
package zennetro.vcfcontactsviewer

import android.app.Notification
import android.app.NotificationManager
import android.provider.ContactsContract.CommonDataKinds.StructuredName

import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import ezvcard.Ezvcard

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.database.CacheFileModel
import zennetro.vcfcontactsviewer.workers.ExportWorker
import zennetro.vcfcontactsviewer.workers.ImportWorker

import java.io.File

class WorkersTest : AppTest() {

    /**
     * Runs before each test, so every WorkManager.getInstance call below gets the test instance.
     */
    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** Runs the worker through WorkManager; answers its end state and its one notification's title. */
    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any?>): Pair<WorkInfo.State, String?> {
        // putAll throws IllegalArgumentException for a value of a type Data cannot hold.
        val request = OneTimeWorkRequest.Builder(worker).setInputData(Data.Builder().putAll(input.toMap()).build()).build()
        WorkManager.getInstance(app).enqueue(request).result.get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // single() fails if the worker posted no notification or more than one.
        return WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state to
            notifications.single().extras.getString(Notification.EXTRA_TITLE)
    }

    @Test
    fun exportWorkerPutsTheFilesContactsIntoTheAccount() {
        // The vCard file path plus an account name and type, which the exported name rows must
        // carry.
        val (state, title) = run(ExportWorker::class.java, ExportWorker.filePathData to file("two.vcf", TWO_CONTACTS).path,
            ExportWorker.accountNameData to "me@gmail.com", ExportWorker.accountTypeData to "com.google")
        assertEquals(WorkInfo.State.SUCCEEDED to "2 contacts exported", state to title)
        assertEquals(listOf("com.google" to "Zoe Zed", "com.google" to "Ann Able"), contactData(StructuredName.CONTENT_ITEM_TYPE))
    }

    @Test
    fun exportWorkerFailsOnAMissingFile() {
        // Only a path to a file that was never written, with no account, must end FAILED with
        // "Export failed".
        val (state, title) = run(ExportWorker::class.java, ExportWorker.filePathData to app.filesDir.path + "/gone.vcf")
        assertEquals(WorkInfo.State.FAILED to "Export failed", state to title)
    }

    @Test
    fun importWorkerWritesTheContactsIntoANewFile() {
        Ezvcard.parse(TWO_CONTACTS).all().forEach { zennetro.vcfcontactsviewer.exportLibrary.ContactOperations(app, null, null).insertContact(it) }
        var recent: List<CacheFileModel> = emptyList()
        // observeForever keeps recent up to date without a lifecycle owner, so the waits below can
        // poll it.
        AppDb.getCacheDao(app).allCachedFiles.observeForever { recent = it }

        for (type in listOf(0, 1)) {
            val (state, title) = run(ImportWorker::class.java, ImportWorker.TYPE_INPUT_DATA to type)
            assertEquals(WorkInfo.State.SUCCEEDED to "2 contacts imported", state to title)
            waitUntil("the new file in the recent list") { recent.size == 1 }
            val file = File(recent.single().path)
            // Sorted before comparing, so the order the import writes the cards in does not
            // matter.
            assertEquals(listOf("Ann Able", "Zoe Zed"), Ezvcard.parse(file).all().map { it.formattedName.value }.sorted())
            file.delete()
            // The file and the database rows are both removed, so the next pass's size-1 wait sees
            // only its own new file.
            AppDb.getCacheDao(app).deleteAll()
            waitUntil("an empty recent list") { recent.isEmpty() }
        }
    }
}
