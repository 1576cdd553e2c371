// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient

/** Downloads through the given OkHttp client. */
class OkHttpDownloader(private val okHttpClient: OkHttpClient) : Downloader {
    override fun execute(url: String): Downloader.Response {
        val call = okHttpClient.newCall(okhttp3.Request.Builder().url(url).get().build())
        val response = call.execute()
        val body = response.body()
        return Downloader.Response(response.code(), body?.contentLength() ?: -1L, body?.byteStream()) {
            response.close()
        }
    }
}
