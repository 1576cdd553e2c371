/*
 * Shows the saved downloads from the app's story database in a RecyclerView and handles delete,
 * repost and share actions on them. Each DAO read or delete runs in a GlobalScope coroutine, and
 * its results reach the views through withContext(Dispatchers.Main). getAllPosts is the one reload
 * path: it runs when the view is created, on swipe refresh, when a Fetch download completes while
 * the fragment is resumed, and when the entry dialog's callback fires. Native ads come from a
 * shared AdLoader and go into the same adapter, and a refresh that finds items requests another
 * ad.
 */
package com.galrivia.instastorysaver.fragments

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.adapter.DownloadListAdapter as DownloadEntityListAdapter
import com.galrivia.instastorysaver.database.DownloadItem as DownloadEntity
import com.galrivia.instastorysaver.database.StoryEntry as Entry
import com.galrivia.instastorysaver.enums.PostAction
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener
import org.apache.commons.io.FilenameUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple [Fragment] subclass.
 */
class DownloadedFilesFragment : RewardedAdFragment() {

    /**
     * Created in onCreateView. The action callbacks call removeItem on it directly, while
     * getAllPosts reaches the same adapter through the RecyclerView and casts it back.
     */
    private var adapter: DownloadEntityListAdapter? = null

    /**
     * Built once in onCreateView and kept so that getAllPosts can request another native ad on a
     * swipe refresh without rebuilding the loader.
     */
    private var adLoader : AdLoader? = null

    // The fetch instance of the activity's download queue
    private val fetch get() = getDownloader()

    /**
     * Only onProgress and onCompleted are overridden. Each progress update is just logged, and
     * onCompleted reloads the list once a download finishes.
     */
    private val downloadListener: FetchListener = object : AbstractFetchListener() {
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
            Log.d("TestActivity", "Progress: " + download.progress)
        }

        override fun onCompleted(download: Download) {
            super.onCompleted(download)
            Log.d("TestActivity", "Completed ")

            // getAllPosts is called inside runOnUiThread, so the reload starts from the main
            // thread whatever thread delivers onCompleted.
            activity?.runOnUiThread {
                // requireView throws IllegalStateException if the fragment's view no longer exists
                // when the posted block runs.
                getAllPosts(requireView())
            }
        }
    }

    /**
     * downloadListener is detached in onPause and onStop and attached in onResume, so it gets
     * callbacks only while the list is on screen.
     */
    override fun onPause() {
        super.onPause()
        // fetch is nullable, so when the activity has no downloader nothing is detached and
        // nothing was attached in onResume either.
        fetch?.removeListener(downloadListener)
    }

    override fun onStop() {
        super.onStop()
        fetch?.removeListener(downloadListener)
    }

    override fun onResume() {
        super.onResume()
        fetch?.addListener(downloadListener)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.fragment_downloaded_files, container, false)

        // The menu icon does not open a menu; it hands the click to the activity's back handling.
        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            // Call onBackPress when menu button pressed
            activity?.onBackPressed()
        }

        // set up the RecyclerView
        adapter = DownloadEntityListAdapter(
                arrayListOf(),
                { item -> findNavigate(item?.id) },
                { item: DownloadEntity?, action: PostAction ->
                    when (action) {
                        // Runs off the main thread. The order is: load the entry, remove each
                        // media's Fetch record, MediaStore row and file, remove the source
                        // download, then delete the database rows, then update the list. A null
                        // item or a missing entry throws inside the coroutine before anything is
                        // removed.
                        PostAction.DELETE -> GlobalScope.launch {
                            val entry: Entry = (activity as BaseActivity).database?.storyDao()?.getEntry(item!!.id)
                                ?: throw NullPointerException()

                            val contentResolver = context?.contentResolver

                            // Each media gets fetch.delete with its mediaId first. Media whose url
                            // gives no filePath skip the MediaStore row and file deletion.
                            for (i in entry.media.indices) {
                                // A null mediaId throws here, which ends the coroutine, so the DAO
                                // deletes and the adapter update further down do not run for that
                                // entry.
                                fetch?.delete(entry.media[i].mediaId ?: throw NullPointerException())

                                // filePath is null when the url is null or appDelegate is null,
                                // and in either case that media keeps its MediaStore row and file.
                                val filePath = entry.media[i].url?.let { appDelegate?.getFilePath(it, null) }
                                if (filePath != null) {
                                    // The selection argument is the last segment of filePath.
                                    val args = arrayOf(FilenameUtils.getName(filePath))
                                    var uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    // The match is a plain substring test on the url, so
                                    // "x/story.mp4" and any url with "mp4" elsewhere in it both
                                    // pick the video table; every other url uses the images table.
                                    if (entry.media[i].url?.contains("mp4") == true) {
                                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    }

                                    // The same selection string works for both tables because _ID
                                    // is the BaseColumns "_id" column. The bound argument is the
                                    // file name taken from filePath.
                                    contentResolver?.delete(uri, MediaStore.Images.Media._ID + " = ?", args)
                                    // The file is deleted by its url, not by the filePath used for
                                    // the MediaStore lookup.
                                    entry.media[i].url?.let { appDelegate?.deleteFile(it) }
                                }
                            }

                            // sourceId is narrowed to Int before being passed to fetch.delete.
                            entry.download.sourceId?.let { fetch?.delete(it.toInt()) }

                            (activity as BaseActivity).database?.storyDao()?.deleteMedia(entry.media)
                            (activity as BaseActivity).database?.storyDao()?.deleteDownload(entry.download)

                            // The adapter changes only on the main thread, after both DAO deletes
                            // have run.
                            withContext(Dispatchers.Main) {
                                // Remove given item
                                adapter?.removeItem(item)
                            }
                        }
                        // Same lookup as SHARE, but every share call passes true as its second
                        // argument, while SHARE passes false. The DAO read happens in the
                        // background, and the branch on download type runs on the main thread.
                        PostAction.REPOST -> GlobalScope.launch {
                            val entry: Entry? = (activity as BaseActivity).database?.storyDao()?.getEntry(item!!.id)

                            withContext(Dispatchers.Main) {
                                // A null entry or download gives a null subject, which falls
                                // through to else. There the null-safe chain yields a null uri and
                                // caption instead of throwing.
                                when (entry?.download?.type) {
                                    "GraphVideo", "GraphStoryVideo" -> {
                                        // Only the first media is shared, even when the entry
                                        // holds several.
                                        val videoUri = entry!!.media[0].url?.let { Uri.parse(it) }
                                        (activity as BaseActivity).shareVideo(videoUri, true, entry.download.caption)
                                    }
                                    "GraphSidecar" -> {
                                        // For a sidecar, REPOST shares the first media as video
                                        // only when its mediaType is exactly "GraphVideo".
                                        if (entry!!.media[0].mediaType == "GraphVideo") {
                                            val videoUri = entry.media[0].url?.let { Uri.parse(it) }
                                            (activity as BaseActivity).shareVideo(videoUri, true, entry.download.caption)
                                        } else {
                                            val imageUri = entry.media[0].url?.let { Uri.parse(it) }
                                            (activity as BaseActivity).shareImage(imageUri, true, entry.download.caption)
                                        }
                                    }
                                    else -> {
                                        // get(0) on an empty media list throws
                                        // IndexOutOfBoundsException; only a null entry, media list
                                        // or url is tolerated here.
                                        val imageUri = entry?.media?.get(0)?.url?.let { Uri.parse(it) }
                                        (activity as BaseActivity).shareImage(imageUri, true, entry?.download?.caption)
                                    }
                                }
                            }
                        }
                        // Mirrors REPOST with false as the share flag, differing only in the
                        // sidecar test below.
                        PostAction.SHARE -> GlobalScope.launch {
                            val entry: Entry? = (activity as BaseActivity).database?.storyDao()?.getEntry(item!!.id)

                            withContext(Dispatchers.Main) {
                                when (entry?.download?.type) {
                                    "GraphVideo", "GraphStoryVideo" -> {
                                        val videoUri = entry!!.media[0].url?.let { Uri.parse(it) }
                                        (activity as BaseActivity).shareVideo(videoUri, false, entry.download.caption)
                                    }
                                    "GraphSidecar" -> {
                                        // SHARE treats a sidecar's first media as video when its
                                        // type contains "Video" anywhere, so it matches more types
                                        // than REPOST does; no type shares it as an image.
                                        if (entry!!.media[0].mediaType?.contains("Video") == true) {
                                            val videoUri = entry.media[0].url?.let { Uri.parse(it) }
                                            (activity as BaseActivity).shareVideo(videoUri, false, entry.download.caption)
                                        } else {
                                            val imageUri = entry.media[0].url?.let { Uri.parse(it) }
                                            (activity as BaseActivity).shareImage(imageUri, false, entry.download.caption)
                                        }
                                    }
                                    else -> {
                                        val imageUri = entry?.media?.get(0)?.url?.let { Uri.parse(it) }
                                        (activity as BaseActivity).shareImage(imageUri, false, entry?.download?.caption)
                                    }
                                }
                            }
                        }
                    }
                }
        )

        // Add a layout manager to the list
        val manager = LinearLayoutManager(context)
        (view.findViewById<RecyclerView>(ViewIds.userListRecyclerView))?.layoutManager = manager

        (view.findViewById<RecyclerView>(ViewIds.userListRecyclerView))?.adapter = adapter

        // Fills the list once when the view is created, before any swipe or download callback.
        getAllPosts(view)

        // Passing shouldRefreshTitle = true makes a non-empty refresh also request a new native
        // ad.
        view.findViewById<SwipeRefreshLayout>(ViewIds.swiperefresh).setOnRefreshListener {
            // Refresh view
            getAllPosts(view, shouldRefreshTitle = true)
        }

        // The native ad unit id is read from string resources.
        val adBuilder = AdLoader.Builder(context, getString(R.string.admob_native_addunit_id))
        // Each loaded ad is added through the adapter, and the list scrolls smoothly back to the
        // top, presumably where the ad appears.
        adBuilder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { ad ->
            // A native ad loaded successfully, insert it into the list.
            adapter?.addNativeAd(ad)
            (view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))
                    ?.smoothScrollToPosition(0)
        })

        // AdFailedListener does nothing, so a failed load leaves the list unchanged.
        adBuilder.withAdListener(AdFailedListener())

        adBuilder.withNativeAdOptions(NativeAdOptions.Builder().build())

        adLoader = adBuilder.build()

        // The first ad request; later ones come only from getAllPosts on refresh.
        adLoader?.loadAd(AdRequest.Builder().build())

        return view
    }

    /**
     * Works only on the view passed in and looks up each child by id every time, so callers must
     * pass the fragment's current root view. It reads every download, stops the refresh spinner,
     * then shows either the empty layout or the refilled list.
     */
    private fun getAllPosts(view: View, shouldRefreshTitle: Boolean = false) {
        GlobalScope.launch {
            val downloads = (activity as BaseActivity).database?.storyDao()?.getAllDownloads()

            withContext(Dispatchers.Main) {
                (view.findViewById<SwipeRefreshLayout?>(ViewIds.swiperefresh))?.isRefreshing = false

                // A null result, as when the activity has no database, is not treated as empty. It
                // takes the else branch, which clears the list and shows it with no rows and the
                // empty layout hidden.
                if (downloads?.isEmpty() == true) {
                    // No items found
                    (view.findViewById<RelativeLayout?>(ViewIds.lyt_empty))?.visibility = View.VISIBLE
                    ((view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.adapter
                        as DownloadEntityListAdapter)?.items?.clear()
                    (view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.adapter?.notifyDataSetChanged()
                    (view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.visibility =
                            View.GONE
                } else {
                    ((view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.adapter
                        as DownloadEntityListAdapter)?.items?.clear()
                    // The list is cleared and refilled in full on every reload, so rows removed or
                    // added elsewhere never pile up as duplicates.
                    if (downloads != null) {
                        ((view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.adapter
                                as DownloadEntityListAdapter)?.items?.addAll(downloads)
                    }
                    (view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.adapter?.notifyDataSetChanged()
                    // A list that was empty before shows again.
                    (view.findViewById<RelativeLayout?>(ViewIds.lyt_empty))?.visibility = View.GONE
                    (view.findViewById<RecyclerView?>(ViewIds.userListRecyclerView))?.visibility = View.VISIBLE

                    // A refresh that finds no downloads requests no ad; only a refresh with items
                    // does.
                    if (shouldRefreshTitle) {
                        adLoader?.loadAd(AdRequest.Builder().build())
                    }
                }
            }
        }
    }

    /**
     * A nested, not inner, class, so it holds no reference to the fragment; its only override
     * ignores the error code.
     */
    class AdFailedListener : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {}
    }

    /**
     * Loads the entry for the tapped row in the background, then shows ShowEntryFragment as a
     * child dialog tagged "showItem". Its callback reloads the list through requireView. A null id
     * throws inside the coroutine, so no dialog opens.
     */
    private fun findNavigate(id: Int?) {
        GlobalScope.launch {
            val entry = (activity as BaseActivity).database?.storyDao()?.getEntry(id!!)

            withContext(Dispatchers.Main) {
                ShowEntryFragment.newInstance(entry, this@DownloadedFilesFragment, {
                    getAllPosts(requireView())
                })
                        .show(childFragmentManager, "showItem")
            }
        }
    }

    /**
     * Only the superclass teardown runs; the download listener is already detached by onPause and
     * onStop.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
