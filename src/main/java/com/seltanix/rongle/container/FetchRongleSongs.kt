/*
 * Loads a Rongle playlist through PlayListHelper.getPlaylistInfo, turns each JSON song object into
 * a UnifiedSongItem, and passes the finished list to the panel on the main thread. A non-success
 * result leads to EmptySongsUpdate, and a caught exception leads to EmptySongsUpdateFallback. The
 * network call runs on whatever dispatcher the caller uses; only the panel updates switch to
 * Dispatchers.Main.
 */
package com.seltanix.rongle.container

import android.util.Log

import com.seltanix.rongle.adapter.ItemModels
import com.seltanix.rongle.adapter.SourceType
import com.seltanix.rongle.adapter.UnifiedSongItem
import com.seltanix.rongle.kioem.PlayListHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchRongleSongs(pid: String, userId: String, token: String?, panel: PlaylistDetailPanel) {
            try {
                val result = PlayListHelper.getPlaylistInfo(userId, pid, token, 1, 200)
                // An Error result is only logged here. It is not Success, so it still falls
                // through to the empty-list branch below.
                if (result is PlayListHelper.ApiResult.Error) {
                    Log.w("PlaylistDetailPanel", "Rongle playlistinfo failed pid=$pid status=${result.status} msg=${result.message} raw=${result.raw}")
                }
                if (result is PlayListHelper.ApiResult.Success) {
                    Log.d("PlaylistDetailPanel", "Rongle playlistinfo success pid=$pid raw=${result.raw.take(600)}")
                    // A Success with null data throws here. The catch block handles it, and the
                    // panel gets the fallback update.
                    val json = result.data!!
                    // Rongle 响应结构: { daten: { playlist: { songs: [...] } } }
                    val dataObj = json.optJSONObject("daten")
                    val playlistObj = dataObj?.optJSONObject("playlist")
                    val songsArray = playlistObj?.optJSONArray("songs")
                    // A missing songs array shows as songsLen=-1 in the log, so it can be told
                    // apart from an empty array (0).
                    Log.d("PlaylistDetailPanel", "Rongle playlistinfo parsed pid=$pid daten=${dataObj != null} playlist=${playlistObj != null} songsLen=${songsArray?.length() ?: -1}")

                    val list = mutableListOf<UnifiedSongItem>()
                    if (songsArray != null) {
                        for (i in 0 until songsArray.length()) {
                            // Entries that are not objects are skipped, but i still advances. If
                            // only entries 0 and 2 are objects, the items get ids 0 and 2.
                            val obj = songsArray.optJSONObject(i) ?: continue
                            val img = obj.optString("img")
                            val name = obj.optString("name")
                            val artist = obj.optString("artist")
                            val songId = obj.optString("song_id")
                            // optString gives an empty string for a missing key, so a missing or
                            // blank route becomes "Rongle". That value fills both the item's first
                            // field and the PlayedItem route.
                            val routeVal = obj.optString("route").ifBlank { "Rongle" }
                            val ui = UnifiedSongItem(
                                routeVal,
                                img,
                                name,
                                artist,
                                SourceType.PLAYED,
                                ItemModels.PlayedItem(i.toLong(), songId, name, artist, routeVal, 0)
                            )
                            list.add(ui)
                        }
                    }
                    // The panel is only touched on the main thread, even when the list is empty.
                    withContext(Dispatchers.Main) {
                        SongsListUpdate(list, panel).run()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        EmptySongsUpdate(panel).run()
                    }
                }
            } catch (e: Exception) {
                Log.e("PlaylistDetailPanel", "Rongle playlistdetail error for pid=$pid: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    EmptySongsUpdateFallback(panel).run()
                }
            }
        }
