// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

class FetchConfiguration private constructor(
    val appContext: Context,
    val namespace: String,
    val concurrentLimit: Int,
    val httpDownloader: Downloader,
    val notificationManager: FetchNotificationManager?
) {
    class Builder(context: Context) {
        private val appContext: Context = context.applicationContext ?: context
        private var namespace = "LibFetchDefault"
        private var concurrentLimit = 1
        private var downloader: Downloader? = null
        private var notificationManager: FetchNotificationManager? = null

        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int): Builder =
            apply { concurrentLimit = downloadConcurrentLimit.coerceAtLeast(1) }

        fun setNamespace(namespace: String): Builder = apply { this.namespace = namespace }

        fun setNotificationManager(fetchNotificationManager: FetchNotificationManager?): Builder =
            apply { notificationManager = fetchNotificationManager }

        fun setHttpDownloader(httpDownloader: Downloader): Builder = apply { downloader = httpDownloader }

        fun build(): FetchConfiguration = FetchConfiguration(
            appContext, namespace, concurrentLimit,
            downloader ?: OkHttpDownloader(OkHttpClient()), notificationManager
        )
    }
}
