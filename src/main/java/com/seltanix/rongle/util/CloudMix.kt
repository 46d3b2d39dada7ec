/*
 * Sends form-encoded POST requests to one endpoint built by ApiConfig.requestLink and hands the
 * responses back through OkHttp. newCall builds the request and returns an unstarted Call, and
 * enqueue starts it asynchronously. The three fetch helpers only fix op to 0, 1 or 2 before
 * calling enqueue.
 */
package com.seltanix.rongle.util

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object CloudMix {
    /**
     * One shared client serves every request, so calls reuse its connection pool and dispatcher.
     */
    private val client = OkHttpClient()
    private fun getEndpointUrl():String {
        return ApiConfig.requestLink("v1/nmobi")
    }

    /**
     * op picks what is fetched: 0 song URL, 1 cover, 2 lyric; server is "cloud" or "cool". Fields go
     * as a form-encoded POST.
     */
    private fun buildRequest(ids: String, op: Int, level: String, type: String, server: String): Request {
        val formBody = FormBody.Builder()
            .add("ids", ids)
            .add("level", level)
            .add("type",type)
            .add("op", op.toString())
            .add("server", server)
            .build()
        return Request.Builder()
            .url(getEndpointUrl())
            .post(formBody)
            .build()
    }

    /**
     * The returned Call has not run yet: the caller chooses execute or enqueue, and a Call can run
     * only once.
     */
    fun newCall(ids: String, op: Int, level:String = "standard", type:String = "json", server: String = "cloud"):Call {
        val request = buildRequest(ids = ids, op = op, level = level, type = type, server = server)
        return client.newCall(request)
    }

    /**
     * OkHttp invokes callback on a background thread, so UI work inside it has to be posted to the
     * main thread.
     */
    fun enqueue(
        ids: String,
        op: Int,
        level: String = "standard",
        type: String = "json",
        callback: Callback
    ) {
        // server is not forwarded here, so every call through enqueue and the fetch helpers posts
        // server=cloud.
        newCall(ids = ids, op = op, level = level, type = type)
            .enqueue(callback)
    }

    fun fetchSongUrl(
        ids: String,
        level: String = "standard",
        type: String = "json",
        callback: Callback
    ) {
        enqueue(ids = ids, op = 0, level = level, type = type, callback = callback)
    }

    fun fetchCover(
        ids: String,
        level: String = "standard",
        type: String = "json",
        callback: Callback
    ) {
        enqueue(ids = ids, op = 1, level = level, type = type, callback = callback)
    }

    fun fetchLyric(
        ids: String,
        level: String = "standard",
        type: String = "json",
        callback: Callback
    ) {
        enqueue(ids = ids, op = 2, level = level, type = type, callback = callback)
    }
}
