package com.seltanix.rongle.util

import com.seltanix.rongle.adapter.ItemModels

/**
 * A queue entry (Queue.json, Present.json, Heartbeat.json) has the same fields as a played-history
 * row: localId, songId, songName, songArtist, route and count.
 */
typealias Song = ItemModels.PlayedItem
