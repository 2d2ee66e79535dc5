/*
 * Runs as a WorkManager background job that writes the cards of a vCard file on disk into the
 * device's contacts under a given account. doWork reads the file path and account from the input
 * data and rejects a missing file or an unsupported extension. It then parses every card with
 * ez-vcard's VCardReader and hands each one to ContactOperations.insertContact. Progress is shown
 * under one notification ID: an ongoing indeterminate notice is posted first, then replaced by a
 * completion notice or an error notice.
 */
package zennetro.vcfcontactsviewer.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.ContactsContract

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.exportLibrary.ContactOperations
import zennetro.vcfcontactsviewer.other.Utils

import ezvcard.io.text.VCardReader

import java.io.File
import java.io.IOException

class ExportWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Fixed ID shared by the working, done and error notices, so each later notify replaces the
     * earlier one; it differs from ImportWorker's 777, so both jobs can show a notice at once.
     */
    private val notificationId = 377
    private val notificationBuilder: NotificationCompat.Builder

    init {
        // Built once per worker on the channel ImportWorker declares; setProgress(0, 0, true)
        // gives an indeterminate bar and ongoing keeps the user from swiping it away while work
        // runs.
        notificationBuilder = NotificationCompat.Builder(context, ImportWorker.channelId).apply {
            setContentTitle(context.getString(R.string.exporting_contacts))
            setSmallIcon(R.drawable.ic_notify_working)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setProgress(0, 0, true)
            setOngoing(true)
        }
    }

    override fun doWork(): Result {
        showWorkingNotification()
        val contactsPath = inputData.getString(filePathData)
        val accountName = inputData.getString(accountNameData)
        val accountType = inputData.getString(accountTypeData)

        val contactsFile = File(contactsPath)
        if (!contactsFile.exists() || !Utils.isSupportedFormat(contactsFile.extension)) {
            showErrorNotification()
            return Result.failure()
        }
        try {
            // use closes the reader even if readAll throws, and every card is read before any
            // insert starts, so a read failure stops the job before any contact is written.
            val contacts = VCardReader(contactsFile).use { it.readAll() }
            val contactOperations = ContactOperations(context, accountName, accountType)
            contacts.forEach {
                contactOperations.insertContact(it)
            }
            // Reports contacts.size, the number of parsed cards; with 12 cards the title is
            // export_result formatted with 12.
            hideWorkingNotification(contacts.size)
        } catch (exception: IOException) {
            exception.printStackTrace()
            showErrorNotification()
            return Result.failure()
        }

        return Result.success()
    }

    private fun showWorkingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel()
        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, notificationBuilder.build())
        }
    }

    private fun hideWorkingNotification(numOfContacts: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel()

        with(NotificationManagerCompat.from(context)) {
            // Mutates the builder from init, so the channel and priority carry over while the
            // title, icon and bar switch to the finished state.
            with(notificationBuilder)
            {
                setContentTitle(context.getString(R.string.export_result, numOfContacts))
                setSmallIcon(R.drawable.ic_done)
                setProgress(0, 0, false)
                // Auto-cancel plus clearing ongoing lets the user dismiss the result, unlike the
                // working notice.
                setAutoCancel(true)
                setOngoing(false)
                // Tapping opens the system contacts list through ACTION_VIEW on the Contacts
                // content URI; FLAG_IMMUTABLE is required for PendingIntents when targeting
                // Android 12 and newer.
                setContentIntent(
                    PendingIntent.getActivity(
                        context, 0,
                        Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI), PendingIntent.FLAG_IMMUTABLE
                    )
                )
                notify(notificationId, build())
            }
        }
    }

    private fun showErrorNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel()

        with(NotificationManagerCompat.from(context)) {
            // A fresh builder keeps the error notice free of the progress bar and ongoing flag,
            // while reusing notificationId replaces the working notice.
            with(NotificationCompat.Builder(context, ImportWorker.channelId)) {
                setContentTitle(context.getString(R.string.export_error))
                setSmallIcon(R.drawable.ic_notify_error)
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setAutoCancel(true)
                setOngoing(false)
                notify(notificationId, build())
            }
        }
    }

    /**
     * Called before every notify because channels exist only from Android O on; registering an ID
     * that already exists does not create a second channel.
     */
    private fun createChannel() {
        val notificationChannel = NotificationChannel(
            ImportWorker.channelId,
            "Import/Export Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(notificationChannel)
    }

    /**
     * Keys under which the caller must put the file path, account name and account type in the
     * worker's input data.
     */
    companion object {
        const val accountNameData = "ACCOUNT_NAME_DATA"
        const val accountTypeData = "ACCOUNT_TYPE_DATA"
        const val filePathData = "FILE_PATH_DATA"
    }
}
