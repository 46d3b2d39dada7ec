package com.seltanix.rongle.util

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InputStream

/**
 * Plays the video stored inside a photo file. DataSpec positions count from the start of that
 * video, not from the start of the file.
 */
class MotionPhotoDataSource(
    private val context: Context,
    private val sourceUri: Uri,
    private val videoSegment: PhotoMetaUtils.VideoSegment
) : BaseDataSource(true) {

    private var inputStream: InputStream? = null
    private var bytesRemaining: Long = 0

    override fun open(dataSpec: DataSpec): Long {
        try {
            val pfd = context.contentResolver.openInputStream(sourceUri)
                ?: throw IOException("Cannot open source URI")
            
            // Move to the requested position inside the video embedded in the photo file
            val skipped = pfd.skip(videoSegment.offset + dataSpec.position)
            // A short skip is treated as failure and is not retried. For example, offset 1000 plus
            // position 200 must skip exactly 1200 bytes.
            if (skipped != videoSegment.offset + dataSpec.position) {
                throw IOException("Failed to skip to video segment position")
            }
            
            inputStream = pfd
            bytesRemaining = if (dataSpec.length == -1L) {
                // An unset length reads to the end of the video. For example, a 5000-byte video
                // read from 200 gives 4800.
                videoSegment.length - dataSpec.position
            } else {
                minOf(dataSpec.length, videoSegment.length - dataSpec.position)
            }
            
            transferStarted(dataSpec)
            return bytesRemaining
        } catch (e: Exception) {
            throw IOException("Failed to open motion photo video segment", e)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        // Clamping keeps reads from running past the video into any bytes after it.
        val toRead = minOf(length.toLong(), bytesRemaining).toInt()
        val bytesRead = inputStream?.read(buffer, offset, toRead) ?: -1

        if (bytesRead > 0) {
            bytesRemaining -= bytesRead
            bytesTransferred(bytesRead)
        }

        return bytesRead
    }

    override fun getUri(): Uri = sourceUri

    override fun close() {
        inputStream?.close()
        inputStream = null
        bytesRemaining = 0
        transferEnded()
    }
}
