/*
 * Shows cached file entries in a RecyclerView, one row per CacheFileModel, and passes row taps,
 * long presses and delete-button taps to callbacks that the host assigns. swapData replaces the
 * whole list, and each bind wires the row's listeners to the item now in that row.
 */
package zennetro.vcfcontactsviewer.main

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.database.CacheFileModel

class MainAdapter: RecyclerView.Adapter<MainAdapter.MainRecyclerVH>() {

    /**
     * Starts empty, so getItemCount returns 0 until swapData is called.
     */
    private var data: List<CacheFileModel> = ArrayList()

    /**
     * While a callback is null, its tap, delete or long press is ignored.
     */
    var onItemClick: ((item: CacheFileModel) -> Unit)? = null
    var onDeleteClick: ((item: CacheFileModel) -> Unit)? = null
    var onLongItemClicked: ((path: String, view: View) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun swapData(data: List<CacheFileModel>) {
        // Keeps the caller's list itself and redraws every row, so even one changed entry rebinds
        // all visible rows.
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainRecyclerVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_main_item, parent, false)
        return MainRecyclerVH(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MainRecyclerVH, position: Int) {
        holder.bind(data[position])
    }

    inner class MainRecyclerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: CacheFileModel) {
            with(itemView) {
                findViewById<TextView>(R.id.mainItemTitle).text = item.title
                findViewById<TextView>(R.id.mainItemPath).text = context.getString(R.string.records_num, item.numOfRecords)
                // Holders are recycled, so listeners are set again on every bind, and each lambda
                // captures this bind's item.
                findViewById<ImageButton>(R.id.mainItemDelete).setOnClickListener {
                    onDeleteClick?.invoke(item)
                }
                setOnClickListener {
                    onItemClick?.invoke(item)
                }
                setOnLongClickListener {
                    onLongItemClicked?.invoke(item.path, it)
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    true
                }
            }
        }
    }
}
