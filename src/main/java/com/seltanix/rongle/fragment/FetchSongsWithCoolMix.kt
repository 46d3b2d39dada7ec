/*
 * Loads a CoolMix playlist by pid by passing 500 and 0 to CoolMix.getPlaylistSongs. It turns each
 * entry of the response's "songs" array into a PlaylistSong and, in the same order, a Song. Both
 * lists go to showCoolMixSongs on the main dispatcher, along with loadingStartTime, item and
 * appContext. Any exception during fetching or parsing is logged and reported through
 * showCoolMixError instead.
 */
package com.seltanix.rongle.fragment

import android.content.Context
import android.util.Log
import com.seltanix.rongle.adapter.PlaylistSong
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.modules.CoolMix
import com.seltanix.rongle.util.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaylistDetailFragment.fetchSongsWithCoolMix(
    pid: String, loadingStartTime: Long, item: RecommendPlaylistItem, appContext: Context
) {
        try {
                val coolMixResult = CoolMix.getPlaylistSongs(500, 0, pid)
                Log.d("PlaylistDetailFragment", "CoolMix songs raw: $coolMixResult")
                
                val coolMixSongs = coolMixResult.getAsJsonArray("songs")
                val songList = coolMixSongs.map { songObj ->
                        val songJson = songObj.asJsonObject
                        // Absent or JSON-null fields fall back to empty strings, so an entry with
                        // no fields still yields a song rather than failing.
                        val songId = songJson.get("albumid")?.takeUnless { it.isJsonNull }?.asString ?: ""
                        val artist = songJson.get("FARTIST")?.takeUnless { it.isJsonNull }?.asString ?: ""
                        val name = songJson.get("name")?.takeUnless { it.isJsonNull }?.asString ?: ""
                        val musicAttachInfoId = songJson.get("musicattachinfoid")?.takeUnless { it.isJsonNull }?.asString ?: ""
                        
                        PlaylistSong(
                                songId = songId,
                                artist = artist,
                                name = name,
                                hash = musicAttachInfoId,
                                type = "CoolMe"
                        )
                }
                
                // The list index becomes each Song's first value, so three songs get 0, 1 and 2,
                // matching their positions in songList.
                val directLeaders = songList.mapIndexed { index, song ->
                        Song(index.toLong(), song.songId, song.name, song.artist, "CoolMe", 0)
                }
                
                withContext(Dispatchers.Main) {
                        showCoolMixSongs(songList, loadingStartTime, item, appContext, directLeaders)
                }
        } catch (coolMixException: Exception) {
                // A missing "songs" array or a non-object entry throws during parsing and lands
                // here, as does any exception from CoolMix.getPlaylistSongs.
                val errorTag = "PlaylistDetailFragment"
                Log.e(errorTag, "CoolMix error for pid=$pid: ${coolMixException.message}", coolMixException)
                
                withContext(Dispatchers.Main) {
                        showCoolMixError(loadingStartTime)
                }
        }
}
