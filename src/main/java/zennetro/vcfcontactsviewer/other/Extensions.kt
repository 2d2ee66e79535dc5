/*
 * Shared helpers: cast an activity to MainActivity, show long toasts, launch blocks on the main or
 * IO dispatcher, log debug text, decode image bytes into a drawable, and scale integers by screen
 * density.
 */
package zennetro.vcfcontactsviewer.other

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.Toast
import zennetro.vcfcontactsviewer.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object Extensions {
    /**
     * Gives null instead of throwing when the receiver is null or not a MainActivity.
     */
    fun Activity?.toMainActivity() = this as? MainActivity
    fun Context?.makeToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    fun runOnUI(func: () -> Unit) {
        // Each call builds a new MainScope that is never kept, so launched work cannot be
        // cancelled from here.
        MainScope().launch(Dispatchers.Main) {
            func()
        }
    }

    fun runOnIO(func: () -> Unit) {
        MainScope().launch(Dispatchers.IO) {
            func()
        }
    }

    fun logData(string: String) {
        Log.d("vcfreader_",string)
    }

    fun decodeBytes(context: Context, byteArray: ByteArray): Drawable {
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Uses system density: 16.px at density 2.0 gives 32; toInt drops fractions.
     */
    val Int.px get() = (this * Resources.getSystem().displayMetrics.density).toInt()

}
