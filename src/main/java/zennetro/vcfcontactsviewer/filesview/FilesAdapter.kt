/*
 * Displays FileModel rows in a RecyclerView, each with the title and either a folder or a blank
 * icon. Updates go through swapData into ListAdapter, which diffs old and new lists with
 * FileModelDC. Row taps are caught by each holder and passed to the single listener set by
 * attachClickListener, together with the model at the tapped position.
 */
package zennetro.vcfcontactsviewer.filesview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.other.FileModel

class FilesAdapter : ListAdapter<FileModel, FilesAdapter.FilesHolder>(FileModelDC()) {

    /**
     * Only one listener is kept; each attach replaces it, and null makes taps do nothing.
     */
    private var clickListener: ((FileModel) -> Unit)? = null

    fun attachClickListener(clickListener: ((FileModel) -> Unit)?) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilesHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.file_recycler_item, parent, false)
        return FilesHolder(view)
    }

    override fun onBindViewHolder(holder: FilesHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun swapData(data: List<FileModel>) {
        // Copying gives ListAdapter a new list instance; submitting the same instance again would
        // be ignored and no diff would run.
        submitList(data.toMutableList())
    }

    /**
     * Inner, so it can reach clickListener and getItem of the enclosing adapter.
     */
    inner class FilesHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            clickListener?.let {
                // adapterPosition is NO_POSITION (-1) while a row is being removed or re-laid out;
                // such a tap is ignored, since getItem would reject it.
                if (adapterPosition == RecyclerView.NO_POSITION) return
                val model = getItem(adapterPosition)
                it(model)
            }
        }

        fun bind(item: FileModel) {
            itemView.apply {
                findViewById<TextView>(R.id.itemText).text = item.title
                // The icon is set in both branches because recycled holders keep the previous
                // row's image.
                if (item.isDirectory) {
                    findViewById<ImageView>(R.id.itemIcon).setImageResource(R.drawable.ic_folder)
                } else {
                    findViewById<ImageView>(R.id.itemIcon).setImageResource(R.drawable.ic_blank)
                }
            }
        }
    }

    private class FileModelDC : DiffUtil.ItemCallback<FileModel>() {
        override fun areItemsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            // Rows are matched by title alone, so the "..." back row of one directory counts as
            // the same item as that of the next.
            return oldItem.title == newItem.title
        }

        override fun areContentsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            // Uses FileModel's equals to decide whether a matched row must be rebound.
            return oldItem == newItem
        }
    }
}
