package com.galrivia.instastorysaver.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.database.MediaRecord
import com.galrivia.instastorysaver.model.StoryItem
import com.galrivia.instastorysaver.utils.ImageLoader
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * One page of a viewer's album pager: a zoomable image, or a video with its own player. The
 * viewer starts a video with setAutoPlay (before the page exists) or onPageShown, and stops it
 * with onPause.
 */
class StoryItemFragment : Fragment() {
    /** The media to show: a remote url, a file path or a content Uri. */
    private var url: String? = null
    private var isVideo = false
    private var autoPlay = false
    private var player: SimpleExoPlayer? = null

    companion object {
        /** A saved file of a download; its type name tells a video ("...Video") from an image. */
        fun newInstance(media: MediaRecord?): StoryItemFragment {
            val fragment = StoryItemFragment()
            fragment.url = media?.url
            fragment.isVideo = media?.type?.contains("Video") == true
            return fragment
        }

        /** A child of an album post. */
        fun newInstance(item: StoryItem?): StoryItemFragment {
            val fragment = StoryItemFragment()
            fragment.isVideo = item?.isVideo == true
            fragment.url = if (fragment.isVideo) item?.url ?: item?.videoUrl else item?.url ?: item?.imageUrl
            return fragment
        }
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        player?.playWhenReady = autoPlay
    }

    /** The page became the shown one: a video starts playing. */
    fun onPageShown() {
        setAutoPlay(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_story_item, container, false)
        if (isVideo) {
            val playerView = view.findViewById<PlayerView>(R.id.page_player)
            val context = requireContext()
            val dataSourceFactory =
                DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"))
            val source = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url ?: ""))
            player = SimpleExoPlayer.Builder(context).build().apply {
                setMediaSource(source)
                prepare()
                playWhenReady = autoPlay
            }
            playerView.player = player
            playerView.visibility = View.VISIBLE
        } else {
            val imageView = view.findViewById<PhotoView>(R.id.page_image)
            ImageLoader.load(imageView, url)
            imageView.visibility = View.VISIBLE
        }
        return view
    }

    /** Pauses the video; the viewers also call it directly when the page is swiped away. */
    override fun onPause() {
        super.onPause()
        autoPlay = false
        player?.playWhenReady = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<PlayerView>(R.id.page_player)?.player = null
        player?.release()
        player = null
    }
}
