package com.galrivia.instastorysaver

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2core.Func

/**
 * Reports whether one of the found downloads has the given url, together with the last matching download
 *
 * @param url could be string which indicates one story url or the url of one child of a multi item story
 * @param exist implementer can handle different behaviours according to existence of download in queue
 */
internal class StoryFindCallback(private val url: String?, private val exist: (Boolean, Download?) -> Unit) :
        Func<List<Download>> {
    /**
     * Scanning continues after a match, so the last matching download is reported. No match gives
     * false and null.
     */
    override fun call(result: List<Download>) {
        var found = false
        var download: Download? = null
        for (item in result) {
            if (item.url == url) {
                found = true
                download = item
            }
        }
        exist(found, download)
    }
}
