/*
 * Shows parsed vCards in a RecyclerView, or a single placeholder row while loading, after a parse
 * error, when there are no contacts, or when a search finds nothing. swapData sets the full list
 * in cachedData and the displayed list in data. filter searches cachedData and returns a result
 * without applying it, and swapOnlyData changes only what is shown. disableLoading and enableError
 * leave the loading state without supplying cards. The owner sets the click and retry callbacks.
 */
package zennetro.vcfcontactsviewer.show

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.other.Extensions

import ezvcard.VCard

class ShowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Cards currently displayed, which may be a filtered subset of cachedData.
     */
    private var data = listOf<VCard>()
    /**
     * The full list from the last swapData call. filter and getData read it, and deleteItem
     * shrinks it.
     */
    private var cachedData = listOf<VCard>()

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. Any id
     * other than normal, error, blank and search-empty gets the loading layout.
     */
    private val viewTypeNormal = 1
    private val viewTypeError = 2
    private val viewTypeLoading = 3
    private val viewTypeBlank = 4
    private val viewTypeSearchEmpty = 5

    /**
     * While this is false, every position reports the loading type. swapData, disableLoading and
     * enableError set it to true.
     */
    var isLoaded = false
    /**
     * Checked only once isLoaded is true, and then it takes priority over any data.
     */
    var isError = false

    var onLongItemClicked : ((VCard) -> Unit)? = null
    var onItemClicked : ((VCard) -> Unit)? = null
    var onError : (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder : RecyclerView.ViewHolder

        if (viewType == viewTypeNormal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.show_fragment_item,parent,false)
            holder = ShowVH(view)
        } else if (viewType == viewTypeError) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_show_error,parent,false)
            holder = ErrorVH(view)
        } else if (viewType == viewTypeBlank) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_show_blank,parent,false)
            holder = BlankVH(view)
        } else if (viewType == viewTypeSearchEmpty){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_show_search_empty,parent,false)
            holder = SearchEmptyHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_show_loading,parent,false)
            holder = LoadingVH(view)
        }

        return holder

    }

    /**
     * Checks states in priority order: loading, then error, then empty. Empty data at position 0
     * gives the blank layout when the full list is also empty. It gives the search-empty layout
     * when only the displayed list is empty, for example when cachedData holds 5 cards and the
     * query matches none.
     */
    override fun getItemViewType(position: Int): Int {

        return if (!isLoaded) {

            viewTypeLoading

        } else {

            if (isError) {

                viewTypeError

            } else {

                if (data.isEmpty() && position == 0 && cachedData.isEmpty()) {

                    viewTypeBlank

                } else {

                    if (data.isEmpty() && position == 0) {

                        viewTypeSearchEmpty

                    } else {

                        viewTypeNormal

                    }

                }

            }

        }

    }

    /**
     * Returns one row for every placeholder state, so position 0 exists for getItemViewType;
     * otherwise one row per displayed card. For example, 3 loaded cards give 3 rows, and no loaded
     * cards give 1 row.
     */
    override fun getItemCount(): Int {

        return if (!isLoaded || isError || data.isEmpty()) {
            1
        } else {
            data.size
        }

    }

    /**
     * Placeholder holders need no binding. Only ShowVH rows index into data, and that happens only
     * when data is non-empty and getItemCount equals its size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ShowVH) {

            val item = data[position]

            holder.bind(item)

        }

    }

    inner class ShowVH(itemView : View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item : VCard) {

            itemView.apply {

                // A missing formatted name shows "Undefined". A missing or empty phone list shows
                // an empty string.
                findViewById<TextView>(R.id.showItemName).text = item.formattedName.let { if (it != null) it.value else "Undefined" }
                findViewById<TextView>(R.id.showItemPhone).text = item.telephoneNumbers?.let {
                    if (it.isNotEmpty()) {
                        it.first().text
                    } else {
                        ""
                    }
                } ?: ""

                // The photo is set on every bind because holders are recycled. Only the first
                // photo's bytes are decoded, and a missing list, an empty list or null data falls
                // back to ic_contact.
                item.photos?.let {

                    if (it.isNotEmpty()) {

                        if (it.first().data != null) {

                            val decoded = Extensions.decodeBytes(itemView.context,it.first().data)

                            findViewById<CircularImageView>(R.id.showItemPhoto).setImageDrawable(decoded)

                        } else {

                            findViewById<CircularImageView>(R.id.showItemPhoto).setImageResource(R.drawable.ic_contact)

                        }

                    } else {

                        findViewById<CircularImageView>(R.id.showItemPhoto).setImageResource(R.drawable.ic_contact)

                    }

                } ?: findViewById<CircularImageView>(R.id.showItemPhoto).setImageResource(R.drawable.ic_contact)

                // The listener is set again on each bind, so a recycled row reports the card it
                // currently shows.
                setOnClickListener {
                    onItemClicked?.invoke(item)
                }

            }

        }

    }

    inner class LoadingVH(itemView : View) : RecyclerView.ViewHolder(itemView)

    inner class BlankVH(itemView : View) : RecyclerView.ViewHolder(itemView)

    inner class SearchEmptyHolder(itemView : View) : RecyclerView.ViewHolder(itemView)

    /**
     * The retry button hides itself after calling onError, and nothing in this adapter makes it
     * visible again.
     */
    inner class ErrorVH(itemView : View) : RecyclerView.ViewHolder(itemView) {

        init {

            itemView.findViewById<Button>(R.id.showErrorParse).setOnClickListener {

                onError?.invoke()

                it.visibility = View.GONE

            }

        }

    }

    /**
     * Compares two card lists for DiffUtil. Items match by equals, and contents match by formatted
     * name, photos and phone numbers, so changes to other fields do not count as a content change.
     */
    class DiffCallback(private val oldItems : List<VCard>, private val newItems : List<VCard>) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            return oldItems[oldItemPosition] == newItems[newItemPosition]

        }

        override fun getOldListSize(): Int {

            return oldItems.size

        }

        override fun getNewListSize(): Int {

            return newItems.size

        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            return oldItems[oldItemPosition].formattedName == newItems[newItemPosition].formattedName
                    && oldItems[oldItemPosition].photos == newItems[newItemPosition].photos
                    && oldItems[oldItemPosition].telephoneNumbers == newItems[newItemPosition].telephoneNumbers

        }

    }

    /**
     * Replaces both the full and the displayed lists and leaves the loading state. isError is left
     * unchanged, so an earlier error still takes priority.
     */
    fun swapData(data : List<VCard>) {

        isLoaded = true

        cachedData = data

        this.data = data

        notifyDataSetChanged()

    }

    /**
     * Changes only what is displayed, keeping cachedData for later filtering and getData.
     */
    fun swapOnlyData(data : List<VCard>) {

        this.data = data

        notifyDataSetChanged()

    }

    /**
     * Returns the full list, not the filtered one.
     */
    fun getData() = cachedData

    /**
     * Returns cachedData for a null or blank query. Otherwise it keeps each card whose name, any
     * phone number or any email contains the query, ignoring case, checking them in that order.
     * Any exception returns the full list. This method does not change the adapter's lists.
     */
    fun filter(query : String?) : List<VCard> {

        return try {

            if (query == null || query.isBlank()) {

                cachedData

            } else {

                val res = ArrayList<VCard>()

                for (c in cachedData) {

                    if (c.formattedName?.value?.contains(query,ignoreCase = true) == true) {

                        res.add(c)

                    } else if (c.telephoneNumbers != null) {

                        var containsPhone = false

                        for (t in c.telephoneNumbers) {

                            // Only digits and '+' are kept, so query "555" matches "(555) 12-34"
                            // as "5551234". A query containing spaces or dashes never matches a
                            // phone number.
                            if (t?.text?.replace(Regex("[^0-9+]"),"")?.contains(query,ignoreCase = true) == true) {

                                containsPhone = true

                                break

                            }

                        }

                        if (containsPhone) {

                            res.add(c)

                        } else if (c.emails != null){

                            var containsEmail = false

                            for (email in c.emails) {

                                if (email?.value?.contains(query,ignoreCase = true) == true) {
                                    containsEmail = true

                                    break

                                }

                            }

                            if (containsEmail) {

                                res.add(c)

                            }

                        }

                    } else if (c.emails != null){

                        // Cards with no phone list still get the email check.
                        var containsEmail = false

                        for (email in c.emails) {

                            if (email?.value?.contains(query,ignoreCase = true) == true) {
                                containsEmail = true

                                break

                            }

                        }

                        if (containsEmail) {

                            res.add(c)

                        }

                    }

                }

                res

            }

        } catch (e : Exception) {

            e.printStackTrace()

            cachedData

        }

    }

    fun disableLoading() {

        isLoaded = true

        notifyDataSetChanged()

    }

    /**
     * Also sets isLoaded, because getItemViewType checks isError only after the loading check.
     */
    fun enableError() {

        isLoaded = true

        isError = true

        notifyDataSetChanged()

    }

    /**
     * Removes the item from the full list and from the displayed list, so an active filter keeps
     * its other matches and a later search still finds every remaining card.
     */
    fun deleteItem(item : VCard) {

        val temp = data.toMutableList()
        // remove drops only the first equal card, so a duplicate stays in the list.
        temp.remove(item)

        cachedData = cachedData.toMutableList().apply { remove(item) }

        // The displayed list goes through swapOnlyData so that cachedData is not overwritten with
        // the filtered list.
        swapOnlyData(temp)

    }

}
