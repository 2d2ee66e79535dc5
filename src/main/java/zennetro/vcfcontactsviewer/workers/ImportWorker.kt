/*
 * Runs as a WorkManager background job that performs ImportHelper's synchronous import and records
 * the resulting file in the app's cache database. doWork picks the LOW_RES or HIGH_RES generation
 * type from an integer in the input data. If the result carries no error and a file, it stores the
 * file's path, record count and name as a CacheFileModel. Progress is shown under one notification
 * ID: an ongoing indeterminate notice is posted first, then replaced by a completion notice that
 * reopens MainActivity or by an error notice. ExportWorker posts to the same channel ID declared
 * here.
 */
package zennetro.vcfcontactsviewer.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import zennetro.vcfcontactsviewer.MainActivity
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.database.AppDb
import zennetro.vcfcontactsviewer.database.CacheFileModel
import zennetro.vcfcontactsviewer.other.ImportHelper

class ImportWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Distinct from ExportWorker's 377, so an import and an export notice can coexist; reusing it
     * across the three notices makes each replace the last.
     */
    private val notificationId = 777
    private val notificationBuilder: NotificationCompat.Builder

    companion object {
        /**
         * Also used by ExportWorker, so both workers register and post to this one channel.
         */
        const val channelId = "work_progress"
        /**
         * Input-data key for the int that selects the VCardGenType.
         */
        const val TYPE_INPUT_DATA = "TYPE_INPUT_DATA"
    }

    init {
        // setProgress(0, 0, true) shows an indeterminate bar, and ongoing keeps the notice pinned
        // until the result replaces it.
        notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
            setContentTitle(context.getString(R.string.importing_contacts))
            setSmallIcon(R.drawable.ic_notify_working)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setProgress(0, 0, true)
            setOngoing(true)
        }
    }

    override fun doWork(): Result {
        showWorkingNotification()
        // A missing value defaults to LOW_RES's ord, 0; any other value selects HIGH_RES.
        val typeData = inputData.getInt(TYPE_INPUT_DATA, ImportHelper.VCardGenType.LOW_RES.ord)
        // Worker.doWork runs off the main thread, so this call may block until the import
        // finishes.
        val result = ImportHelper.importContactsSync(
            context,
            if (typeData == ImportHelper.VCardGenType.LOW_RES.ord)
                ImportHelper.VCardGenType.LOW_RES
            else
                ImportHelper.VCardGenType.HIGH_RES
        )

        // Both checks are needed: a result with no error but a null file still counts as failure
        // and writes nothing to the cache.
        if (!result.error && result.file != null) {
            // The cache row is inserted before the done notice, so the user is told of success
            // only after the row exists.
            AppDb.getCacheDao(this.context)
                .insert(
                    CacheFileModel(
                        result.file!!.path,
                        result.numOfRecords,
                        result.file!!.name
                    )
                )
            hideWorkingNotification(result.numOfRecords)
        } else {
            showErrorNotification()
            // With failure, WorkManager marks the work failed and does not retry it.
            return Result.failure()
        }

        return Result.success()
    }

    private fun showWorkingNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, notificationBuilder.build())
        }

    }

    private fun hideWorkingNotification(numOfContacts: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        with(NotificationManagerCompat.from(context)) {
            // Mutates the builder from init, so the channel and priority carry over while the
            // title, icon and bar switch to the finished state.
            with(notificationBuilder) {
                setContentTitle(
                    context.getString(
                        R.string.import_result,
                        numOfContacts
                    )
                )
                setSmallIcon(R.drawable.ic_done)
                setProgress(0, 0, false)
                // Request code 307 identifies this PendingIntent; FLAG_ACTIVITY_SINGLE_TOP reuses
                // MainActivity when it is already on top instead of stacking another copy.
                setContentIntent(
                    PendingIntent.getActivity(
                        context, 307,
                        Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        },
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
                setAutoCancel(true)
                setOngoing(false)
                notify(notificationId, build())
            }
        }
    }

    private fun showErrorNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        with(NotificationManagerCompat.from(context)) {
            // A fresh builder keeps the error notice free of the progress bar and ongoing flag,
            // while reusing notificationId replaces the working notice.
            with(NotificationCompat.Builder(context, channelId)) {
                setContentTitle(context.getString(R.string.import_error))
                setSmallIcon(R.drawable.ic_notify_error)
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setAutoCancel(true)
                setOngoing(false)
                notify(notificationId, build())
            }
        }
    }

    /**
     * Called before every notify because channels exist only from Android O on; registering an
     * existing ID does not create a duplicate channel.
     */
    private fun createChannel() {
        val notificationChannel = NotificationChannel(
            channelId,
            "Import/Export Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(notificationChannel)
    }

}
