/*
 * Binds a list of device login records to cards showing each device's name and formatted login
 * time. The row whose equipName equals localEquipName is styled as the current device, and its
 * label does nothing when tapped. Every other row shows a delete label that passes its record to
 * onDeleteClick. The adapter keeps the list it was given and never changes it.
 */
package com.seltanix.rongle.activity

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R
import com.seltanix.rongle.util.UserDeviceHelper

class DeviceAdapter(
    private val items: List<UserDeviceHelper.UserDeviceItem>,
    private val localEquipName: String,
    private val onDeleteClick: (UserDeviceHelper.UserDeviceItem) -> Unit
) :
    RecyclerView.Adapter<DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = View.inflate(parent.context, R.layout.item_device, null)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val data = items[position]
        val context = holder.itemView.context

        // The match is exact string equality, so every record with the same name as the local
        // device renders as the current device.
        if (data.equipName == localEquipName) {
            // ---------- 当前设备：高亮状态 ----------
            // 设备名称
            holder.equipName.text = data.equipName
            // 按钮文案 / 状态
            holder.deleteEquip.text = "当前设备"
            holder.deleteEquip.visibility = View.VISIBLE
            // Clearing the listener matters because holders are recycled: a holder that last
            // showed another device would otherwise still call onDeleteClick with that earlier
            // record.
            holder.deleteEquip.setOnClickListener(null)      // 不可点击删除当前设备
            holder.deleteEquip.setTextColor(Color.parseColor("#4CAF50"))
            // 卡片背景色（绿色半透明）
            holder.cardEquip.setCardBackgroundColor(Color.parseColor("#334CAF50"))
        } else {
            // ---------- 普通设备：样式 ----------
            holder.equipName.text = data.equipName
            holder.deleteEquip.text = "删除设备"
            holder.deleteEquip.visibility = View.VISIBLE
            holder.deleteEquip.setOnClickListener { onDeleteClick(data) }
            // Text and card colors are set in both branches for the same recycling reason; leaving
            // one out would carry the green current-device styling onto ordinary rows.
            holder.deleteEquip.setTextColor(ContextCompat.getColor(context, R.color.white))
            // 卡片背景色（透明）
            holder.cardEquip.setCardBackgroundColor(
                ContextCompat.getColor(context, R.color.translucent_0)
            )
        }

        // 登录时间格式化
        holder.loginTime.text = UserDeviceHelper.formatLoginTime(data.loginTime)
    }
}
