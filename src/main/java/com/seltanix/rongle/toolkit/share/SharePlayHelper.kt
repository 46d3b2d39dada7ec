package com.seltanix.rongle.toolkit.share

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.bumptech.glide.Glide
import com.seltanix.rongle.MainActivity
import com.seltanix.rongle.R
import com.seltanix.rongle.databinding.ViewSharerBinding
import com.seltanix.rongle.fragment.player.PlayerFragment
import com.seltanix.rongle.toolkit.musickit.TrappedRabbit
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.MusicPlayerManager
import com.seltanix.rongle.util.QueuePlayHelper
import kotlinx.coroutines.launch
import java.io.File

/**
 * 扫码得到的歌曲分享：展示分享者与歌曲，点"播放"即加入队列并播放。
 */
object SharePlayHelper {

    fun showShareDialog(
        activity: FragmentActivity,
        songName: String,
        songArtist: String,
        sharerNickname: String,
        sharerAvatarUrl: String,
        coverUrl: String,
        songId: String,
        route: String
    ) {
        TipsDialogBuilder(activity)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setView(R.layout.view_sharer) { view ->
                val binding = ViewSharerBinding.bind(view)
                binding.tvSongName.text = songName
                binding.tvSongArtist.text = songArtist
                binding.userName.text = sharerNickname
                Glide.with(activity).load(coverUrl.ifEmpty { null })
                    .placeholder(R.drawable.album_image).error(R.drawable.album_image).into(binding.ivCover)
                Glide.with(activity)
                    .load(sharerAvatarUrl.takeIf { it.isNotEmpty() }
                        ?.let { if (it.startsWith("http")) it else ApiConfig.requestLink(it) })
                    .placeholder(R.drawable.zhan_avatar).error(R.drawable.zhan_avatar).into(binding.userAvatar)
                binding.tvCloseButton.setOnClickListener { TipsOverlayManager.dismiss() }
                binding.tvPlayButton.setOnClickListener {
                    TipsOverlayManager.dismiss()
                    play(activity, songName, songArtist, coverUrl, songId, route)
                }
            }
            .setPosition(TipsDialogPosition.CENTER)
            .show()
    }

    private fun play(
        activity: FragmentActivity, name: String, artist: String, cover: String, songId: String, route: String
    ) {
        if (songId.isEmpty()) {
            Toast.makeText(activity, "分享的歌曲无效", Toast.LENGTH_SHORT).show()
            return
        }
        activity.lifecycleScope.launch {
            val playPath = TrappedRabbit.resolvePlayAndCover(route, songId, activity).playPath
            if (playPath.isEmpty()) {
                Toast.makeText(activity, "获取播放链接失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            QueuePlayHelper.enqueueAndSetCurrent(activity, songId, name, artist, route)
            ((activity as? MainActivity)?.supportFragmentManager?.findFragmentByTag("tag_player") as? PlayerFragment)
                ?.notifyQueueUpdated()
            if (File(playPath).exists()) MusicPlayerManager.playLocalPath(activity, playPath)
            else MusicPlayerManager.playUrl(activity, playPath)
            MusicPlayerManager.notifyCurrentSongChanged()
            MusicPlayerManager.updateNotificationInfo(name, artist, cover)
        }
    }
}
