/*
 * Shows a notice screen with Z-axis transitions. When stored credentials decrypt to non-empty
 * values, it fetches the latest announcement and presents it in a centred dialog whose confirm
 * button marks it read.
 */
package com.seltanix.rongle.activity

import android.os.Bundle
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import com.google.android.material.transition.platform.MaterialSharedAxis
import com.seltanix.rongle.BaseActivity
import com.seltanix.rongle.databinding.ActivityNotifyBinding
import com.seltanix.rongle.kioem.Comethod
import com.seltanix.rongle.util.EnigmaMage

class NotifyActivity : BaseActivity() {

    private lateinit var binding: ActivityNotifyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1) 设置进入/退出过渡：用 Z 轴 Shared Axis
        val enter = MaterialSharedAxis(MaterialSharedAxis.Z, true)   // true：正向（进入）
        val returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false) // false：反向（返回）

        // enterTransition：本 Activity 作为“新页面”进入时的动画
        window.enterTransition = enter
        // returnTransition：本 Activity 被返回时的退出动画
        window.returnTransition = returnTransition

        // Window transitions are assigned before super.onCreate and setContentView so they are in
        // place when the window content first appears.
        super.onCreate(savedInstanceState)

        // 2) 初始化布局
        binding = ActivityNotifyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // finishAfterTransition lets the reverse Z-axis transition play on close.
        binding.ivEnd.setOnClickListener { finishAfterTransition() }

        // 3) 消息：最新公告，点「知道了」后标记已读
        val sp = getSharedPreferences("sponsor_config", MODE_PRIVATE)
        // runCatching turns a missing preference (the !! throws) or a decrypt failure into an
        // empty string.
        val userId = runCatching { EnigmaMage.decrypt(sp.getString("id", null)!!) }.getOrDefault("")
        val token = runCatching { EnigmaMage.decrypt(sp.getString("token", null)!!) }.getOrDefault("")
        // Without both values no request is made.
        if (userId.isEmpty() || token.isEmpty()) return
        // The callback may arrive after the user has left, so the dialog is built only while the
        // activity is neither finishing nor destroyed.
        Comethod.requestLatestAnnouncement(userId, token, onSuccess = { notice ->
            if (!isFinishing && !isDestroyed) {
                // The confirm button calls markAnnouncementRead with the same credentials and the
                // notice's appId.
                TipsDialogBuilder(this)
                    .setTitle(notice.title)
                    .setMessage(notice.message)
                    .setPosition(TipsDialogPosition.CENTER)
                    .setPositiveButton("知道了") { Comethod.markAnnouncementRead(userId, token, notice.appId) }
                    .show()
            }
        })
    }
}
