/*
 * Sends music search requests asynchronously through one shared OkHttp client, handing each
 * response or failure to the caller's Callback.
 */
package com.seltanix.rongle.util

import java.net.URL
import java.net.URLEncoder

object SearchMusic {

    val client = okhttp3.OkHttpClient()

    private val VICE_URL = "http://msearchcdn.kugou.com/new/app/i/search.php?"

    /**
     * Posts the query and the paging values pn and rn as form fields to the address built by
     * ApiConfig.requestLink.
     */
    fun goSongList(all: String, pn: Int, rn: Int, callback: okhttp3.Callback) {

        val formBody = okhttp3.FormBody.Builder()
            .add("all", all)
            .add("pn", pn.toString())
            .add("rn", rn.toString())
            .build()

        val url =  URL(ApiConfig.requestLink("openapi/search"))

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(formBody)
            .build()

        val call = client.newCall(request)
        call.enqueue(callback)
    }

    fun goKeywordList(key: String, callback: okhttp3.Callback) {

        // Only the keyword is URL-encoded; the rest of the query string is fixed text appended to
        // VICE_URL.
        val url = "${VICE_URL}all=student=0&cmd=302&keyword=${URLEncoder.encode(key, "UTF-8")}&with_res_tag=1"

        val request = okhttp3.Request.Builder()
            .url(url)
            .build()

        val call = client.newCall(request)
        call.enqueue(callback)
    }
}
