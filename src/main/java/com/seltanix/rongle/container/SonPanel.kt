/*
 * Opens a right-side overlay panel whose body is chosen by a text key. showPanel builds the
 * dialog, sets the title, inflates the layout picked by layoutForKey into a ViewStub, and hands
 * the inflated view to bindContentIfNeeded. That dispatcher wires one of three sections. The
 * invite section reads a locally stored profile record for an existing code, offers a generate
 * button when none is found, and submits a typed code. The ranking pager keeps its tabs in step
 * with a ViewPager2 and loads each page lazily, and the share history list loads through
 * ProfileApi behind an overlay.
 */
package com.seltanix.rongle.container

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager

import com.google.android.material.card.MaterialCardView
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.ShareHistoryAdapter
import com.seltanix.rongle.fragment.profile.ProfileApi
import com.seltanix.rongle.fragment.profile.viewmodel.viewpage.RankingPagerAdapter
import com.seltanix.rongle.util.EnigmaMage
import com.seltanix.rongle.widget.TagTabLayout

import org.json.JSONObject

object SonPanel {

    /**
     * The key is both the visible title and the selector for the body layout and its binder, so
     * callers must pass one of the strings matched in layoutForKey and bindContentIfNeeded to get
     * live content.
     */
    fun showPanel(activity: FragmentActivity, key: String) {
        val host = activity
        TipsDialogBuilder(host)
            .setTipsCardRadius(20)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(0, 0, 0, 0)
            .setBackgroundDimAmount(0.4f)
            .setRightTranslateOnlyEnabled(true)
            .setRightSmoothDuration(300L, 300L)
            .setView(R.layout.function_panel) { root ->
                root.findViewById<TextView>(R.id.title)?.text = key
                root.findViewById<View>(R.id.iv_end)?.setOnClickListener {
                    TipsOverlayManager.dismiss()
                }
                // If the panel layout has no stub, the panel still opens with only its title and
                // close button.
                val stub = root.findViewById<ViewStub>(R.id.vs_content) ?: return@setView
                val layoutRes = layoutForKey(key)
                if (layoutRes == 0) {
                    Toast.makeText(host, "敬请期待", Toast.LENGTH_SHORT).show()
                    return@setView
                }
                stub.layoutResource = layoutRes
                // An inflation failure is swallowed and leaves the body empty instead of crashing
                // the panel.
                val content = try { stub.inflate() } catch (e: Exception) { null } ?: return@setView
                // Binding runs on the inflated content view, not the panel root, so the ids the
                // binders look up must live in the content layouts.
                bindContentIfNeeded(host, key, content)
            }
            .setUseCardBottomPadding(true)
            .setPosition(TipsDialogPosition.RIGHT)
            .setRightSwipeDismissDisabled(true)
            .show()
    }

    /**
     * Unknown keys fall back to the laboratory layout instead of failing.
     */
    private fun layoutForKey(key: String): Int {
        return when (key) {
            "实验室" -> R.layout.inc_laboratory
            "好友" -> R.layout.inc_friends
            "排行榜" -> R.layout.inc_rankin
            "分享记录" -> R.layout.inc_share
            "邀请好友" -> R.layout.inc_invite
            else -> R.layout.inc_laboratory
        }
    }

    /**
     * Keys without a branch here, such as those mapped to the laboratory and friends layouts, show
     * only their static layout.
     */
    private fun bindContentIfNeeded(host: Context, key: String, root: View) {
        when (key) {
            "排行榜" -> bindRankingIfNeeded(root)
            "分享记录" -> bindShareHistoryIfNeeded(host, root)
            "邀请好友" -> bindInviteIfNeeded(host, root)
        }
    }

    /**
     * Wires the invite section in three parts: it shows a locally known code with a copy action,
     * offers a generate button when no code is known, and submits a code typed by the user.
     */
    private fun bindInviteIfNeeded(host: Context, root: View) {
        val tvCode = root.findViewById<TextView?>(R.id.invite_code)
        val tvCopy = root.findViewById<TextView?>(R.id.tv_copy_invite)
        val btnGenerate = root.findViewById<MaterialCardView?>(R.id.btn_generate)
        val etInvite = root.findViewById<EditText?>(R.id.et_invite)
        val btnNext = root.findViewById<MaterialCardView?>(R.id.btn_next)
        // Every view is looked up as nullable, so layouts missing some of them still work; binding
        // stops only when both the code label and the generate button are absent.
        if (tvCode == null && btnGenerate == null) return

        // Anything thrown while reading, decrypting or parsing the stored record, and any missing
        // field, yields an empty string, so the UI takes the no-code branch instead of crashing.
        val localInviteCode = runCatching {
            val sp = host.getSharedPreferences("profile_config", Context.MODE_PRIVATE)
            val raw = sp.getString("raw", null) ?: return@runCatching ""
            val decrypted = EnigmaMage.decrypt(raw)
            if (decrypted.isNullOrEmpty()) return@runCatching ""
            val root = JSONObject(decrypted)
            val status = root.optInt("status", -1)
            // The code is used only from a record saved with status 200; a stored status of 401,
            // for example, gives an empty code.
            if (status != 200) return@runCatching ""
            val daten = root.optJSONObject("daten") ?: return@runCatching ""
            val user = daten.optJSONObject("user") ?: return@runCatching ""
            // isNull is checked first because optString turns a JSON null into the text "null";
            // the takeIf below also rejects a literal "null" in any letter case and values that
            // are blank after trimming.
            val code = if (user.isNull("invite_code")) null else user.optString("invite_code", null)
            code?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: ""
        }.getOrNull().orEmpty()

        // A blank code shows a prompt placeholder instead of an empty label.
        tvCode?.text = localInviteCode.ifBlank { "请先获取邀请码" }
        if (localInviteCode.isNotBlank()) {
            tvCopy?.visibility = View.VISIBLE
            tvCopy?.setOnClickListener {
                // The listener copies the code captured at bind time; if the clipboard service
                // cannot be obtained, the tap does nothing.
                val cm = host.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return@setOnClickListener
                cm.setPrimaryClip(ClipData.newPlainText("invite_code", localInviteCode))
                Toast.makeText(host, "已复制", Toast.LENGTH_SHORT).show()
            }
        } else {
            tvCopy?.visibility = View.GONE
        }

        // With no code, the generate button is forced to 45 dp so it shows; on success it is
        // collapsed to height 0, which hides it again.
        if (localInviteCode.isBlank()) {
            val p = btnGenerate?.layoutParams
            if (p != null) {
                p.height = dpToPx(45, host)
                btnGenerate?.layoutParams = p
            }

            btnGenerate?.setOnClickListener {
                // InviteManager needs a FragmentActivity, so a host that is only a plain Context
                // stops here with an error toast.
                val activity = host as? FragmentActivity ?: run {
                    Toast.makeText(host, "页面异常", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // On success the label, the copy action and the button height are updated in
                // place, and the copy listener is replaced with one that copies the newly issued
                // code.
                InviteManager.requestInviteCode(
                    context = host,
                    activity = activity,
                    onSuccess = { inviteCode, rawResp ->
                        Log.d("SonPanelInvite", "userhub/invite resp=${rawResp}")
                        tvCode?.text = inviteCode
                        tvCopy?.visibility = View.VISIBLE
                        tvCopy?.setOnClickListener {
                            val cm = host.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return@setOnClickListener
                            cm.setPrimaryClip(ClipData.newPlainText("invite_code", inviteCode))
                            Toast.makeText(host, "已复制", Toast.LENGTH_SHORT).show()
                        }
                        val p = btnGenerate?.layoutParams
                        if (p != null) {
                            p.height = 0
                            btnGenerate?.layoutParams = p
                        }
                    },
                    onFailure = { msg, raw ->
                        Toast.makeText(host, msg, Toast.LENGTH_SHORT).show()
                        if (!raw.isNullOrEmpty()) {
                            Log.d("SonPanelInvite", "userhub/invite resp=${raw}")
                        }
                    }
                )
            }
        }

        // Submitting works whether or not a code is already known; an entry that is empty after
        // trimming is rejected before any request is made.
        btnNext?.setOnClickListener {
            val code = etInvite?.text?.toString()?.trim().orEmpty()
            if (code.isEmpty()) {
                Toast.makeText(host, "请输入邀请码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val activity = host as? FragmentActivity ?: run {
                Toast.makeText(host, "页面异常", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A completed submit is only logged; no view in the panel changes.
            InviteManager.submitInviteCode(
                context = host,
                activity = activity,
                inviteCode = code,
                onComplete = { resp -> Log.d("SonPanelInvite", "userhub/invite op=1 resp=${resp}") },
                onFailure = { msg -> Toast.makeText(host, msg, Toast.LENGTH_SHORT).show() }
            )
        }
    }

    /**
     * The result is truncated toward zero: 45 dp at density 2.75 gives 123.75, so 123 px.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * If either view is missing, binding stops silently.
     */
    private fun bindRankingIfNeeded(root: View) {
        val tagTabLayout = root.findViewById<TagTabLayout>(R.id.tagTabLayoutProfile) ?: return
        val viewPager = root.findViewById<ViewPager2>(R.id.vpRank) ?: return

        // Tab order defines the page indices: the same list feeds the tab strip and the pager
        // adapter, and onPageSelected maps indices 0 to 4 to loaders in this order, so reordering
        // the tabs means updating that when block too.
        val tabs = listOf(
            TagTabLayout.TabItem(R.drawable.bm_a0, "赞助"),
            TagTabLayout.TabItem(R.drawable.bm_a5, "等级"),
            TagTabLayout.TabItem(R.drawable.bm_a3, "听歌时长"),
            TagTabLayout.TabItem(R.drawable.bm_a1, "听歌数量"),
            TagTabLayout.TabItem(R.drawable.bm_a1, "乐动力"),
        )

        tagTabLayout.setAlignment(TagTabLayout.Alignment.LEFT)
        tagTabLayout.setTabs(tabs, 0)

        val adapter = RankingPagerAdapter(tabs)
        viewPager.adapter = adapter
        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1
        // Disable ViewPager2 RecyclerView's over-scroll edge effect
        (viewPager.getChildAt(0))?.let { rv ->
            rv.overScrollMode = View.OVER_SCROLL_NEVER
        }

        // 延迟加载初始页（第 0 页）
        root.postDelayed({ adapter.loadSponsorWithOverlay() }, 300)

        // Tab taps drive the pager, and the page callback below drives the tab strip back, so the
        // two stay in sync from either side.
        tagTabLayout.setOnTabSelectedListener { index -> viewPager.currentItem = index }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // The scroll offset is forwarded so the tab strip can track the drag between
                // pages.
                tagTabLayout.onPageScrolled(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tagTabLayout.selectTab(position, smooth = true)
                // 切换页面后延迟刷新对应榜单
                root.postDelayed({
                    // A page reloads every time it is selected, 150 ms after selection; positions
                    // outside 0 to 4 load nothing.
                    when (position) {
                        0 -> adapter.loadSponsorWithOverlay()
                        1 -> adapter.loadLevelWithOverlay()
                        2 -> adapter.loadListenDurationWithOverlay()
                        3 -> adapter.loadListenCountWithOverlay()
                        4 -> adapter.loadTotalEnergyWithOverlay()
                    }
                }, 150L)
            }
        })
    }

    /**
     * Shows a loading overlay, fetches grouped share history through ProfileApi, and submits the
     * groups to a fresh adapter.
     */
    private fun bindShareHistoryIfNeeded(host: Context, root: View) {
        val recyclerView = root.findViewById<RecyclerView?>(R.id.rv_share_history)
        val loadingOverlay = root.findViewById<View?>(R.id.share_history_loading_overlay)
        // Without the list, the overlay is hidden so it cannot stay stuck on screen.
        if (recyclerView == null) {
            loadingOverlay?.visibility = View.GONE
            return
        }
        // A layout manager already set by the layout is kept; only a missing one is replaced with
        // a vertical LinearLayoutManager.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(host)
        }
        val adapter = ShareHistoryAdapter()
        recyclerView.adapter = adapter

        loadingOverlay?.visibility = View.VISIBLE
        // The overlay is hidden only inside this callback, so if it never fires, the overlay stays
        // visible.
        ProfileApi.loadShareHistory(host) { groups ->
            adapter.submitData(groups)
            loadingOverlay?.visibility = View.GONE
        }
    }
}
