/*
 * Draws a thin light-gray rounded bar under each visible row of a RecyclerView except the last,
 * inset from both sides by the same padding.
 */
package zennetro.vcfcontactsviewer.other

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import androidx.recyclerview.widget.RecyclerView

import zennetro.vcfcontactsviewer.other.Extensions.px

class DividerMainList : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply {
        color = Color.LTGRAY
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    /**
     * Reused on every draw instead of allocating a rectangle for each bar.
     */
    private val rect = RectF()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val padding = 16.px
        val radius = 8.px

        val left = parent.left + padding
        val right = parent.right - padding

        // Stopping at childCount - 1 skips the last visible child, so with 5 children, 4 bars are
        // drawn.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val top = child.bottom
            val bottom = child.bottom + 2.px

            rect.set(
                left.toFloat(),
                top.toFloat(),
                right.toFloat(),
                bottom.toFloat()
            )

            c.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        }
    }
}
