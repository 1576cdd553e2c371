package com.galrivia.instastorysaver.utils

import android.content.Context

class NamespaceFetchProvider(context: Context, mApplicationContext: Context) : FetchProviderBase(mApplicationContext) {
    override fun a(namespace: String): f.b.a.g_2 {
        // Ignores the namespace and throws if initialize has not built the instance.
        return StoryDownloader.getFetchInstance() ?: throw NullPointerException()
    }
}
