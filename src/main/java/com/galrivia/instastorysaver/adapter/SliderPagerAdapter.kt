package com.galrivia.instastorysaver.adapter

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.utils.ImageLoader
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * The pages of an album post in the feed: an image, or a video with its own player. A page's
 * player lives from instantiateItem to destroyItem; setPosition picks the one that plays.
 */
class SliderPagerAdapter(private val context: Context, items: List<StoryItem?>?) : PagerAdapter() {

    val mediaItems: List<StoryItem?>? = items

    private val players = SparseArray<SimpleExoPlayer>()
    /** The page allowed to play; -1 for none. */
    private var playingPosition = -1

    override fun getCount(): Int = mediaItems?.size ?: 0

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = mediaItems?.getOrNull(position)
        val page: View = if (item?.isVideo == true) {
            val player = SimpleExoPlayer.Builder(context).build()
            val dataSourceFactory =
                DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"))
            val source = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(item.url ?: item.videoUrl ?: ""))
            player.setMediaSource(source)
            player.prepare()
            player.playWhenReady = position == playingPosition
            players.put(position, player)
            PlayerView(context).apply { this.player = player }
        } else {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = context.getString(R.string.cd_media)
                ImageLoader.load(this, item?.imageUrl ?: item?.url)
            }
        }
        container.addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        players.get(position)?.release()
        players.remove(position)
        (`object` as? PlayerView)?.player = null
        container.removeView(`object` as View)
    }

    /** Plays the video page at position (if it is one) and pauses every other; -1 pauses all. */
    fun setPosition(position: Int) {
        playingPosition = position
        for (i in 0 until players.size()) {
            players.valueAt(i).playWhenReady = players.keyAt(i) == position
        }
    }
}
