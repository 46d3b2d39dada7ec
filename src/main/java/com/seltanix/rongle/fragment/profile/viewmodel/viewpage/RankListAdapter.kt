/*
 * Shows leaderboard rows in a RecyclerView. submit diffs a new list against a snapshot of the
 * current items, replaces them and dispatches the changes; onBindViewHolder then fills each row
 * from its RankItem. The op string on each item picks the row style: "level" shows a coloured
 * level card, "totalEnergy" adds an energy line and shows a day count on the right, and other
 * values show rightText with a label. Avatars load through Glide, with relative paths resolved by
 * ApiConfig, and tapping a row with a nonzero userId opens UserPanel.
 */
package com.seltanix.rongle.fragment.profile.viewmodel.viewpage

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R
import com.seltanix.rongle.container.UserPanel
import com.seltanix.rongle.util.ApiConfig

class RankListAdapter :
    RecyclerView.Adapter<RankListAdapter.RankViewHolder>() {

    /**
     * One leaderboard row. For op "level", rightText is parsed as an integer level. For
     * "totalEnergy" it fills the energy line while punchDays fills the right-hand value. A rank of
     * 0 makes the row show position + 1.
     */
    data class RankItem(
        val avatarUrl: String,
        val nickname: String,
        val rightText: String,      // 主数值（金额 / 次数 / 天数）
        val showNumber: Boolean = false,
        val op: String,
        val rank: Int = 0,
        val userId: Long = 0,
        val followCount: Int = 0,   // 关注人数
        val fansCount: Int = 0,     // 粉丝数
        val punchDays: Int = 0      // 打卡天数
    )

    class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val number: TextView = itemView.findViewById(R.id.number)
        val avatar: ImageView = itemView.findViewById(R.id.cover)
        val nickname: TextView = itemView.findViewById(R.id.tv_nickname)
        val rightText: TextView = itemView.findViewById(R.id.tv_amount)
        val rightLabel: TextView = itemView.findViewById(R.id.tv_amount_label)
        val fansCount: TextView = itemView.findViewById(R.id.fans_count)
        val followCount: TextView = itemView.findViewById(R.id.follow_count)
        val punchDays: TextView = itemView.findViewById(R.id.punch_days_count)
        val punchDaysLabel: TextView = itemView.findViewById(R.id.punch_days_label)
        val cardLevel: MaterialCardView = itemView.findViewById(R.id.card_level)
        val userLevel: TextView = itemView.findViewById(R.id.user_level)
        /**
         * Keeps the card's inflated background so levels 1 to 9 can restore it on a holder that
         * was last bound as a level-10 row and still carries the gradient drawable.
         */
        val cardLevelBackground: android.graphics.drawable.Drawable? = cardLevel.background
    }

    /**
     * Owned by the adapter and replaced only in submit; indices here are the adapter positions
     * used by onBindViewHolder.
     */
    private val items = mutableListOf<RankItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_rank, parent, false)
        return RankViewHolder(view)
    }

    override fun onBindViewHolder(holder: RankViewHolder, position: Int) {
        val item = items[position]

        // 设置排名号：如果rank有值就使用rank，否则使用位置索引+1
        val rankNumber = if (item.rank > 0) item.rank else position + 1
        // Example: rank 0 at position 4 shows "#5", and rank 12 shows "#12" at any position. With
        // showNumber false the text is emptied, but the colour and size below are still set.
        holder.number.text = if (item.showNumber) "#$rankNumber" else ""
        holder.nickname.text = item.nickname

        // 设置关注数和粉丝数
        holder.fansCount.text = item.fansCount.toString()
        holder.followCount.text = item.followCount.toString()

        // 设置打卡天数（默认隐藏）
        holder.punchDays.visibility = View.GONE
        // Both views are hidden on every bind because holders are recycled; only the "totalEnergy"
        // branch turns them back on, so a reused row does not keep an old energy line.
        holder.punchDaysLabel.visibility = View.GONE

        // 如果是乐动力榜，显示乐动力值
        if (item.op == "totalEnergy") {
            // On energy boards, rightText goes to this line, and the right-hand slot shows
            // punchDays instead (see rightValue below).
            holder.punchDays.text = item.rightText
            holder.punchDaysLabel.text = "乐动力"
            holder.punchDays.visibility = View.VISIBLE
            holder.punchDaysLabel.visibility = View.VISIBLE
        }

        // 根据排名设置不同的排名号颜色
        when (position) {
            // Colours follow adapter position, not item.rank, so the first row gets this colour
            // even if its rank is 5. Every branch sets a colour, so a recycled row never keeps an
            // old one.
            0 -> holder.number.setTextColor(Color.parseColor("#C94F4F")) // 第一名：暗红色
            1 -> holder.number.setTextColor(Color.parseColor("#9932CC")) // 第二名：暗紫色
            2 -> holder.number.setTextColor(Color.parseColor("#39FF14")) // 第三名：霓虹绿色
            else -> {
                // 其他排名使用默认颜色
                holder.number.setTextColor(
                    ContextCompat.getColor(holder.itemView.context, R.color.t_0)
                )
            }
        }

        // The TextView textSize setter takes scaled pixels, so positions 0 to 2 get 15sp and all
        // later rows get 12sp.
        if (position >= 3) {
            // 其他排名字号变小
            holder.number.textSize = 12f
        } else {
            // 前三名保持原有大小
            holder.number.textSize = 15f
        }

        // ===== 设置右侧内容（根据不同指令显示不同样式）=====
        when (item.op) {
            "level" -> {
                // 等级榜：显示卡片样式
                holder.cardLevel.visibility = View.VISIBLE
                // Example: rightText "7" shows "R7"; the text is shown even when it does not parse
                // as a number.
                holder.userLevel.text = "R${item.rightText}"

                // 隐藏右侧文本
                holder.rightText.visibility = View.GONE
                // On level boards the card replaces the right-hand value and label entirely.
                holder.rightLabel.visibility = View.GONE

                // 根据等级设置不同的卡片背景颜色
                val level = item.rightText.toIntOrNull()
                // toIntOrNull gives null for non-numeric text, which fails both checks. Values
                // such as 0, 11 or null change neither the card background nor the text colour
                // here.
                if (level in 1..9) {
                    // The range test on the nullable Int only passes for non-null values, so the
                    // !! here cannot throw.
                    val colors = getLevelColors(level!!)
                    val bgColor = colors.first
                    val textColor = colors.second
                    // 设置卡片背景颜色
                    holder.cardLevel.background = holder.cardLevelBackground
                    holder.cardLevel.setCardBackgroundColor(bgColor)
                    // 设置文字颜色
                    holder.userLevel.setTextColor(textColor)
                } else if (level == 10) {
                    // 10级特殊处理：三色渐变（从左到右渐变）
                    // 颜色：#FF00FF (紫色) -> #FFD700 (金色) -> #0022FF (深蓝色)
                    val gradientColors = intArrayOf(
                        android.graphics.Color.parseColor("#FF00FF"), // 紫色
                        android.graphics.Color.parseColor("#FFD700"), // 金色
                        android.graphics.Color.parseColor("#0022FF")  // 深蓝色
                    )
                    // Level 10 replaces the card background with a three-stop left-to-right
                    // gradient. It copies the card's corner radius so the shape matches the other
                    // levels.
                    val gradientDrawable = android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                        gradientColors
                    )
                    // 设置圆角半径，匹配卡片样式
                    gradientDrawable.cornerRadius = holder.cardLevel.radius
                    // MaterialCardView 使用 background 属性设置背景 drawable
                    holder.cardLevel.background = gradientDrawable
                    // 设置10级文字颜色为黑色
                    holder.userLevel.setTextColor(android.graphics.Color.parseColor("#000000"))
                }
            }
            else -> {
                // 其他排行榜：显示文本样式
                holder.cardLevel.visibility = View.INVISIBLE

                // For "totalEnergy" the value is punchDays plus a day suffix, so punchDays 30
                // gives "30天". Every other op shows rightText unchanged.
                val rightValue = when {
                    item.op == "totalEnergy" -> item.punchDays.toString() + "天"
                    else -> item.rightText
                }

                // Only four op values have a label; any other op gives a blank label, which hides
                // the label view below.
                val rightLabelText = when (item.op) {
                    "sponsor" -> "赞助"
                    "totalEnergy" -> "天数"
                    "listenDuration" -> "时长"
                    "listenCount" -> "数量"
                    else -> ""
                }

                // A blank value hides both views, so a label never shows without a value. The card
                // above is INVISIBLE rather than GONE, so it still keeps its layout space.
                if (rightValue.isBlank()) {
                    holder.rightText.visibility = View.GONE
                    holder.rightLabel.visibility = View.GONE
                } else {
                    holder.rightText.text = rightValue
                    holder.rightText.visibility = View.VISIBLE

                    if (rightLabelText.isBlank()) {
                        holder.rightLabel.visibility = View.GONE
                    } else {
                        holder.rightLabel.text = rightLabelText
                        holder.rightLabel.visibility = View.VISIBLE
                    }
                }
            }
        }

        // ===== Avatar with Glide =====
        // 处理头像URL，如果不是完整URL则拼接API基础路径
        val avatarUrl = if (item.avatarUrl.startsWith("http")) {
            // Any URL starting with "http", which also covers "https", is used unchanged; any
            // other path goes through ApiConfig.requestLink.
            item.avatarUrl
        } else {
            // 如果不是完整URL，拼接API基础路径
            ApiConfig.requestLink(item.avatarUrl)
        }

        // The same drawable serves as the placeholder while loading and as the image on failure;
        // the loaded image fades in over 200 ms.
        Glide.with(holder.itemView.context)
            .load(avatarUrl)
            .transition(DrawableTransitionOptions.withCrossFade(200))
            .placeholder(R.drawable.zhan_avatar)
            .error(R.drawable.zhan_avatar)
            .into(holder.avatar)

        // ===== 头像点击 =====
        holder.itemView.setOnClickListener {
            // UserPanel needs a FragmentActivity. If the row's context is not one, the tap does
            // nothing.
            val activity = holder.itemView.context as? FragmentActivity ?: return@setOnClickListener
            // The default userId of 0 becomes "0", which the check below skips, so such rows open
            // no panel.
            val userId = item.userId.toString()
            if (userId.isEmpty()) return@setOnClickListener

            // 点击非0用户ID时打开用户面板
            if (userId != "0") {
                // The unresolved item.avatarUrl is passed, not the URL built above for Glide.
                UserPanel.showPanel(
                    activity,
                    userId,
                    nickname = item.nickname,
                    avatarUrl = item.avatarUrl
                )
            }
        }
    }

    /**
     * 根据等级返回对应的背景颜色和文字颜色
     * @param level 等级（1-9）
     * @return Pair<背景颜色, 文字颜色>
     */
    private fun getLevelColors(level: Int): Pair<Int, Int> {
        // Returns a pair of background colour and text colour. onBindViewHolder calls it only for
        // levels 1 to 9, so the black-on-white else branch is reached only by other callers.
        return when (level) {
            1 -> {
                // R1 - 科技青蓝：#00FFFF / #004444
                Pair(
                    android.graphics.Color.parseColor("#00FFFF"), // 青蓝
                    android.graphics.Color.parseColor("#004444")  // 深青黑
                )
            }
            2 -> {
                // R2 - 酸性荧光：#CCFF00 / #334400
                Pair(
                    android.graphics.Color.parseColor("#CCFF00"), // 酸性荧光
                    android.graphics.Color.parseColor("#334400")  // 墨绿
                )
            }
            3 -> {
                // R3 - 霓虹橙红：#FF6B00 / #FFFFFF
                Pair(
                    android.graphics.Color.parseColor("#FF6B00"), // 霓虹橙红
                    android.graphics.Color.parseColor("#FFFFFF")  // 白
                )
            }
            4 -> {
                // R4 - 电子紫：#9D00FF / #FFFFFF
                Pair(
                    android.graphics.Color.parseColor("#9D00FF"), // 电子紫
                    android.graphics.Color.parseColor("#FFFFFF")  // 白
                )
            }
            5 -> {
                // R5 - 故障红：#FF003C / #FFFFFF
                Pair(
                    android.graphics.Color.parseColor("#FF003C"), // 故障红
                    android.graphics.Color.parseColor("#FFFFFF")  // 白
                )
            }
            6 -> {
                // R6 - 数字绿：#00FF66 / #00441B
                Pair(
                    android.graphics.Color.parseColor("#00FF66"), // 数字绿
                    android.graphics.Color.parseColor("#00441B")  // 深绿
                )
            }
            7 -> {
                // R7 洋红跃迁：#FF00FF / #FFFFFF
                Pair(
                    android.graphics.Color.parseColor("#FF00FF"), // 洋红跃迁 亮紫色
                    android.graphics.Color.parseColor("#FFFFFF")  // 白
                )
            }
            8 -> {
                // R8 黄金跃迁：#FFD700 / #443300
                Pair(
                    android.graphics.Color.parseColor("#FFD700"), // 黄金跃迁
                    android.graphics.Color.parseColor("#443300")  // 土黄
                )
            }
            9-> {
                // R9 电子蓝跃迁：#0022FF / #FFFFFF
                Pair(
                    android.graphics.Color.parseColor("#0022FF"), // 电子蓝跃迁
                    android.graphics.Color.parseColor("#FFFFFF")  // 白 白色
                )
            }
            else -> {
                // 默认配色
                Pair(
                    android.graphics.Color.parseColor("#000000"), // 纯黑
                    android.graphics.Color.parseColor("#FFFFFF")  // 白 白色
                )
            }
        }
    }

    /**
     * Reports the size of the current snapshot, which submit replaces.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Must run on the main thread, because dispatchUpdatesTo notifies the RecyclerView directly
     * and calculateDiff runs synchronously on the caller's thread.
     */
    fun submit(list: List<RankItem>) {
        // 使用快照比较，避免清空 items 时影响传入的列表
        val oldList = items.toList()
        // Copying the input means later edits to the caller's list do not reach items or the diff.
        val newList = list.toList()

        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size
            override fun getNewListSize(): Int = newList.size
            
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // A row's identity is userId, op and rank together. A user moving from rank 3 to
                // rank 2 is therefore treated as one removal and one insertion, not as a change or
                // a move.
                return oldList[oldItemPosition].userId == newList[newItemPosition].userId &&
                       oldList[oldItemPosition].op == newList[newItemPosition].op &&
                       oldList[oldItemPosition].rank == newList[newItemPosition].rank
            }
            
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Data class equality compares all ten fields, so any changed count or text
                // triggers a rebind of that row.
                return oldList[oldItemPosition] == newList[newItemPosition]
            }
        }
        
        // Move detection is on by default, so identical rows that only shift position are reported
        // as moves.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        
        // items is replaced after the diff is computed and before dispatch, so the notifications
        // see the new size and contents.
        items.clear()
        items.addAll(newList)
        
        diffResult.dispatchUpdatesTo(this)
    }
}
