/*
 * Shows another user's profile in a blurred right-side overlay and leaves the content to
 * OpponentProfilePanel.bind, passing the user id plus optional token, nickname, avatar and
 * background. Two callbacks open playlists from that profile in PlaylistDetailPanel, passing the
 * opponent's id and token as overrides and tagging each playlist as favorited or self-created. The
 * status-bar icon appearance is read before the overlay opens and restored when it is dismissed.
 */
package com.seltanix.rongle.container

import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition

import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.fragment.profile.opponent.OpponentProfilePanel
import com.seltanix.rongle.model.PlaylistLevel

object UserPanel {

    /**
     * Only opponentUserId is required; the token and the initial display values default to null
     * and are passed on to the bind step as they are.
     */
    fun showPanel(
        activity: FragmentActivity,
        opponentUserId: String,
        opponentToken: String? = null,
        nickname: String? = null,
        avatarUrl: String? = null,
        backgroundUrl: String? = null
    ) {
        val host = activity
        val insetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // The light-status-bar flag is read once, before the overlay is shown, so the dismiss
        // listener can put back exactly this value.
        val lightStatusBars = insetsController.isAppearanceLightStatusBars
        // Both playlist callbacks find a host fragment in fragment_container, fall back to the
        // primary navigation fragment, and open nothing if neither exists; they build a
        // RecommendPlaylistItem with no listen count and differ only in the PlaylistLevel they
        // pass.
        TipsDialogBuilder(host)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMarginHorizontal(0)
            .setLayoutMarginBottom(0)
            .setBlurRadius(25f)
            .setBlurBackgroundEnabled(true)
            .setView(R.layout.fragment_profile) { profileRoot ->
                OpponentProfilePanel.bind(
                    activity = activity,
                    root = profileRoot,
                    opponentUserId = opponentUserId,
                    opponentToken = opponentToken,
                    initialNickname = nickname,
                    initialAvatarUrl = avatarUrl,
                    initialBgUrl = backgroundUrl,
                    onOpenPlaylist = { playlistItem ->
                        val fragmentManager = activity.supportFragmentManager
                        val hostFragment = fragmentManager.findFragmentById(R.id.fragment_container)
                            ?: fragmentManager.primaryNavigationFragment
                            ?: return@bind
                        val item = RecommendPlaylistItem(
                            id = playlistItem.playlistId,
                            name = playlistItem.name,
                            img = playlistItem.cover,
                            listencnt = null
                        )
                        PlaylistDetailPanel.showPanel(
                            host = hostFragment,
                            item = item,
                            route = playlistItem.source,
                            playlistLevel = PlaylistLevel.OPPONENT_FAVORITED,
                            rongleUserIdOverride = opponentUserId,
                            rongleTokenOverride = opponentToken
                        )
                    },
                    onOpenOpponentCreatedPlaylist = { playlistItem ->
                        val fragmentManager = activity.supportFragmentManager
                        val hostFragment = fragmentManager.findFragmentById(R.id.fragment_container)
                            ?: fragmentManager.primaryNavigationFragment
                            ?: return@bind
                        val item = RecommendPlaylistItem(
                            id = playlistItem.playlistId,
                            name = playlistItem.name,
                            img = playlistItem.cover,
                            listencnt = null
                        )
                        PlaylistDetailPanel.showPanel(
                            host = hostFragment,
                            item = item,
                            route = playlistItem.source,
                            playlistLevel = PlaylistLevel.OPPONENT_SELF_CREATED,
                            rongleUserIdOverride = opponentUserId,
                            rongleTokenOverride = opponentToken
                        )
                    }
                )
            }
            .setOnDismissListener {
                // Restores the value captured before showing, so the status bar looks as it did
                // before the panel opened.
                insetsController.isAppearanceLightStatusBars = lightStatusBars
            }
            .setPosition(TipsDialogPosition.RIGHT)
            .setRightSwipeDismissDisabled(true)
            .show()
    }
}
