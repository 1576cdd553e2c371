// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func

/**
 * Download manager. All instances with the same namespace (and app) share one record store,
 * one listener set and one worker pool. Listener callbacks and Func results arrive on the main thread.
 */
interface Fetch {
    /** Records each request (replacing a record with the same id) and starts it. */
    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null): Fetch

    /** All records of any status whose group is [groupId], oldest first. */
    fun getDownloadsInGroup(groupId: Int, func: Func<List<Download>>): Fetch

    fun addListener(listener: FetchListener): Fetch

    fun removeListener(listener: FetchListener): Fetch

    /** Stops the download if running, removes the record and deletes its file. */
    fun delete(id: Int): Fetch

    companion object Impl {
        /** A new instance each call, sharing its namespace's records and listeners. */
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = FetchImpl(fetchConfiguration)
    }
}
