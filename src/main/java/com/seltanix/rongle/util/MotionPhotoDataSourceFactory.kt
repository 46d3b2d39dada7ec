/*
 * Media3 DataSource.Factory that builds a new MotionPhotoDataSource over the same context, URI and
 * video segment on each createDataSource call.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource

class MotionPhotoDataSourceFactory(
    private val context: Context,
    private val sourceUri: Uri,
    private val videoSegment: PhotoMetaUtils.VideoSegment
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return MotionPhotoDataSource(context, sourceUri, videoSegment)
    }
}
