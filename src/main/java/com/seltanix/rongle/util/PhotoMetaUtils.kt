/*
 * Inspects images read through a ContentResolver to detect and locate embedded motion-photo video
 * and to log their metadata. isMotionPhoto scans raw bytes for marker strings, while
 * readXmpSnippet pulls the XMP packet text out of the first megabyte, and both logDetailedMetadata
 * and extractMotionVideoSegment parse that text. extractMotionVideoSegment combines the XMP item
 * Length and Padding with the MediaStore size from getFileSize to place the video at the file's
 * end. Every entry point opens its own stream, so calls need no order, and each turns errors into
 * false, null, an empty string or a warning log.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedInputStream
import java.io.InputStream

object PhotoMetaUtils {

    /**
     * The bare entries are substrings of the prefixed ones, so any text matching a prefixed form
     * also matches a bare one; logDetailedMetadata reuses this list as XMP probes.
     */
    private val MOTION_MARKERS = listOf(
        "GCamera:MotionPhoto",
        "GCamera:MicroVideo",
        "GContainer:Item",
        "MotionPhoto",
        "MicroVideo"
    )

    /**
     * Returns true as soon as any marker appears within the first 512 KiB; a missing stream, end
     * of data or any thrown error yields false, and the finally block closes the stream in every
     * case.
     */
    fun isMotionPhoto(context: Context, uri: Uri): Boolean {
        var input: InputStream? = null
        return try {
            input = context.contentResolver.openInputStream(uri) ?: return false
            val reader = BufferedInputStream(input)
            val buf = ByteArray(64 * 1024)
            val maxRead = 512 * 1024
            var total = 0
            var chunk: String
            val acc = StringBuilder()
            while (total < maxRead) {
                val r = reader.read(buf)
                if (r <= 0) break
                // Clamps the last chunk so no more than maxRead bytes are examined; e.g. total
                // 491520 plus a 65536-byte read gives s = 32768.
                val s = if (total + r > maxRead) maxRead - total else r
                // ISO-8859-1 maps each byte to exactly one char, so binary data always decodes and
                // marker bytes come through as the same ASCII text.
                chunk = String(buf, 0, s, Charsets.ISO_8859_1)
                acc.append(chunk)
                if (containsMarker(acc.toString())) return true
                // Keeps only the last 1024 chars so a marker split across two reads is still found
                // while the buffer stays bounded; this relies on every marker being shorter than
                // 1024 chars.
                if (acc.length > 1024) {
                    val tail = acc.substring(acc.length - 1024)
                    acc.setLength(0)
                    acc.append(tail)
                }
                total += s
            }
            false
        } catch (_: Throwable) {
            false
        } finally {
            try { input?.close() } catch (_: Throwable) {}
        }
    }

    private fun containsMarker(text: String): Boolean {
        for (m in MOTION_MARKERS) if (text.contains(m)) return true
        return false
    }

    /**
     * Writes MediaStore columns, selected EXIF tags and XMP excerpts to the debug log under tag.
     * Each section runs in its own runCatching, so a failure in one only logs a warning and the
     * later sections still run.
     */
    fun logDetailedMetadata(context: Context, uri: Uri, tag: String = "PhotoMeta") {
        // 1) MediaStore metadata
        runCatching {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID
            )
            context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // Column indices follow the projection order above.
                    val display = c.getString(0)
                    val size = c.getLong(1)
                    val mime = c.getString(2)
                    val w = c.getInt(3)
                    val h = c.getInt(4)
                    val added = c.getLong(5)
                    val modified = c.getLong(6)
                    // Errors reading these last three columns become null, so the line is still
                    // logged.
                    val relPath = runCatching { c.getString(7) }.getOrNull()
                    val bucket = runCatching { c.getString(8) }.getOrNull()
                    val bucketId = runCatching { c.getString(9) }.getOrNull()
                    Log.d(tag, "MediaStore -> name=$display, size=$size, mime=$mime, w*h=${w}x${h}, added=$added, modified=$modified, relPath=$relPath, bucket=$bucket ($bucketId)")
                }
            }
        }.onFailure { Log.w(tag, "MediaStore query error: ${it.message}") }

        // 2) EXIF metadata
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { ins ->
                val exif = ExifInterface(ins)
                val tags = listOf(
                    ExifInterface.TAG_MAKE,
                    ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_SOFTWARE,
                    ExifInterface.TAG_IMAGE_WIDTH,
                    ExifInterface.TAG_IMAGE_LENGTH,
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_EXPOSURE_TIME,
                    ExifInterface.TAG_F_NUMBER,
                    ExifInterface.TAG_ISO_SPEED_RATINGS,
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_LENS_MODEL,
                    ExifInterface.TAG_WHITE_BALANCE
                )
                val sb = StringBuilder()
                for (t in tags) {
                    // Tags with null or empty values are left out, so the logged string lists only
                    // present tags, each as name=value;.
                    val v = exif.getAttribute(t)
                    if (!v.isNullOrEmpty()) sb.append(t).append('=').append(v).append(';')
                }
                Log.d(tag, "EXIF -> $sb")
            }
        }.onFailure { Log.w(tag, "EXIF parse error: ${it.message}") }

        // 3) XMP snippet scan
        runCatching {
            val xmp = readXmpSnippet(context, uri, maxRead = 1024 * 1024)
            if (xmp.isNotEmpty()) {
                Log.d(tag, "XMP length=${xmp.length}")
                // Try to extract Container:Directory block
                val startIdx = xmp.indexOf("<Container:Directory>")
                val endIdx = xmp.indexOf("</Container:Directory>")
                if (startIdx >= 0 && endIdx >= 0) {
                    // Unlike extractMotionVideoSegment, this slice includes the closing tag.
                    val block = xmp.substring(startIdx, endIdx + "</Container:Directory>".length)
                    Log.d(tag, "Container:Directory -> $block")
                }
                val probes = MOTION_MARKERS + listOf(
                    "MicroVideoOffset",
                    "MotionPhotoPresentationTimestampUs",
                    "Container",
                    "Item",
                    "Mime",
                    "Length",
                    "Padding",
                    "http://ns.google.com/photos/1.0/",
                    "http://ns.samsung.com/photoinfo/1.0/"
                )
                for (p in probes) {
                    val idx = xmp.indexOf(p)
                    if (idx >= 0) {
                        // Logs up to 120 chars on each side of only the first occurrence of each
                        // probe, clamped to the string bounds.
                        val from = (idx - 120).coerceAtLeast(0)
                        val to = (idx + p.length + 120).coerceAtMost(xmp.length)
                        Log.d(tag, "XMP ctx [$p]: " + xmp.substring(from, to))
                    }
                }
            } else {
                Log.d(tag, "XMP not found or empty")
            }
        }.onFailure { Log.w(tag, "XMP read error: ${it.message}") }
    }

    /**
     * Returns the XMP packet text found in the first maxRead bytes, or a fallback slice when it
     * cannot be bounded; a missing stream or any error returns an empty string.
     */
    private fun readXmpSnippet(context: Context, uri: Uri, maxRead: Int): String {
        var ins: InputStream? = null
        return try {
            ins = context.contentResolver.openInputStream(uri) ?: return ""
            val reader = BufferedInputStream(ins)
            val buf = ByteArray(64 * 1024)
            var total = 0
            val acc = StringBuilder()
            while (total < maxRead) {
                val r = reader.read(buf)
                if (r <= 0) break
                val s = if (total + r > maxRead) maxRead - total else r
                acc.append(String(buf, 0, s, Charsets.ISO_8859_1))
                total += s
                // Stops reading once any end marker has arrived, so a packet near the file start
                // costs only one or two reads.
                if (acc.contains("xpacket end") || acc.contains("</x:xmpmeta>") || acc.contains("</xmpmeta>")) break
            }
            val content = acc.toString()
            // Trim to XMP block bounds if possible
            val startIdx = listOf("<?xpacket begin", "<x:xmpmeta", "<xmpmeta").map { content.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: -1
            val endIdx = listOf("xpacket end", "</x:xmpmeta>", "</xmpmeta>").map { content.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: -1
            if (startIdx >= 0) {
                // With an end marker after the start, the slice runs 40 chars past the marker's
                // first char to take in its closing text; otherwise it is capped at 5000 chars
                // from the start. E.g. start 200 and end 3000 give substring(200, 3040).
                val end = if (endIdx > startIdx) (endIdx + 40).coerceAtMost(content.length) else (startIdx + 5000).coerceAtMost(content.length)
                content.substring(startIdx, end)
            } else {
                // Without any start marker, the first 8000 chars of what was read are returned as
                // is.
                content.substring(0, content.length.coerceAtMost(8000))
            }
        } catch (_: Throwable) {
            ""
        } finally {
            try { ins?.close() } catch (_: Throwable) {}
        }
    }

    data class VideoSegment(val offset: Long, val length: Long)

    /**
     * Returns the video byte range, or null when the directory block, a matching item with a
     * Length, or a positive file size is missing, or when an exception is thrown.
     */
    fun extractMotionVideoSegment(context: Context, uri: Uri): VideoSegment? {
        return try {
            val xmp = readXmpSnippet(context, uri, maxRead = 1024 * 1024)
            if (xmp.isEmpty()) return null

            // Find Container:Directory block
            val startIdx = xmp.indexOf("<Container:Directory>")
            val endIdx = xmp.indexOf("</Container:Directory>")
            if (startIdx < 0 || endIdx < 0) return null

            // Excludes the closing tag; items are cut on the rdf:li opening text, so the first
            // piece is the directory preamble.
            val block = xmp.substring(startIdx, endIdx)

            // Parse Item entries
            val items = block.split("<rdf:li rdf:parseType=\"Resource\">")
            for (item in items) {
                // Check if this is MotionPhoto Video item
                if (!item.contains("Item:Semantic=\"MotionPhoto\"") &&
                    !item.contains("Item:Mime=\"video/mp4\"")) {
                    continue
                }

                // Extract Length and Padding
                val lengthMatch = Regex("Item:Length=\"(\\d+)\"").find(item)
                val paddingMatch = Regex("Item:Padding=\"(\\d+)\"").find(item)

                if (lengthMatch != null) {
                    val videoLength = lengthMatch.groupValues[1].toLong()
                    val videoPadding = paddingMatch?.groupValues?.get(1)?.toLong() ?: 0L

                    // Get file size to calculate offset
                    val fileSize = getFileSize(context, uri)
                    if (fileSize > 0) {
                        // Places the video so that its length plus the padding ends exactly at the
                        // file end; e.g. size 4000000, length 1500000 and padding 0 give offset
                        // 2500000.
                        val videoOffset = fileSize - videoLength - videoPadding
                        Log.d("PhotoMeta", "Found video segment: offset=$videoOffset, length=$videoLength, padding=$videoPadding")
                        return VideoSegment(videoOffset, videoLength)
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.w("PhotoMeta", "Failed to extract video segment: ${e.message}")
            null
        }
    }

    /**
     * Returns the MediaStore SIZE for uri, or 0 when the query yields no cursor or no row, or
     * throws; the caller treats 0 as unknown.
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getLong(0) else 0L
            } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
}
