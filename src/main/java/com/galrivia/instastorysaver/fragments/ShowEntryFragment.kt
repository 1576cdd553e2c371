/*
 * Shows one saved story entry full screen in a dialog, choosing a video player, a swipeable pager
 * of item fragments or a single image from the entry's download type. Buttons on the view delete
 * the entry's files, downloads and database rows, share or repost the current media through a send
 * intent, or open the poster's profile. newInstance must set the entry, parent fragment and done
 * callback before the dialog is shown. The player is built in initPlayer, released in onPause or
 * onStop depending on API level, and rebuilt in onResume. The pager listener keeps currentPage and
 * itemFragments up to date, and the share buttons read them.
 */
package com.galrivia.instastorysaver.fragments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.database.StoryEntry
import com.galrivia.instastorysaver.utils.ImageLoader
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask
import jp.shts.android.storiesprogressview.StoriesProgressView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A full-screen dialog for one StoryEntry; every member reads the entry set by newInstance, and a
 * missing entry leads to empty or null-safe paths.
 */
class ShowEntryFragment : DialogFragment() {

    /**
     * Set in onViewCreated; once set, onCreateView returns this same view instead of inflating a
     * new one.
     */
    private lateinit var rootView: View

    /**
     * Non-null only between initPlayer and releasePlayer; onResume checks for null to decide
     * whether to rebuild the player.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mediaDataSourceFactory: DataSource.Factory


    /**
     * Item fragments keyed by pager position, filled lazily as the adapter creates them, so a
     * position may have no entry yet.
     */
    val itemFragments = SparseArray<StoryItemFragment>()
    /**
     * Index of the selected pager page; the share and repost buttons use it to pick which sidecar
     * media to send.
     */
    var currentPage = 0

    /**
     * Only used here to delete downloads by id when the entry is removed.
     */
    private var fetch: Fetch? = null
    private var storyEntry: StoryEntry? = null
    private var parentFragment: Fragment? = null


    /**
     * Only the first item fragment the adapter creates gets autoplay; getItem then sets this to
     * false, so later pages and recreated pages don't autoplay.
     */
    var autoPlayFirst = true

    /**
     * Called on the main thread after a delete finishes, just before the dialog closes.
     */
    private var onDoneCallback: (() -> Unit)? = null


    /**
     * Builds a Fetch instance with an OkHttp downloader, at most 3 concurrent downloads and a
     * fixed namespace, so ids passed to delete refer to downloads in that namespace.
     */
    private fun createFetch() = run {
        val okHttpClient = OkHttpClient.Builder().build()
        val builder = FetchConfiguration.Builder(requireContext())
        builder.setDownloadConcurrentLimit(3)
        builder.setNamespace("InstaStorySaver")
        builder.setHttpDownloader(OkHttpDownloader(okHttpClient))
        val config = builder.build()
        Fetch.Impl.getInstance(config)
    }

    /**
     * Safe to call more than once: after the first release the field is null and nothing happens.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    override fun onResume() {
        super.onResume()
        // A video whose player was released when the dialog stopped plays again once it is back.
        val playerView = view?.findViewById<PlayerView>(ViewIds.playerView)
        // The view still holds the released player, which is how this code tells that a video was
        // showing; playback restarts from the first media's URL.
        if (player == null && playerView?.player != null) initPlayer(playerView, storyEntry?.media?.get(0)?.url)
    }

    override fun onPause() {
        super.onPause()
        // Up to API 23 the player is released on pause; above that, onStop releases it, because
        // from API 24 a paused activity can still be visible in multi-window mode and the video
        // should keep playing.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }


    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen; this is done in onStart, when the
        // dialog's window exists.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onStop() {
        super.onStop()
        // Lets the parent fragment run its resume logic each time this dialog stops, for example
        // after it is dismissed.
        parentFragment?.onResume()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    // Hides the media views and stops playback, then dismisses after a short delay
    override fun dismiss() {
        view?.findViewById<ViewPager>(ViewIds.viewpager)?.visibility = View.GONE
        view?.findViewById<PlayerView>(ViewIds.playerView)?.visibility = View.GONE
        view?.findViewById<PlayerView>(ViewIds.playerView)?.player?.stop()
        view?.findViewById<PhotoView>(ViewIds.imgview)?.visibility = View.VISIBLE
        // The real dismiss waits 50 ms so the hidden pager and player and the shown image view can
        // be drawn before the dialog closes; the timer's thread ends then.
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                super@ShowEntryFragment.dismiss()
                timer.cancel()
            }
        }, 50L)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the full-screen dialog theme; setStyle must come before the dialog is created,
        // so it goes in onCreate.
        setStyle(0, R.style.FullScreenDialogStyle)
        fetch = createFetch()
        isCancelable = true
    }



    /**
     * First targets the profile with the app package set on the intent; if no activity can handle
     * it, ActivityNotFoundException falls back to a plain view intent that any browser can open.
     */
    private fun openInstagramProfile(str: String?) {
        val uri: Uri = Uri.parse("http://instagram.com/_u/$str")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.instagram.android")
        try {
            startActivity(intent)
        } catch (ste: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$str")
                )
            )
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Reuses the view kept in onViewCreated, so listeners and the player are not set up twice
        // when the view is requested again.
        if (::rootView.isInitialized) return rootView

        val view = inflater.inflate(R.layout.fragment_show_entry, container, false)

        // "GraphVideo" or "GraphStoryVideo" plays the first
        // media. "GraphSidecar" shows the pager. Any other value, including null, shows the first
        // media as an image.
        val mediaType = storyEntry?.downloadItem?.type
        when {
            mediaType == "GraphVideo" ||
                    mediaType == "GraphStoryVideo" -> {
                val playerView: PlayerView = view.findViewById(R.id.playerView)
                initPlayer(playerView, storyEntry?.media?.get(0)?.url)
                playerView.visibility = View.VISIBLE
            }
            mediaType == "GraphSidecar" -> {
                view.findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.txt_pager_count).text =
                    "1/${storyEntry?.media?.size}"
                view.findViewById<ViewPager>(ViewIds.viewpager).run {
                    // Pages are created on demand through getItem; the count is 0 when there is no
                    // entry or media list.
                    adapter = object : FragmentStatePagerAdapter(this@ShowEntryFragment.childFragmentManager, -2) {
                        override fun getCount(): Int = storyEntry?.media?.size ?: 0

                        override fun getItem(position: Int): Fragment {
                            val fragment =
                                StoryItemFragment.newInstance(storyEntry?.media?.get(position))
                            // Records the fragment so that onPageSelected can pause it or signal
                            // that it is shown.
                            itemFragments.put(position, fragment)
                            if (autoPlayFirst) {
                                fragment.setAutoPlay(true)
                                autoPlayFirst = false
                            }
                            return fragment
                        }
                    }
                    addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            // currentPage still holds the page being left. For example, moving
                            // from page 0 to 1 with media[0] of type "GraphVideo" pauses fragment
                            // 0, then sets currentPage to 1 and the counter to "2/3" for three
                            // media.
                            val media = storyEntry?.media?.get(currentPage)?.type
                            if (media == "GraphVideo") {
                                itemFragments[currentPage]?.onPause()
                            }
                            currentPage = position
                            view.findViewById<androidx.appcompat.widget.AppCompatTextView>(
                                ViewIds.txt_pager_count
                            ).text = "${currentPage + 1}/${storyEntry?.media?.size}"
                            // The adapter may not have created the new page's fragment yet, so
                            // onPageShown is only called for positions already in the map.
                            if (itemFragments.indexOfKey(position) >= 0) {
                                itemFragments[position]?.onPageShown()
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    })
                    visibility = View.VISIBLE
                }
            }
            else -> {
                val storyImage: ImageView = view.findViewById(R.id.imgview)
                ImageLoader.load(storyImage, storyEntry?.media?.get(0)?.url)
                storyImage.visibility = View.VISIBLE
            }
        }

        // The progress bar holds one segment for the whole entry and starts as soon as the view is
        // built.
        view.findViewById<StoriesProgressView>(ViewIds.stories).run {
            setStoriesCount(1)
            startStories()

        }




        view.findViewById<ImageView>(ViewIds.btn_delete).setOnClickListener {

            // Deletes the entry's media files, downloads and records, then closes the dialog
            GlobalScope.launch {
                val contentResolver = context?.contentResolver

                // A dialog the system recreated has no entry: nothing is deleted, and it closes.
                for (i in 0 until (storyEntry?.media?.size ?: 0)) {
                    val media = storyEntry?.media?.get(i)
                    // Removes the Fetch download for this media when it has a media id.
                    media?.mediaId?.let { fetch?.delete(it) }

                    val resource = media?.url

                            if (resource != null) {
                                val filePath = (parentFragment?.activity as BaseActivity)
                                    .settings
                                    ?.getFilePath(resource, null)
                                // Only media whose settings give a file path have a MediaStore row
                                // or a settings record removed.
                                if (filePath != null) {
                                    val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    // Matches a row whose _ID equals the file's name, so a path
                                    // ending in "/42" deletes row 42; any other file name matches
                                    // no row.
                                    val selection = MediaStore.Images.Media._ID + " = ?"
                                    val selectionArgs = arrayOf(
                                        FilenameUtils.getName(filePath)
                                    )
                                    // A URL containing "mp4" is deleted from the video table;
                                    // everything else is deleted from the image table.
                                    if (resource.contains("mp4")) {
                                        contentResolver
                                            ?.delete(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                selection,
                                                selectionArgs
                                            )
                                    } else {
                                        contentResolver
                                            ?.delete(
                                                uri,
                                                selection,
                                                selectionArgs
                                            )
                                    }
                                    (parentFragment?.activity as BaseActivity)
                                        .settings
                                        ?.removeFile(resource)


                            }
                        }
                    }


                    // After all media are handled, the whole download's queue entry is deleted
                    // from Fetch, then the media rows and the download row are removed from the
                    // database.
                    storyEntry?.downloadItem?.queueId?.let { fetch?.delete(it.toInt()) }
                    (parentFragment?.activity as BaseActivity?)?.database?.storyDao()
                        ?.deleteMedia(storyEntry?.media.orEmpty())
                    storyEntry?.downloadItem?.let { (parentFragment?.activity as BaseActivity).database?.storyDao()
                        ?.deleteDownload(it) }
                    // Switches back to the main thread because the callback and dismiss touch the
                    // UI.
                    withContext(Dispatchers.Main) {
                        onDoneCallback?.invoke()
                        dismiss()
                    }
            }

        }

        // Repost sends the same media as share but sets the app package on the intent. Unlike
        // share, a sidecar item is sent as a video only when its type is exactly "GraphVideo".
        view.findViewById<ImageView>(ViewIds.btn_repost).setOnClickListener {
            val mediaType = storyEntry?.downloadItem?.type
            val caption = storyEntry?.downloadItem?.caption
            if (mediaType == "GraphVideo" ||
                mediaType == "GraphStoryVideo"
            ) {
                val uri = storyEntry?.media?.get(0)?.url
                shareVideo(uri?.toUri(), true, caption)
            } else if (mediaType == "GraphSidecar") {
                val media = storyEntry?.media?.get(currentPage)
                val uri = media?.url
                if (media?.type == "GraphVideo") {
                    shareVideo(uri?.toUri(), true, caption)
                } else {
                    shareImage(uri?.toUri(), true, caption)
                }
            } else {
                val uri = storyEntry?.media?.get(0)?.url
                shareImage(uri?.toUri(), true, caption)
            }
        }

        // For video entries it sends the first media; for sidecars, the page at currentPage; for
        // anything else, the first media as an image.
        view.findViewById<ImageView>(ViewIds.btn_share).setOnClickListener {
            val mediaType = storyEntry?.downloadItem?.type
            val caption = storyEntry?.downloadItem?.caption
            if (mediaType == "GraphVideo" ||
                mediaType == "GraphStoryVideo"
            ) {
                val uri = storyEntry?.media?.get(0)?.url
                shareVideo(uri?.toUri(), false, caption)
            } else if (mediaType == "GraphSidecar") {
                val media = storyEntry?.media?.get(currentPage)
                val uri = media?.url
                // A null media type shares the media as an image.
                if (media?.type?.contains("Video") == true) {
                    shareVideo(uri?.toUri(), false, caption)
                } else {
                    shareImage(uri?.toUri(), false, caption)
                }
            } else {
                val uri = storyEntry?.media?.get(0)?.url
                shareImage(uri?.toUri(), false, caption)
            }
        }

        view.findViewById<ImageView>(ViewIds.btn_open_insta).setOnClickListener {
            val username = storyEntry?.downloadItem?.username
            // Skips the profile only when the username is the empty string.
            if (username != "") {
                openInstagramProfile(username)
            }
        }

        // Back closes through the overridden dismiss so the media views are hidden first;
        // returning false leaves the key event to the dialog's own handling.
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                }
                return false
            }
        })

        return view

    }

    /**
     * Sends a video through a chooser, restricted to the app package when insta is true.
     */
    private fun shareVideo(
        uri: Uri?,
        insta: Boolean,
        caption: String?
    ) {
        var nuri = uri
        // Up to API 28 the file path is wrapped in a content URI from the FileProvider whose
        // authority is the package name plus ".provider"; later versions send the URI unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            nuri = context?.let {
                FileProvider.getUriForFile(
                    it,
                    "${context?.packageName}.provider",
                    File(uri?.path)
                )
            }
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*";
        // The caption goes in as EXTRA_TEXT only when there is one.
        if (caption != null) {
            intent.putExtra(Intent.EXTRA_TEXT, caption)
        }
        intent.putExtra(Intent.EXTRA_STREAM, nuri)
        // Lets the receiving app read the content URI without needing its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (insta) {
            intent.setPackage("com.instagram.android");
        }
        startActivity(
            Intent.createChooser(
                intent,
                "Share to"
            )
        );
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the view so that a later onCreateView returns it instead of inflating again.
        rootView = view
    }


    private fun shareImage(
        uri: Uri?,
        insta: Boolean,
        caption: String?
    ) {
        var nuri = uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            nuri = context?.let {
                FileProvider.getUriForFile(
                    it,
                    "${context?.packageName}.provider",
                    File(uri?.path)
                )
            }
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*";
        if (caption != null) {
            intent.putExtra(Intent.EXTRA_TEXT, caption)
        }
        intent.putExtra(Intent.EXTRA_STREAM, nuri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (insta) {
            intent.setPackage("com.instagram.android");
        }
        startActivity(
            Intent.createChooser(
                intent,
                "Share to"
            )
        );
    }

    /**
     * Builds a new player on each call and stores it in the field that releasePlayer and onResume
     * check.
     */
    private fun initPlayer(view: PlayerView, uri: String?) {
        player = SimpleExoPlayer.Builder(requireContext()).build()
        view.setShutterBackgroundColor(0)
        mediaDataSourceFactory =
            DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), "mediaPlayerSample"))
        // This is the MediaSource representing the media to be played.
        val videoSource: ProgressiveMediaSource =
            ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(uri))

        // Prepares without resetting position or state; playWhenReady starts playback as soon as
        // enough data is buffered.
        player!!.prepare(videoSource, false, false)
        player!!.playWhenReady = true
        // Bind the player to the view.
        view.player = player
        view.requestFocus();
    }
    companion object {

        /**
         * The values are held in fields, not in an arguments Bundle, so a fragment recreated by
         * the system has them all null.
         */
        fun newInstance(
            storyEntry: StoryEntry?,
            parentFragment: Fragment?,
            onDoneCallback: (() -> Unit)?
        ): DialogFragment {
            val c = ShowEntryFragment()
            c.parentFragment = parentFragment
            c.storyEntry = storyEntry
            c.onDoneCallback = onDoneCallback
            return c
        }
    }


    /**
     * Does nothing beyond the base class; rootView stays set, so the old view is reused on the
     * next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

}
