package com.seltanix.rongle.util

import java.net.URLEncoder

/**
 * Builds every URL of the app's own server, whose base is on host links.example.
 */
object ApiConfig {
    const val BASE = "https://links.example/"

    fun requestLink(path: String): String = BASE + path

    /** Play URL of a song: server is "cool" or "cloud". */
    fun playUrlLink(id: String, quality: String, server: String): String =
        BASE + "v1/play?id=${enc(id)}&quality=${enc(quality)}&server=${enc(server)}"

    /** Cover URL of a song: serverInt 0 with "cool", 1 with "cloud". */
    fun coverPicLink(id: String, serverInt: Int, serverStr: String): String =
        BASE + "v1/pic?id=${enc(id)}&server=$serverInt&route=${enc(serverStr)}"

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
