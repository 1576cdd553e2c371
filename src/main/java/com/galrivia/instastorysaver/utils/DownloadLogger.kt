package com.galrivia.instastorysaver.utils

import android.util.Log
import f.b.a.f_2
import f.b.a.t
import f.b.b.n

/**
 * Logs the file and error of each enqueued request.
 */
object DownloadLogger : n<List<Pair<t, f_2>>> {
    /**
     * Writes one line per pair; an empty list logs nothing.
     */
    override fun a(it: List<Pair<t, f_2>>) {
        it.forEach { pair ->
            Log.d("Downloads", pair.first.file + " - " + pair.second.m())
        }
    }
}
