/*
 * Counts launches in private preferences and offers a rating dialog on every fifth one until the
 * user answers yes or no. init is the entry point. Both answer buttons set the stop flag, and the
 * positive one also opens the store page through openStorePage.
 */
package zennetro.vcfcontactsviewer.other

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import zennetro.vcfcontactsviewer.R

object RateHelper {

    private const val launchesName = "RATE_LAUNCHES"
    private const val stoppedName = "RATE_STOPPED"
    private const val launchesBeforeAsking = 5

    /**
     * Counts this launch; every fifth one offers the rate dialog until it is rated or declined.
     */
    fun init(activity: Activity) {
        val prefs = activity.getSharedPreferences("mhtprefs", Context.MODE_PRIVATE)
        // Once stopped, launches are no longer counted.
        if (prefs.getBoolean(stoppedName, false)) return
        val launches = prefs.getInt(launchesName, 0) + 1
        prefs.edit().putInt(launchesName, launches).apply()
        // Counts 5, 10, 15 and so on show the dialog. "Later" only closes it, so counting goes on.
        if (launches % launchesBeforeAsking != 0) return

        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_okay) { _, _ ->
                prefs.edit().putBoolean(stoppedName, true).apply()
                // The flag is saved before the store is opened, so it holds whatever the launch
                // does.
                openStorePage(activity)
            }
            .setNeutralButton(R.string.rate_later, null)
            .setNegativeButton(R.string.rate_no) { _, _ ->
                prefs.edit().putBoolean(stoppedName, true).apply()
            }
            .create().show()
    }

    private fun openStorePage(activity: Activity) {
        val uri = "details?id=${activity.packageName}"
        try {
            // Tries the store app's scheme first. When no app handles it, the store's web page
            // opens instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$uri")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$uri")))
        }
    }
}
