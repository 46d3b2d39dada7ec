/*
 * Serves a 64-byte cover from a local HttpServer, caches it through ImageDiskCache under the key
 * "Cloud_42", then polls until a registered listener has been told and the index file exists. The
 * key arrives lowercased, as "cloud_42", in both the listener and the index. The server is stopped
 * in finally, so a failed assertion does not leave it running.
 */
package com.seltanix.rongle.toolkit.imagekit

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageDiskCacheTest {
    @Test
    fun aDownloadedCoverIsWrittenToTheIndexFileAndListenersAreTold() {
        // Port 0 lets the system choose a free port, which is read back from server.address when
        // the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cover.jpg") { ex ->
                val body = ByteArray(64) { it.toByte() }
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val context = RuntimeEnvironment.getApplication()
            val cache = ImageDiskCache.getInstance(context)
            val told = mutableListOf<Set<String>>()
            cache.addDiskCacheListener(object : ImageDiskCache.DiskCacheListener {
                override fun onCacheUpdated(keys: Set<String>) { told += keys }
            })

            runBlocking { cache.cacheSingle(mapOf("Cloud_42" to "http://127.0.0.1:${server.address.port}/cover.jpg")) }

            val index = File(context.cacheDir, "image_disk_cache/cache_index.json")
            val deadline = System.currentTimeMillis() + 5000
            // The listener's call may be posted to the main looper, so the loop idles it while
            // waiting, for up to 5 seconds.
            while ((told.isEmpty() || !index.exists()) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
            // Exactly one update carrying the lowercased key is expected.
            assertEquals(listOf(setOf("cloud_42")), told)
            assertTrue(index.readText().contains("\"cloud_42\""))
        } finally {
            server.stop(0)
        }
    }
}
