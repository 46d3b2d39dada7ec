/*
 * Fills the shared profile layout for another user's page. bind hides the buttons that only make
 * sense on one's own profile and shows the caller's cached name and images at once. It then asks
 * the server for the follow state and the header, and sets up four list pages in opponent mode.
 * Three local variables hold the name, avatar and background; the info button reads them and the
 * header callback overwrites them. Tabs and pager drive each other.
 */
package com.seltanix.rongle.fragment.profile.opponent

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import bm.ui.overlay.TipsOverlayManager
import com.bumptech.glide.Glide
import com.seltanix.rongle.R
import com.seltanix.rongle.container.FunctionsPanel
import com.seltanix.rongle.databinding.FragmentProfileBinding
import com.seltanix.rongle.fragment.library.PlaylistItem
import com.seltanix.rongle.fragment.profile.ProfileApi
import com.seltanix.rongle.fragment.profile.ProfileDataType
import com.seltanix.rongle.fragment.profile.ProfilePagerAdapter
import com.seltanix.rongle.kioem.LikeSongHelper
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.widget.TagTabLayout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 他人主页面板：在 fragment_profile 布局上展示对方的资料头部、关注按钮与四个列表页
 * （播放记录、喜欢的歌、TA 的歌单、收藏歌单）。
 */
object OpponentProfilePanel {

    /** 等级徽章颜色：Pair(背景色, 文字色)，与个人主页一致。 */
    fun getLevelColors(level: Int): Pair<Int, Int> {
        // Levels 1 to 10 each have their own pair; any other value, such as 0, 11 or a negative
        // level, gets a black background with white text.
        return when (level) {
            1 -> Pair(Color.parseColor("#00FFFF"), Color.parseColor("#004444"))
            2 -> Pair(Color.parseColor("#CCFF00"), Color.parseColor("#334400"))
            3 -> Pair(Color.parseColor("#FF6B00"), Color.WHITE)
            4 -> Pair(Color.parseColor("#9D00FF"), Color.WHITE)
            5 -> Pair(Color.parseColor("#FF003C"), Color.WHITE)
            6 -> Pair(Color.parseColor("#00FF66"), Color.parseColor("#00441B"))
            7 -> Pair(Color.parseColor("#FF00FF"), Color.WHITE)
            8 -> Pair(Color.parseColor("#FFD700"), Color.parseColor("#443300"))
            9 -> Pair(Color.parseColor("#0022FF"), Color.WHITE)
            10 -> Pair(Color.BLACK, Color.parseColor("#00FFFF"))
            else -> Pair(Color.BLACK, Color.WHITE)
        }
    }

    fun bind(
        activity: FragmentActivity,
        root: View,
        opponentUserId: String,
        opponentToken: String?,
        initialNickname: String?,
        initialAvatarUrl: String?,
        initialBgUrl: String?,
        onOpenPlaylist: (PlaylistItem) -> Unit,
        onOpenOpponentCreatedPlaylist: (PlaylistItem) -> Unit
    ) {
        val binding = FragmentProfileBinding.bind(root)
        // The header response below may replace each of these; a null field keeps the previous
        // value.
        var nickname = initialNickname
        var avatarUrl = initialAvatarUrl
        var backgroundUrl = initialBgUrl

        // 仅本人主页才有的入口：搜索、设置、消息
        binding.ivSearch.visibility = View.GONE
        binding.ivSettings.visibility = View.GONE
        binding.ivNotify.visibility = View.GONE
        binding.ivBack.visibility = View.VISIBLE
        binding.ivBack.setOnClickListener { TipsOverlayManager.dismiss() }

        if (!initialNickname.isNullOrEmpty()) {
            binding.userName.text = initialNickname
            binding.userName0.text = initialNickname
        }
        fun load(url: String?, into: ImageView) {
            // A null or empty URL leaves the current image untouched. A URL starting with http,
            // which includes https, is used as is; any other value is resolved as a server path
            // through ApiConfig.requestLink.
            if (url.isNullOrEmpty()) return
            Glide.with(activity)
                .load(if (url.startsWith("http")) url else ApiConfig.requestLink(url))
                .placeholder(R.drawable.bm_zhan)
                .error(R.drawable.bm_zhan)
                .into(into)
        }
        load(initialAvatarUrl, binding.userAvatar)
        load(initialAvatarUrl, binding.userAvatar0)
        load(initialBgUrl, binding.ivHeader)

        // 关注按钮（复用打卡卡片）：1 已关注，3 互相关注，0 与 2（仅对方关注我）为未关注
        fun showRelationship(relationship: Int) {
            binding.tvPunchStatus.text = when (relationship) {
                1 -> "已关注"
                3 -> "互相关注"
                else -> "关注"
            }
        }
        binding.cardFollows.visibility = View.VISIBLE
        // The button shows the not-followed label until loadRelationship answers; a failed lookup
        // leaves that label in place.
        showRelationship(0)
        ProfileApi.loadRelationship(activity, opponentUserId) { result ->
            if (result.success) showRelationship(result.relationship)
        }
        binding.cardFollows.setOnClickListener {
            // The button is disabled while the toggle request is pending, so repeated taps cannot
            // send several toggles. It is re-enabled on success and failure alike, and a success
            // without a relationship shows as not followed.
            binding.cardFollows.isEnabled = false
            ProfileApi.toggleFollow(activity, opponentUserId) { result ->
                binding.cardFollows.isEnabled = true
                if (result.success) showRelationship(result.relationship ?: 0)
                else Toast.makeText(activity, result.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        }

        binding.ivInfo.setOnClickListener {
            // The variables are read at tap time, so a tap after the header response passes the
            // server's name and images.
            FunctionsPanel.showOpponentPanel(activity, opponentUserId, nickname, avatarUrl, backgroundUrl)
        }

        // 列表页：Opponent 模式下第 2 页是 TA 的歌单，第 3 页是收藏歌单
        val pagerAdapter = ProfilePagerAdapter(
            titles = listOf("播放记录", "喜欢的歌", "TA的歌单", "收藏歌单"),
            dataType = ProfileDataType.Opponent,
            opponentUserId = opponentUserId,
            opponentToken = opponentToken,
            onFavePlaylistClick = onOpenPlaylist,
            onOpponentPlaylistClick = onOpenOpponentCreatedPlaylist
        )
        val pager = binding.vpProfileLibrary
        pager.adapter = pagerAdapter
        pager.offscreenPageLimit = 1
        // getChildAt(0) is ViewPager2's inner RecyclerView, which is where over-scroll is drawn.
        pager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        val tags = binding.tagTabLayoutProfile
        tags.setAlignment(TagTabLayout.Alignment.LEFT)
        // Tab order matches the pager titles because tab index and page index are used
        // interchangeably in both directions.
        tags.setTabs(
            listOf(
                TagTabLayout.TabItem(R.drawable.music_record, "播放记录"),
                TagTabLayout.TabItem(R.drawable.bm_a6, "喜欢的歌"),
                TagTabLayout.TabItem(R.drawable.playlist_play, "TA的歌单"),
                TagTabLayout.TabItem(R.drawable.ic_collect, "收藏歌单")
            ), selectedIndex = 0
        )
        tags.setOnTabSelectedListener { pager.currentItem = it }
        pager.registerOnPageChangeCallback(OpponentPageChangeCallback(tags, root, pagerAdapter, activity))
        // The first page's played-list load is posted to run 150 ms later rather than during bind.
        root.postDelayed({ pagerAdapter.loadPlayedWithOverlay(activity) }, 150)

        // 资料头部：userhub/get_user，结果由 OpponentHeaderCallback 填充
        val form = FormBody.Builder().add("id", opponentUserId)
        // id is always sent; token and viewer_user_id are added only when they are non-null.
        opponentToken?.let { form.add("token", it) }
        LikeSongHelper.loadViewerUserId(activity)?.let { form.add("viewer_user_id", it) }
        val request = Request.Builder().url(ApiConfig.requestLink("userhub/get_user")).post(form.build()).build()
        // A new OkHttpClient is built for this one call, and enqueue runs it off the calling
        // thread. The lambda lets OpponentHeaderCallback update the three variables, with each
        // null argument keeping the current value.
        OkHttpClient().newCall(request).enqueue(OpponentHeaderCallback({ n, a, b ->
            nickname = n ?: nickname
            avatarUrl = a ?: avatarUrl
            backgroundUrl = b ?: backgroundUrl
        }, root, activity))
    }
}
