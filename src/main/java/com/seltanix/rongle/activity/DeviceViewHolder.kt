/*
 * Holds the four views of one device card, looked up once per inflated row so DeviceAdapter can
 * rebind them without repeated findViewById calls.
 */
package com.seltanix.rongle.activity

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R

class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val equipName: TextView = itemView.findViewById(R.id.equip_name)     // 设备名称
    val loginTime: TextView = itemView.findViewById(R.id.login_time)     // 上次登录时间
    val deleteEquip: TextView = itemView.findViewById(R.id.delete_equip) // 删除/当前设备
    val cardEquip: CardView = itemView.findViewById(R.id.card_equip)     // 卡片
}
