/*
 * Shows saved DownloadItem rows in a RecyclerView, with an optional native ad row mixed in. A row
 * whose type is "ads" is reported as view type 2, which onCreateViewHolder inflates as an ad
 * layout and onBindViewHolder fills from the one stored nativeAd. Every other row is a download
 * card whose taps and delete, repost and share buttons go to the two callbacks. addNativeAd stores
 * the ad and inserts its placeholder at position 0, and removeItem keeps the backing list and the
 * shown rows in step.
 */
package com.galrivia.instastorysaver.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.database.DownloadItem
import com.galrivia.instastorysaver.enums.PostAction
import com.galrivia.instastorysaver.nativeads.NativeAdStyles
import com.galrivia.instastorysaver.nativeads.TemplateView
import com.galrivia.instastorysaver.utils.inflate
import com.galrivia.instastorysaver.utils.load
import com.google.android.gms.ads.formats.UnifiedNativeAd
import de.hdodenhof.circleimageview.CircleImageView

class DownloadListAdapter(
    val items: ArrayList<DownloadItem>?,
    val onClickItem: (DownloadItem?) -> Unit,
    val onAction: (DownloadItem?, PostAction)->Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only one ad is held, and every ad row binds this same object; it stays null until
     * addNativeAd runs.
     */
    private var nativeAd: UnifiedNativeAd? = null

    class DownloadViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        /**
         * A null item passes null to the image loads and texts, and the type badge falls to the
         * GONE branch.
         */
        fun bind(item: DownloadItem?) {
            val imageView = rootView.findViewById<ImageView>(R.id.imgview)

            imageView.load(item?.imageUrl)
            val avatarView = rootView.findViewById<CircleImageView>(R.id.img_item_feed_head)

            avatarView.load(item?.profilePicUrl)
            val usernameView = rootView.findViewById<TextView>(R.id.tv_item_feed_username)
            usernameView.text = item?.username

            val captionTV = rootView.findViewById<TextView>(R.id.expandable_text)
            captionTV.text = item?.caption

            // Video types show a camera badge and "GraphSidecar" shows a list badge; any other
            // type hides the badge, so a recycled view never keeps an earlier row's icon.
            if (item?.type == "GraphVideo" || item?.type == "GraphStoryVideo") {
                rootView.findViewById<ImageView>(R.id.icon_video).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.icon_video)
                    .setImageResource(R.drawable.ic_videocam_black_24dp)
            } else if (item?.type == "GraphSidecar") {
                rootView.findViewById<ImageView>(R.id.icon_video).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.icon_video)
                    .setImageResource(R.drawable.ic_post_list_white_24dp)
            } else {
                rootView.findViewById<ImageView>(R.id.icon_video).visibility = View.GONE
            }
        }
    }

    class NativeAdViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bind(nativeAd: UnifiedNativeAd?) {
            // Styles from an empty builder are set before the ad is handed to the template.
            val styles = NativeAdStyles.Builder().build()
            val template = rootView.findViewById<TemplateView>(R.id.my_template)
            template.setStyles(styles)
            template.setNativeAd(nativeAd)
        }
    }

    /**
     * Rows typed "ads" get 2 and the rest get the base value, 0, so there are two view types;
     * after addNativeAd, position 0 gives 2 and position 1 gives 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items?.get(position)?.type == "ads")
            2
        else
            super.getItemViewType(position)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == 2) {
            val rootView = parent.inflate(R.layout.item_native_ads, false)
            NativeAdViewHolder(rootView)
        } else {
            val rootView = parent.inflate(R.layout.item_download_list, false)
            DownloadViewHolder(rootView)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the same type test as onCreateViewHolder, so the cast matches the holder made for
        // type 2.
        if (getItemViewType(position) == 2) {
            (holder as NativeAdViewHolder).bind(nativeAd)
        } else {
            val historyViewHolder = holder as DownloadViewHolder
            val item = items?.get(position)
            // Listeners are set again on every bind so a recycled view reports the item now at
            // this position, not the one it showed before.
            holder.itemView.setOnClickListener {
                onClickItem(item)
            }
            holder.itemView.findViewById<ImageView>(R.id.img_delete).setOnClickListener {
                onAction(item, PostAction.DELETE)
            }

            holder.itemView.findViewById<ImageView>(R.id.img_zf).setOnClickListener {
                onAction(item, PostAction.REPOST)
            }
            holder.itemView.findViewById<ImageView>(R.id.img_share).setOnClickListener {
                onAction(item, PostAction.SHARE)
            }

            historyViewHolder.bind(item)
        }
    }

    fun addNativeAd(nativeAdTemplate: UnifiedNativeAd) {
        nativeAd = nativeAdTemplate

        // Every field is null except type, which is the "ads" marker that getItemViewType looks
        // for.
        val ad: DownloadItem = DownloadItem(null, null, null, null, null, null, null, null, null, "ads", null)
        // The placeholder goes at the head, and the one-row insert at 0 shifts every existing row
        // down by one.
        items?.add(0, ad)
        notifyItemRangeInserted(0, 1)
    }

    fun removeItem(item: DownloadItem?) {
        // indexOf compares with equals and gives -1 when the item is absent, in which case nothing
        // changes.
        val index = items?.indexOf(item)!!
        if (index > -1) {
            items.removeAt(index)
            // Notifying by index lets the rows after it move up.
            notifyItemRemoved(index)
        }
    }
}
