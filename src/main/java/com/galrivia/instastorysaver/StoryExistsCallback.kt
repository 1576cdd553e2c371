package com.galrivia.instastorysaver

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2core.Func

/**
 * Reports whether one of the found downloads has the given url
 *
 * @param url url to compare with the urls of the downloads
 * @param exist implementer can handle different behaviours according to existence of download in queue
 */
internal class StoryExistsCallback(private val url: String?, private val exist: (Boolean) -> Unit) :
        Func<List<Download>> {
    /**
     * Uses an exact url match. An empty result list gives false.
     */
    override fun call(result: List<Download>) {
        exist(result.any { it.url == url })
    }
}
