package com.galrivia.instastorysaver.utils

import android.util.Log
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func

/**
 * Logs the file and error of each enqueued request.
 */
object DownloadLogger : Func<List<Pair<Request, Error>>> {
    /**
     * Writes one line per pair; an empty list logs nothing.
     */
    override fun call(it: List<Pair<Request, Error>>) {
        it.forEach { pair ->
            Log.d("Downloads", pair.first.file + " - " + pair.second.value)
        }
    }
}
