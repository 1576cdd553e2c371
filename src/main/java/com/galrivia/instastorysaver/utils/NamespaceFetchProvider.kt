/*
 * Supplies the Fetch notification manager with the one shared instance from StoryDownloader for
 * any namespace, throwing NullPointerException if it has not been built yet.
 */
package com.galrivia.instastorysaver.utils

import android.content.Context
import com.tonyodev.fetch2.DefaultFetchNotificationManager
import com.tonyodev.fetch2.Fetch

class NamespaceFetchProvider(context: Context, mApplicationContext: Context) : DefaultFetchNotificationManager(mApplicationContext) {
    override fun getFetchInstanceForNamespace(namespace: String): Fetch {
        return StoryDownloader.getFetchInstance() ?: throw NullPointerException()
    }
}
