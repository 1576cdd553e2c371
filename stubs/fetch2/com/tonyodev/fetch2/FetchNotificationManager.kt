// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Told about download changes by Fetch, on the main thread. */
interface FetchNotificationManager {
    fun postDownloadUpdate(download: Download)
    fun cancelNotification(download: Download)
    /** Not called by this stand-in; kept for subclasses that need to look up a Fetch. */
    fun getFetchInstanceForNamespace(namespace: String): Fetch
}

/** Shows one plain notification per download (id = download.id) with its progress or outcome. */
abstract class DefaultFetchNotificationManager(context: Context) : FetchNotificationManager {
    private val context: Context = context.applicationContext ?: context
    private val manager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val channelId = "fetch2_downloads"

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun postDownloadUpdate(download: Download) {
        val text = when (download.status) {
            Status.QUEUED -> "Queued"
            Status.DOWNLOADING -> if (download.progress >= 0) "${download.progress}%" else "Downloading"
            Status.COMPLETED -> "Download complete"
            Status.FAILED -> "Download failed"
            else -> return cancelNotification(download)
        }
        val running = download.status == Status.DOWNLOADING || download.status == Status.QUEUED
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        builder.setSmallIcon(if (running) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(download.fileUri.lastPathSegment ?: download.url)
            .setContentText(text)
            .setOngoing(running)
            .setOnlyAlertOnce(true)
        if (running) builder.setProgress(100, download.progress.coerceAtLeast(0), download.progress < 0)
        try {
            manager.notify(download.id, builder.build())
        } catch (e: SecurityException) {
            // notification permission not granted: nothing to show
        }
    }

    override fun cancelNotification(download: Download) {
        manager.cancel(download.id)
    }

    abstract override fun getFetchInstanceForNamespace(namespace: String): Fetch
}
