// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** One store per namespace and app files dir; shared by every Fetch instance of that namespace. */
internal object FetchRegistry {
    internal val stores = HashMap<String, NamespaceStore>()

    @Synchronized
    fun storeFor(config: FetchConfiguration): NamespaceStore {
        val key = config.namespace + "@" + config.appContext.filesDir.absolutePath
        val store = stores.getOrPut(key) { NamespaceStore(config.appContext, config.namespace, config.concurrentLimit) }
        if (store.notificationManager == null) store.notificationManager = config.notificationManager
        return store
    }
}

/** Records (persisted as JSON in filesDir), listeners and the worker pool of one namespace. */
internal class NamespaceStore(val context: Context, namespace: String, concurrentLimit: Int) {
    private val lock = Any()
    private val records = LinkedHashMap<Int, DownloadInfo>()
    private val file = File(context.filesDir, "fetch2-" + namespace.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sequence = AtomicLong()
    val listeners = CopyOnWriteArraySet<FetchListener>()
    @Volatile var notificationManager: FetchNotificationManager? = null

    private val threadCount = AtomicInteger()
    val executor = ThreadPoolExecutor(
        concurrentLimit, concurrentLimit, 30, TimeUnit.SECONDS, PriorityBlockingQueue<Runnable>()
    ) { r -> Thread(r, "fetch2-$namespace-${threadCount.incrementAndGet()}").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }

    init {
        load()
    }

    private fun load() {
        if (!file.exists()) return
        val loaded = try {
            gson.fromJson(file.readText(), Array<DownloadInfo>::class.java) ?: emptyArray()
        } catch (e: Exception) {
            emptyArray()
        }
        var changed = false
        for (info in loaded) {
            // downloads cut short by a process death are not resumed
            if (info.status == Status.QUEUED || info.status == Status.DOWNLOADING || info.status == Status.ADDED) {
                info.status = Status.FAILED
                info.error = Error.UNKNOWN
                changed = true
            }
            records[info.id] = info
        }
        if (changed) save()
    }

    /** Call with [lock] held. Writes a temp file, then renames it over the records file. */
    private fun save() {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(gson.toJson(records.values.toList()))
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: IOException) {
            // keep the in-memory records; the next change tries again
        }
    }

    /** Stores [info] (replacing any record with its id) and returns a snapshot. */
    fun put(info: DownloadInfo): DownloadInfo = synchronized(lock) {
        records.remove(info.id)
        records[info.id] = info
        save()
        info.copy()
    }

    fun remove(id: Int): DownloadInfo? = synchronized(lock) {
        records.remove(id)?.also { save() }
    }

    fun contains(id: Int): Boolean = synchronized(lock) { records.containsKey(id) }

    fun snapshot(filter: (DownloadInfo) -> Boolean): List<Download> = synchronized(lock) {
        records.values.filter(filter).map { it.copy() }
    }

    /** Changes [info] if it is still the current record for its id; returns a snapshot, or null if it is not. */
    fun mutate(info: DownloadInfo, persist: Boolean, change: DownloadInfo.() -> Unit): DownloadInfo? =
        synchronized(lock) {
            if (records[info.id] !== info) return null
            info.change()
            if (persist) save()
            info.copy()
        }

    fun nextSequence(): Long = sequence.incrementAndGet()

    fun onMain(action: () -> Unit) {
        mainHandler.post(action)
    }

    /** Delivers an event to every listener and the notification manager, on the main thread. */
    fun emit(download: Download, notify: Boolean = true, event: (FetchListener) -> Unit) = onMain {
        for (listener in listeners) event(listener)
        if (notify) notificationManager?.postDownloadUpdate(download)
    }

    fun deleteTarget(download: Download) {
        try {
            val uri = download.fileUri
            when (uri.scheme) {
                "content" -> context.contentResolver.delete(uri, null, null)
                "file" -> uri.path?.let { File(it).delete() }
                else -> File(download.file).delete()
            }
        } catch (e: Exception) {
            // nothing left to delete, or no permission
        }
    }
}

internal class FetchImpl(private val config: FetchConfiguration) : Fetch {
    private val store = FetchRegistry.storeFor(config)

    override fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>?): Fetch {
        val accepted = ArrayList<Pair<Request, Error>>()
        for (request in requests) {
            val info = DownloadInfo.from(request)
            val added = store.put(info)
            store.emit(added, notify = false) { it.onAdded(added) }
            store.emit(added) { it.onQueued(added, false) }
            store.executor.execute(DownloadTask(request.priority, store.nextSequence(), store, info, config.httpDownloader))
            accepted.add(request to Error.NONE)
        }
        if (func != null) store.onMain { func.call(accepted) }
        return this
    }

    override fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>): Fetch {
        val result = store.snapshot { it.group == groupId }
        store.onMain { func.call(result) }
        return this
    }

    override fun addListener(listener: FetchListener): Fetch {
        store.listeners.add(listener)
        return this
    }

    override fun removeListener(listener: FetchListener): Fetch {
        store.listeners.remove(listener)
        return this
    }

    override fun delete(id: Int): Fetch {
        val info = store.remove(id) ?: return this
        val deleted = info.copy(status = Status.DELETED)
        store.deleteTarget(deleted)
        store.onMain {
            for (listener in store.listeners) listener.onDeleted(deleted)
            store.notificationManager?.cancelNotification(deleted)
        }
        return this
    }
}

/** Runs one download on a worker thread. Higher priority first, then first come first served. */
private class DownloadTask(
    private val priority: Priority,
    private val seq: Long,
    private val store: NamespaceStore,
    private val info: DownloadInfo,
    private val downloader: Downloader
) : Runnable, Comparable<DownloadTask> {

    private class Failure(val error: Error, cause: Throwable) : Exception(cause.message, cause)

    override fun compareTo(other: DownloadTask): Int =
        if (priority != other.priority) other.priority.ordinal - priority.ordinal else seq.compareTo(other.seq)

    override fun run() {
        val started = store.mutate(info, persist = true) {
            status = Status.DOWNLOADING
            error = Error.NONE
            downloaded = 0
        } ?: return
        store.emit(started) { it.onStarted(started, listOf(SingleBlock(started.id, started.total, 0)), 1) }
        try {
            if (!transfer()) {
                // deleted or replaced while running
                if (!store.contains(info.id)) store.deleteTarget(info)
                return
            }
            val done = store.mutate(info, persist = true) {
                status = Status.COMPLETED
                if (total < 0) total = downloaded
            } ?: return
            store.emit(done) { it.onCompleted(done) }
        } catch (e: Throwable) {
            val error = when (e) {
                is Failure -> e.error
                is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
                is UnknownHostException, is ConnectException, is NoRouteToHostException -> Error.NO_NETWORK_CONNECTION
                is SecurityException -> Error.WRITE_PERMISSION_DENIED
                else -> Error.UNKNOWN
            }
            val cause = if (e is Failure) e.cause else e
            val failed = store.mutate(info, persist = true) {
                status = Status.FAILED
                this.error = error
            } ?: return
            store.emit(failed) { it.onError(failed, error, cause) }
        }
    }

    /** Copies the response body to the target; false if the record went away meanwhile. */
    private fun transfer(): Boolean {
        downloader.execute(info.url).use { response ->
            if (!response.isSuccessful) throw Failure(Error.HTTP_NOT_SUCCESSFUL, IOException("HTTP ${response.code}"))
            val body = response.body ?: throw Failure(Error.EMPTY_RESPONSE_BODY, IOException("no response body"))
            store.mutate(info, persist = true) { total = response.contentLength } ?: return false
            openOutput().use { out ->
                val buffer = ByteArray(16 * 1024)
                val startTime = System.currentTimeMillis()
                var lastReport = startTime
                var count = 0L
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    count += read
                    val now = System.currentTimeMillis()
                    val report = now - lastReport >= PROGRESS_INTERVAL_MS
                    val snap = store.mutate(info, persist = false) { downloaded = count } ?: return false
                    if (report) {
                        lastReport = now
                        val speed = count * 1000 / (now - startTime).coerceAtLeast(1)
                        val eta = if (snap.total > 0 && speed > 0) (snap.total - count) * 1000 / speed else -1L
                        val block = SingleBlock(snap.id, snap.total, count)
                        store.emit(snap, notify = false) { it.onDownloadBlockUpdated(snap, block, 1) }
                        store.emit(snap) { it.onProgress(snap, eta, speed) }
                    }
                }
                out.flush()
            }
        }
        return true
    }

    private fun openOutput(): OutputStream {
        val uri = info.fileUri
        try {
            return when (uri.scheme) {
                "content" -> store.context.contentResolver.openOutputStream(uri)
                    ?: throw IOException("cannot open $uri")
                "file" -> fileStream(File(uri.path ?: throw IOException("no path in $uri")))
                else -> fileStream(File(info.file))
            }
        } catch (e: SecurityException) {
            throw e
        } catch (e: Exception) {
            throw Failure(Error.FILE_NOT_CREATED, e)
        }
    }

    private fun fileStream(target: File): OutputStream {
        target.parentFile?.mkdirs()
        return FileOutputStream(target)
    }

    companion object {
        const val PROGRESS_INTERVAL_MS = 300L
    }
}
