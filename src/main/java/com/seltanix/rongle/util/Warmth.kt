/*
 * Shows a bottom sheet that cannot be dragged or closed, built from a generic frame layout. When
 * the sheet reports its layout inflated, the frame's ViewStub is replaced by the warmth content.
 * The card is reshaped so only its top corners are rounded. The content offers two actions. One
 * finishes the task's activities. The other hides the message, changes the title, widens the
 * picture and loads a remote image into it with Glide. Nothing happens if the fragment has no
 * activity.
 */
package com.seltanix.rongle.util

import android.content.Context
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.seltanix.rongle.R
import com.seltanix.rongle.widget.BottomSheetDialog

object Warmth {

    fun open(fragment: Fragment) {
        // A detached fragment has no activity, so the method returns without building or showing
        // anything.
        val activity = fragment.activity ?: return
        val dialog = BottomSheetDialog.newInstance("", "")
        // The custom layout must contain the vs stub; card_main is optional, because both are
        // looked up in onLayoutInflated below.
        dialog
            .setCustomLayout(R.layout.father_dialog_ui)
            .setDisableDrag(true)
            .setDisableClose(true)
        dialog.setActionListener(object : BottomSheetDialog.OnBottomSheetActionListener {
                override fun onLayoutInflated(inflatedView: View) {
                    // 将占位 ViewStub 替换为目标布局
                    val vs = inflatedView.findViewById<ViewStub>(R.id.vs)
                    // layoutResource must be set before inflate(), which swaps the stub out of its
                    // parent and returns the root of the new content.
                    vs.layoutResource = R.layout.warmth_dialog
                    val content = vs.inflate()

                    // 覆盖默认的形状：顶部圆角半径为 20dp，底部为 0
                    val card = inflatedView.findViewById<MaterialCardView>(R.id.card_main)
                    // All four radii go through dpToPx with the sheet's context; the two zero
                    // radii leave the bottom edge square.
                    val topLeftRadius = 20f.dpToPx(inflatedView.context)
                    val topRightRadius = 20f.dpToPx(inflatedView.context)
                    val bottomRightRadius = 0f.dpToPx(inflatedView.context)
                    val bottomLeftRadius = 0f.dpToPx(inflatedView.context)
                    // If the layout has no card_main, the default shape is kept.
                    card?.let {
                        // toBuilder keeps every other setting of the existing model, so only the
                        // four corners change.
                        val original = it.shapeAppearanceModel
                        val newShape = original.toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
                            .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
                            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
                            .build()
                        it.shapeAppearanceModel = newShape
                    }
                    val message = content.findViewById<TextView>(R.id.message)
                    val title = content.findViewById<TextView>(R.id.title)
                    val pic = content.findViewById<ImageView>(R.id.pic)
                    // 退出按钮：结束当前任务中的所有 Activity
                    content.findViewById<View>(R.id.tv_exit_app)?.setOnClickListener {
                        // Finishes this activity and all activities below it in the current task
                        // that share its affinity.
                        activity.finishAffinity()
                    }
                    // 联系官方按钮：隐藏说明文字，更换标题并展示官方二维码
                    content.findViewById<View>(R.id.tv_contact_official)?.setOnClickListener {
                        // Each view is null-checked, since a missing id in the content layout
                        // would otherwise crash the click. A second tap repeats the same changes
                        // and image load.
                        message?.visibility = View.GONE
                        title?.text = "请截图上方的二维码并打开微信扫一扫添加为好友进行赞助"
                        pic?.let {
                            // 更改图片宽度为 160dp
                            val layoutParams = it.layoutParams
                            // Reassigning layoutParams requests a new layout so the width takes
                            // effect; toInt() drops any fractional pixel.
                            layoutParams.width = 160f.dpToPx(it.context).toInt()
                            it.layoutParams = layoutParams
                            // 加载并展示官方二维码图片
                            val url = ApiConfig.requestLink("trs8bu/merged.jpg")
                            Glide.with(it)
                                .load(url)
                                .into(it)
                        }
                    }
                }

                // Dismissal needs no cleanup here.
                override fun onDismissed() { }
            })
        // Shown through the activity's fragment manager under the tag "open", not through the
        // fragment's child manager.
        dialog.showDialog(activity.supportFragmentManager, "open")
    }
}
