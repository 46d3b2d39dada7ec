package com.seltanix.rongle.model

/**
 * Whose playlist a detail panel shows: the user's own, one they favourited, or another user's.
 */
enum class PlaylistLevel { NORMAL, SELF_CREATED, FAVORITED, OPPONENT_FAVORITED, OPPONENT_SELF_CREATED }

/**
 * OWNER edits a playlist the user created; DEFAULT is every other playlist.
 */
enum class PlaylistOperateMode { OWNER, DEFAULT }

fun PlaylistLevel.toOperateMode(): PlaylistOperateMode =
    if (this == PlaylistLevel.SELF_CREATED) PlaylistOperateMode.OWNER else PlaylistOperateMode.DEFAULT
