/*
 * Backs a RecyclerView feed of StoryItem posts that can end in a loading/error row. Callers grow
 * and shrink the list through addItem, showLoader, removeLastItem and clear. The loading flag
 * turns the last position into the loader row, and setError switches that row between a progress
 * bar and a retry prompt whose taps call the retry listener. Binding a post picks a media view by
 * its type: a paged slider for sidecars, an ExoPlayer for videos, or a single image. Attached and
 * bound root views are kept by position in viewCache, so detaching a view or calling
 * releaseAllPlayers can pause its player and reset its slider.
 */
package com.galrivia.instastorysaver.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.utils.ExpandableTextView
import com.galrivia.instastorysaver.utils.ImageLoader
import com.galrivia.instastorysaver.utils.RefreshListener
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Date
import org.ocpsoft.prettytime.PrettyTime

class FeedAdapter(
    private val items: ArrayList<StoryItem>?,
    val downloadCallback: ((StoryItem) -> Unit),
    val shareCallback: ((StoryItem?, Boolean, Int) -> Unit),
    val profileCallback: ((StoryItem?) -> Unit),
    private val retryListener: RefreshListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The two view types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val itemViewType = 0
    private val loadingViewType = 1
    /**
     * While true, the last list entry is the placeholder added by showLoader and is drawn as the
     * loader row instead of a post.
     */
    private var loading = false
    private var error = false
    /**
     * Text for the error row. It is only overwritten by a non-null message, so a later
     * setError(false, null) keeps the last one.
     */
    private var errorMessage: String? = null
    /**
     * Taken from the parent in onCreateViewHolder. Binding relies on it for the fallback error
     * string and to build video players.
     */
    private var context: Context? = null
    private val hideDownloadButton = false
    // Root views of bound feed items keyed by position, used to pause their players
    private val viewCache: SparseArray<View> = SparseArray()

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The attached view is recorded under its adapter position so that releaseAllPlayers can
        // reach it later.
        viewCache.put(holder.adapterPosition, holder.itemView)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {

        super.onViewDetachedFromWindow(holder)

        // A row leaving the screen stops its video from playing on, and a visible slider gets
        // position -1 so its adapter resets.
        if (holder is FeedViewHolder) {
            val playerView = holder.rootView.findViewById<PlayerView>(ViewIds.playerView)
            playerView.player?.playWhenReady = false
            if(holder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility == View.VISIBLE){
                (holder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).adapter as SliderPagerAdapter).setPosition(-1)
            }
        }

        viewCache.remove(holder.adapterPosition)
    }

    /**
     * The count includes the placeholder entry while the loader row is shown.
     */
    override fun getItemCount() = items?.size!!

    override fun getItemViewType(position: Int): Int {
        // With five entries and loading set, position 4 becomes the loader type and positions 0 to
        // 3 are posts.
        return if (position == items?.size!! - 1 && loading) loadingViewType else itemViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == loadingViewType) {
            val view = inflater.inflate(R.layout.item_loading, parent, false)
            viewHolder = LoadMoreViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_feed_list, parent, false)
            viewHolder = FeedViewHolder(view)
        }

        return viewHolder
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loader row shows either the error layout with a message or the progress bar, never
        // both.
        if (getItemViewType(position) == loadingViewType) {
            val loadMoreViewHolder = holder as LoadMoreViewHolder
            if (error) {
                loadMoreViewHolder.errorLayout.visibility = View.VISIBLE
                loadMoreViewHolder.progressBar.visibility = View.GONE
                loadMoreViewHolder.errorText.text =
                        errorMessage ?: context?.getString(R.string.error_msg_unknown)
            } else {
                loadMoreViewHolder.errorLayout.visibility = View.GONE
                loadMoreViewHolder.progressBar.visibility = View.VISIBLE
            }
        } else {
            val feedViewHolder = holder as FeedViewHolder
            val imgProfilePic = feedViewHolder.rootView.findViewById<CircleImageView>(ViewIds.img_item_feed_head)
            ImageLoader.load(imgProfilePic, items?.get(position)?.profilePicUrl)
            feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_username).text = items?.get(position)?.username
            feedViewHolder.rootView.findViewById<ExpandableTextView>(ViewIds.expandable_text).text = items?.get(position)?.caption
            feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_like).text = items?.get(position)?.likeCount.toString()
            if (hideDownloadButton) {
                feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_download).visibility = View.GONE
            } else {
                feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_download).visibility = View.VISIBLE
            }
            // The click lambdas capture the position from this bind and look up the item again
            // when tapped.
            feedViewHolder.rootView.findViewById<CircleImageView>(ViewIds.img_item_feed_head)
                .setOnClickListener { profileCallback.invoke(items?.get(position)) }
            feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_username)
                .setOnClickListener { profileCallback.invoke(items?.get(position)) }
            val prettyTime = PrettyTime()
            // The timestamp is treated as seconds and multiplied by 1000 because Date takes
            // milliseconds. It must be non-null.
            val date = Date(items?.get(position)?.timestamp!! * 1000)
            feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_time).text =
                prettyTime.format(date)
            feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_download)
                .setOnClickListener { downloadCallback.invoke(items?.get(position)!!) }
            // Both buttons use the same share callback. img_zf passes true and img_share passes
            // false, along with the slider page the holder last recorded.
            feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_zf)
                .setOnClickListener { shareCallback.invoke(items?.get(position)!!, true, feedViewHolder.currentPage) }
            feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_share)
                .setOnClickListener { shareCallback.invoke(items?.get(position)!!, false, feedViewHolder.currentPage) }
            feedViewHolder.rootView.findViewById<ImageButton>(ViewIds.expand_collapse)
                .setOnClickListener(ExpandToggleListener(holder))

            // Holders are recycled across post types, so each branch sets the visibility of the
            // player, index label, single image and pager all over again.
            if (items?.get(position)?.type == "GraphSidecar") {
                // The height keeps the item's aspect ratio at screen width: a 1080 px screen and a
                // 1080x1350 item give 1080*1350/1080 = 1350.
                val imageWidth = feedViewHolder.rootView.resources.displayMetrics.widthPixels
                // Needs non-null width and height on the item. A zero width throws on the Int
                // division, and the result is truncated to whole pixels.
                val imageHeight = (imageWidth * items?.get(position)?.height!!) / items?.get(position)?.width!!
                val tvItemFeedIndex = feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_index)
                // The index label starts at the first page, for example "1/4" for four children.
                // PageChangeListener updates it afterwards.
                tvItemFeedIndex.text = "1/" + items?.get(position)?.children?.size
                tvItemFeedIndex.visibility = View.VISIBLE
                feedViewHolder.rootView.findViewById<ViewGroup>(ViewIds.vp_item_feed_media).layoutParams.height = imageHeight
                feedViewHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).adapter =
                        SliderPagerAdapter(feedViewHolder.rootView.context, items?.get(position)?.children)
                // A new adapter starts on the first page; the listener of an earlier bind goes.
                feedViewHolder.currentPage = 0
                feedViewHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).clearOnPageChangeListeners()
                feedViewHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).addOnPageChangeListener(PageChangeListener(holder))
                // A player left by an earlier video bind of this recycled holder is released
                // before the player view is hidden.
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.player?.release()
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
                feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.GONE
                feedViewHolder.rootView.findViewById<ViewPager>(ViewIds.vp_item_feed_media).visibility = View.VISIBLE
            } else if (items?.get(position)?.type == "GraphVideo") {
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView).visibility = View.VISIBLE
                feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_index).visibility = View.GONE
                feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.GONE
                feedViewHolder.rootView.findViewById<ViewGroup>(ViewIds.vp_item_feed_media).visibility = View.GONE
                val imageWidth = feedViewHolder.rootView.resources.displayMetrics.widthPixels
                // Same scaling as the slider: a 1080 px screen and a 1920x1080 video give
                // 1080*1080/1920 = 607, truncated from 607.5.
                val imageHeight = (imageWidth * items?.get(position)?.height!!) / items?.get(position)?.width!!
                feedViewHolder.rootView.findViewById<FrameLayout>(ViewIds.playerView).layoutParams.height = imageHeight
                // Each bind of a video post builds a new player for that post's URL, in place of
                // the one an earlier bind left on the view.
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.player?.release()
                val player = SimpleExoPlayer.Builder(context!!).build()
                val userAgent = Util.getUserAgent(context!!, "mediaPlayerSample")
                val dataSourceFactory = DefaultDataSourceFactory(context!!, userAgent)
                val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(items?.get(position)?.videoUrl))
                // The player is prepared but left paused, so playback waits for playWhenReady to
                // be set later.
                player.prepare(videoSource, false, false)
                player.playWhenReady = false
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.setShutterBackgroundColor(Color.TRANSPARENT)
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.player = player
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.requestFocus()
            } else {
                // Switching a recycled holder to an image post releases any player still attached
                // from a video bind.
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView)?.player?.release()
                feedViewHolder.rootView.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
                feedViewHolder.rootView.findViewById<TextView>(ViewIds.tv_item_feed_index).visibility = View.GONE
                feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_item_feed_media).visibility = View.VISIBLE
                feedViewHolder.rootView.findViewById<ViewGroup>(ViewIds.vp_item_feed_media).visibility = View.GONE
                val imgChild = feedViewHolder.rootView.findViewById<ImageView>(ViewIds.img_item_feed_media)
                ImageLoader.load(imgChild, items?.get(position)?.imageUrl)
            }

            // The bound view is cached by position as well as on attach, so a view that is bound
            // but not yet attached can still be paused.
            viewCache[position] = feedViewHolder.rootView
        }
    }


    // Pauses every cached player and resets the slider positions
    fun releaseAllPlayers() {
        try {
            if (viewCache != null) {
                for (i in 0 until viewCache.size()) {
                    val key = viewCache.keyAt(i)
                    viewCache.get(key)?.findViewById<PlayerView>(R.id.playerView)?.player?.playWhenReady = false

                    val pager = viewCache.get(key)?.findViewById<ViewPager>(R.id.vp_item_feed_media)?.adapter

                    if(pager != null){
                        (viewCache.get(key)?.findViewById<ViewPager>(R.id.vp_item_feed_media)?.adapter as SliderPagerAdapter).setPosition(-1)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Loading is cleared first, then entries are removed from the front one at a time, each with
     * its own removal notification, until the count is zero.
     */
    fun clear() {
        loading = false
        while (itemCount > 0) {
            removeItem(getItem(0))
        }
    }

    /**
     * A null item is ignored. Otherwise it is appended and the new last index is reported as
     * inserted.
     */
    fun addItem(item: StoryItem?) {
        if (item != null) {
            items?.add(item)
            notifyItemInserted(items?.size!! - 1)
        }
    }

    fun addItems(feedList: List<StoryItem>) = feedList.forEach { addItem(it) }

    /**
     * The empty StoryItem is only a placeholder. The loading flag makes getItemViewType draw it as
     * the loader row.
     */
    fun showLoader() {
        loading = true
        addItem(StoryItem())
    }

    /**
     * indexOf matches by equals. An item that is not found gives -1 and nothing is removed.
     */
    fun removeItem(item: StoryItem?) {
        val index = items?.indexOf(item)
        if (index!! > -1) {
            items!!.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Clears the loader and drops the last entry. The list must not be empty, because position -1
     * makes the get call throw.
     */
    fun removeLastItem() {
        loading = false
        val position = items?.size!! - 1
        if (getItem(position) != null) {
            items!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Rebinds the last row, which is the loader row while loading is set, so the row switches
     * between error and progress.
     */
    fun setError(isError: Boolean, errorMessage: String?) {
        error = isError
        notifyItemChanged(items?.size!! - 1)
        errorMessage?.let {
            this.errorMessage = errorMessage
        }
    }

    fun getItem(position: Int): StoryItem? {
        return items?.get(position)
    }

    /**
     * The retry button and the whole error layout share one handler.
     */
    inner class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val progressBar: ProgressBar = itemView.findViewById(R.id.loadmore_progress)
        private val retryButton: ImageButton = itemView.findViewById(R.id.loadmore_retry)
        val errorText: TextView = itemView.findViewById(R.id.loadmore_errortxt)
        val errorLayout: LinearLayout = itemView.findViewById(R.id.loadmore_errorlayout)

        init {
            retryButton.setOnClickListener(this)
            errorLayout.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.loadmore_retry, R.id.loadmore_errorlayout -> {
                    // The error is cleared before the refresh, so the row shows progress again
                    // while the retry runs.
                    setError(false, null)
                    retryListener?.onRefresh()
                }
            }
        }
    }

    /**
     * currentPage is written by PageChangeListener, reset to 0 on each sidecar bind, and read by
     * the share buttons.
     */
    inner class FeedViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        var currentPage = 0
    }

}
