/*
 * Passes its arguments unchanged to this fragment's importParsedPlaylist and returns once that
 * call completes.
 */
package com.seltanix.rongle.fragment

import android.content.Context

internal suspend fun PlaylistDetailFragment.showParsedPlaylistImport(
    ctx: Context,
    songsJson: String,
    nameForImport: String,
    sourceRoute: String
) {
    importParsedPlaylist(ctx, songsJson, nameForImport, sourceRoute)
}
