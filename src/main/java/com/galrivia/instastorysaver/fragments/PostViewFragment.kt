/*
 * Shows one StoryItem full screen in a dialog, choosing by its typeName between a zoomable image
 * loaded with Picasso, an ExoPlayer video that starts once its thumbnail has loaded through Glide,
 * or a ViewPager of StoryItemFragment pages for sidecar posts. The download, repost and share
 * buttons call BaseActivity, and on API 23 to 28 they first request the storage permission.
 * pendingShare records which action asked for the permission, so that onRequestPermissionsResult
 * can finish it. The player is built in playVideo and released in onPause or onStop, depending on
 * the API level. onResume builds it again, and dismiss stops playback and resets the views before
 * closing the dialog.
 */
package com.galrivia.instastorysaver.fragments

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.model.StoryItem
import com.github.chrisbanes.photoview.PhotoView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso
import java.util.Timer
import java.util.TimerTask

/**
 * Full-screen dialog that shows a post as an image, a video or a pager of sidecar items.
 */


class PostViewFragment : DialogFragment() {
    /**
     * Non-null from playVideo until releasePlayer runs; onResume reads the null state to know that
     * a released video must be rebuilt.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Assigned only in playVideo, on each call, before it is read there.
     */
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    private var post: StoryItem? = null
    /**
     * Passed to every requestPermissions call here and matched in onRequestPermissionsResult.
     */
    private val permissionRequestCode = 100
    /** The share waiting for the storage permission (true: repost), or null for a download. */
    private var pendingShare: Boolean? = null
    /**
     * Index of the selected sidecar page, updated in onPageSelected and passed to sharePost; for
     * image and video posts it stays 0.
     */
    var position = 0
    /**
     * Page fragments keyed by pager position; put replaces the entry when the adapter creates a
     * page again.
     */
    val pagerFragments = SparseArray<StoryItemFragment>()
    /**
     * Cleared after the first page fragment created by the adapter is told to autoplay, so later
     * pages do not start on their own.
     */
    var autoPlay = true
    companion object{
        /**
         * Sets the post directly on the new instance's field.
         */
        fun newInstance(post: StoryItem?): DialogFragment {
            val fragment = PostViewFragment()
            fragment.post = post
            return fragment
        }
    }





    /**
     * Setting the field to null after release is what lets onResume detect that a new player is
     * needed.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onResume() {
        super.onResume()
        // A video whose player was released when the viewer stopped plays again once it is back.
        val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
        // The view still holds the released player, so a non-null view player with a null field
        // means a video was showing; playVideo then attaches a fresh player.
        if (player == null && playerView?.player != null) playVideo(playerView, post?.mediaUrl)
    }

    override fun onPause() {
        super.onPause()
        // The thresholds here and in onStop are complementary (<= 23 and > 23), so exactly one of
        // the two callbacks runs releasePlayer.
        if ((Util.SDK_INT <= 23)) {

            releasePlayer()
        }
    }
    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen; onStart is used because the dialog's
        // window exists by then.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
           ViewGroup.LayoutParams.MATCH_PARENT);
    }
    override fun onStop() {
        super.onStop()

        if ((Util.SDK_INT > 23)) {

            releasePlayer()
        }
    }
    override fun dismiss(){
        // Hiding the pager and player and stopping the view's player ends video playback before
        // the dialog closes.
        view?.findViewById<ViewPager>(ViewIds.viewpager)?.visibility = View.GONE
        view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
        view?.findViewById<PlayerView>(ViewIds.playerView)?.player?.stop()
        view?.findViewById<PhotoView>(ViewIds.img_post)?.visibility = View.VISIBLE

        // The dialog itself is closed shortly after the views are reset; the timer's thread ends then
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Calls DialogFragment's own dismiss and not this override, which would only
                // schedule another timer.
                super@PostViewFragment.dismiss()
                // Cancelling after the single run lets the non-daemon timer thread end.
                timer.cancel()
            }
        }, 50L)
    }

    /** Downloads the post, requesting the storage permission first where it is needed. */
    private fun downloadWithPermission() {
        // Above API 28 no storage permission is requested
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            (activity as BaseActivity).downloadFile(post, false, view)
            // The return keeps the M-and-above branch below from running on these versions.
            return
        }

        // API 23 to 28: request the permission if it is missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Marks the pending action as a download, so a grant in onRequestPermissionsResult
                // calls downloadFile.
                pendingShare = null
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
            } else {
                (activity as BaseActivity).downloadFile(post, false, view)
            }
        } else {
            // Below API 23 there is no runtime permission check
            (activity as BaseActivity).downloadFile(post, false, view)
        }
    }

    /** Returns true if storage may be written, otherwise requests the permission and returns false. */
    private fun ensureStoragePermission(): Boolean {
        // Same API split as downloadWithPermission: above P writing needs no request, and below M
        // it is granted at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
                // The caller must stop here; the action is resumed from onRequestPermissionsResult
                // with the value already stored in pendingShare.
                return false
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable=true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_post_view, container, false) // must be inflating from layout
        when (post?.typeName) {
            "GraphImage", "GraphStoryImage" -> {
                // For image posts the pager and player are hidden and only the PhotoView is shown.
                Picasso.get().load(post?.mediaUrl).into(view.findViewById<PhotoView>(ViewIds.img_post))
                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.VISIBLE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.GONE
            }
            "GraphStoryVideo", "GraphVideo" -> {
                // Playback is started from onResourceReady, so it waits for the thumbnail load;
                // the loaded drawable itself is not used.
                Glide.with(this).load(post?.thumbnailUrl)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable, transition: Transition<in Drawable>?
                        ) {
                            playVideo(view.findViewById(ViewIds.playerView), post?.mediaUrl)
                        }

                        // Nothing keeps the drawable, so there is nothing to release when the load
                        // is cleared.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })

                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.GONE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.VISIBLE
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.GONE
            }
            "GraphSidecar" -> {
                val screenwidth = this.resources.displayMetrics.widthPixels
                // Scales the first item's aspect ratio to the screen width; for example a 1080 px
                // wide screen and a 1080×1350 item give a pager height of 1350.
                val dynamicHeight = (screenwidth * post?.sidecarItems?.get(0)?.height!! / post?.sidecarItems?.get(0)?.width!!)
                // The counter starts at the first page, so it reads 1 of the item count.
                view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text = "1/${post?.sidecarItems?.size}"

                view.findViewById<ViewPager>(ViewIds.viewpager).layoutParams.height = dynamicHeight

                view.findViewById<ViewPager>(ViewIds.viewpager).adapter =
                    object : FragmentStatePagerAdapter(childFragmentManager, -2) {
                        override fun getCount(): Int {
                            return post?.sidecarItems?.size!!
                        }
                        override fun getItem(position: Int): Fragment {
                            // Each created page is recorded under its position so onPageSelected
                            // can reach it later.
                            val pageFragment = StoryItemFragment.newInstance(post?.sidecarItems?.get(position))
                            pagerFragments.put(position, pageFragment)
                            if (autoPlay) {
                                pageFragment.setAutoPlay(true)
                                autoPlay = false
                            }
                            return pageFragment
                        }
                    }


                view.findViewById<ViewPager>(ViewIds.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(i: Int) {
                        // position still holds the page being left, so a video on that page is
                        // paused before position moves to i.
                        if (post?.sidecarItems?.get(position)?.typeName == "GraphVideo") pagerFragments.get(position)
                            ?.onPause()
                        position = i
                        view.findViewById<AppCompatTextView>(ViewIds.txt_pager_count).text =
                            "${position + 1}/${post?.sidecarItems?.size}"
                        // Only pages the adapter has already created are told they are shown; the
                        // others are skipped.
                        if (pagerFragments.indexOfKey(i) >= 0) pagerFragments.get(i)?.onPageShown()
                    }
                    override fun onPageScrollStateChanged(p: Int) {}
                    override fun onPageScrolled(p: Int, offset: Float, offsetPx: Int) {

                    }
                })
                view.findViewById<ViewPager>(ViewIds.viewpager).visibility = View.VISIBLE
                view.findViewById<PhotoView>(ViewIds.img_post).visibility = View.GONE
                view.findViewById<PlayerView>(ViewIds.playerView).visibility = View.GONE
            }
            else -> {

            }
        }

        view.findViewById<ImageView>(ViewIds.img_tool_download).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The download starts only when checkStoryExists reports false; otherwise the user
                // sees a warning toast.
                val activity = activity as BaseActivity

                activity.checkStoryExists(post?.mediaUrl) { exists ->
                    if (!exists) {
                        downloadWithPermission()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.file_already_downloaded_warning),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        view.findViewById<ImageView>(ViewIds.nav_repost).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // While the permission request is pending, the share waits for its result.
                pendingShare = true
                if (!ensureStoragePermission()) return
                (activity as BaseActivity).sharePost(post, true, position, view)
            }
        })
        view.findViewById<ImageView>(ViewIds.nav_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // false marks a plain share, which is resumed the same way after a grant.
                pendingShare = false
                if (!ensureStoragePermission()) return
                (activity as BaseActivity).sharePost(post, false, position, view)
            }
        })

        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses the overridden dismiss, so the views are reset and playback stops before
                // the dialog closes.
                dismiss()
            }
        })

        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back runs the same delayed dismiss as the menu button.
                dismiss()

            }
            // Returning false leaves the key event unconsumed, so the dialog's default handling
            // still runs.
            false
        })
        return view
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked because only one permission is requested; an empty
        // result, as from a cancelled request, goes to the denied toast.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted: complete the share or the download that asked for it
            val share = pendingShare
            // null means the request came from downloadWithPermission; true or false is the repost
            // flag for sharePost.
            if (share != null) (activity as BaseActivity).sharePost(post, share, position, view)
            else (activity as BaseActivity).downloadFile(post, false, view)
        } else {
            Toast.makeText(context, getString(R.string.permission_denied_warning), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds a new player on each call and stores it in player; it is freed by releasePlayer.
     */
    private fun playVideo(playerView: PlayerView, videoUrl: String?) {
        val context = requireContext()
        player = SimpleExoPlayer.Builder(context).build()
        val userAgent = Util.getUserAgent(context, "mediaPlayerSample")
        mediaDataSourceFactory = DefaultDataSourceFactory(context, userAgent)

        val mediaSource =
            ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(videoUrl))

        // The two false flags keep the current position and state rather than resetting them.
        player?.prepare(mediaSource, false, false)
        player?.playWhenReady = true

        // 0 is a fully transparent color, so nothing covers the video before the first frame.
        playerView.setShutterBackgroundColor(0)
        // Attaching the player to the view is what onResume later checks to detect a released
        // video.
        playerView.player = player
        playerView.requestFocus()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
