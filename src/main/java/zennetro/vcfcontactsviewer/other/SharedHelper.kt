/*
 * Reads and writes two boolean flags in the private preference file "mhtprefs". When the context
 * is null, every getter returns false and every setter does nothing.
 */
package zennetro.vcfcontactsviewer.other

import android.content.Context
import android.content.SharedPreferences

class SharedHelper(val context: Context?) {

    private val sharedPrefs: SharedPreferences? = context?.getSharedPreferences("mhtprefs", Context.MODE_PRIVATE)

    private val pickTypeName = "SHARED_PICK_TYPE"
    private val personalAdsName = "personalAds"

    fun isPickTypeSystem() = sharedPrefs?.getBoolean(pickTypeName, false) ?: false
    fun setPickTypeSystem(type: Boolean) {
        sharedPrefs?.edit()?.putBoolean(pickTypeName, type)?.apply()
    }

    /**
     * Returns true when the key was never stored, but false when no preferences are available.
     */
    fun isAdsPersonalized() = sharedPrefs?.getBoolean(personalAdsName, true) ?: false

    fun setAdsPersonalized(status: Boolean) = sharedPrefs?.edit()?.putBoolean(personalAdsName, status)?.apply()

    companion object {

        // Does the same read as the instance method, for callers that have only a Context and no
        // SharedHelper.
        fun isAdsPersonalized(context: Context?): Boolean {

            val sharedPrefs = context?.getSharedPreferences("mhtprefs", Context.MODE_PRIVATE)

            return sharedPrefs?.getBoolean("personalAds", true) ?: false

        }

    }

}
