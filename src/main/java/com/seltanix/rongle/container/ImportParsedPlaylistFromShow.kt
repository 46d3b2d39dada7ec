/*
 * Extension wrapper that forwards its arguments unchanged to importParsedPlaylist and suspends
 * until that import returns.
 */
package com.seltanix.rongle.container

import android.content.Context

/**
 * 供 showParsedPlaylist 调用的扩展，内部转发至 [importParsedPlaylist]。
 */
internal suspend fun PlaylistDetailPanel.importParsedPlaylistFromShow(
    ctx: Context,
    songsJson: String,
    nameForImport: String,
    sourceRoute: String
) {
    importParsedPlaylist(ctx, songsJson, nameForImport, sourceRoute)
}
