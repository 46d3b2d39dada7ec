/*
 * Builds a bottom-positioned tips panel that holds a playlist creation form, then sends the create
 * request in a coroutine. show() inflates the form into the panel's ViewStub and wires up length
 * counters, focus-driven divider colours and a three-way privacy tab. On Create it validates the
 * trimmed name, calls TipsOverlayManager.dismiss(), shows the shared loading dialog and launches
 * PlayListHelper.createPlaylist. The privacy choice lives as a string in the panel's closure and
 * becomes a numeric status only on submit. The coroutine's completion handler always releases the
 * loading dialog kept in the object's single field.
 */
package com.seltanix.rongle.container

import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.seltanix.rongle.R
import com.seltanix.rongle.kioem.PlayListHelper
import com.seltanix.rongle.widget.TagTabLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CreatePlaylistPanel {

    /**
     * Shared across every show of the panel. It stays null until a click on Create, and is
     * dismissed and reset to null when that create request finishes or is cancelled.
     */
    private var sendingDialog: Dialog? = null


    /**
     * Opens the panel for a fragment that must be attached and must have a live view. The view
     * lifecycle scope is read only when Create is clicked, and any exception it throws there is
     * caught by the catch block below.
     */
    fun show(host: Fragment) {
        // requireContext() throws on a detached fragment, so returning early here avoids the
        // crash.
        if (!host.isAdded) return
        val context = host.requireContext()

        TipsDialogBuilder(context)
            .setTipsCardRadius(25)
            .setTipsStrokeWidth(0)
            .setLayoutMargin(0,40,0,0)
            .setView(R.layout.father_dialog_ui) { view ->
                val rootView = view.findViewById<ViewStub>(R.id.vs)
                // The layout must be set before inflate(). The returned view, not the stub, is the
                // root for every form lookup below.
                rootView.layoutResource = R.layout.create_playlist
                val mContext = rootView.inflate()

                val cardView = view.findViewById<MaterialCardView>(R.id.card_main)
                // Example: at density 2.75, 20dp becomes 55px. Rounded top corners and square
                // bottom corners fit a panel pinned to the bottom edge.
                val topLeftPx = dpToPx(20f, view.context)
                val topRightPx = dpToPx(20f, view.context)
                val bottomRightPx = dpToPx(0f, view.context)
                val bottomLeftPx = dpToPx(0f, view.context)

                // If the layout has no card_main, the corner styling is skipped and the card keeps
                // its default shape.
                cardView?.let { card ->
                    val builder = card.shapeAppearanceModel.toBuilder()
                    builder.setTopLeftCorner(CornerFamily.ROUNDED, topLeftPx)
                    builder.setTopRightCorner(CornerFamily.ROUNDED, topRightPx)
                    builder.setBottomRightCorner(CornerFamily.ROUNDED, bottomRightPx)
                    builder.setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftPx)
                    card.shapeAppearanceModel = builder.build()
                }


                // Starts as PUBLIC to match the initial tab index 0 passed to setTabs.
                var selectedPrivacy = "PUBLIC"
                val tabPrivacy = mContext.findViewById<TagTabLayout>(R.id.tab_privacy)
                tabPrivacy.setAlignment(TagTabLayout.Alignment.RIGHT)
                tabPrivacy.setTabs(
                    listOf(
                        TagTabLayout.TabItem(R.drawable.iv_public,"公开"),
                        TagTabLayout.TabItem(R.drawable.iv_friends,"共享"),
                        TagTabLayout.TabItem(R.drawable.iv_lock,"私密"),
                    ),
                    0
                )
                // Tab indices follow the list order: 0 public, 1 friends, 2 private. Any other
                // index falls back to PUBLIC.
                tabPrivacy.setOnTabSelectedListener { index ->
                    selectedPrivacy = when (index) {
                        2 -> "PRIVATE"
                        1 -> "FRIENDS"
                        else -> "PUBLIC"
                    }
                }


                val inputName = mContext.findViewById<EditText>(R.id.input_name)
                val inputDesc = mContext.findViewById<EditText>(R.id.input_desc)
                val counterName = mContext.findViewById<TextView>(R.id.counter_name)
                val counterDesc = mContext.findViewById<TextView>(R.id.counter_desc)
                val dividerName = mContext.findViewById<View>(R.id.divider_name)
                val dividerDesc = mContext.findViewById<View>(R.id.divider_desc)
                val btnCreate = mContext.findViewById<TextView>(R.id.btn_create)

                val nameMax = 30
                val descMax = 80
                // LengthFilter caps typed and pasted text, so the counters never really exceed the
                // maximum. Their clamp only guards against a longer value.
                inputName.filters = arrayOf(InputFilter.LengthFilter(nameMax))
                inputDesc.filters = arrayOf(InputFilter.LengthFilter(descMax))

                fun updateCounterName(seq: CharSequence?) {
                    val count = seq?.length ?: 0
                    // Example: "ab" shows "2/30". A null sequence counts as 0, so an empty field
                    // shows "0/30".
                    counterName.text = "${if (count > nameMax) nameMax else count}/${nameMax}"
                }
                fun updateCounterDesc(seq: CharSequence?) {
                    val count = seq?.length ?: 0
                    counterDesc.text = "${if (count > descMax) descMax else count}/${descMax}"
                }
                // Fills the counters once for any text already present, because the watchers fire
                // only on later changes.
                updateCounterName(inputName.text)
                updateCounterDesc(inputDesc.text)
                inputName.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        updateCounterName(s)
                    }
                    override fun afterTextChanged(s: android.text.Editable?) {}
                })
                inputDesc.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        updateCounterDesc(s)
                    }
                    override fun afterTextChanged(s: android.text.Editable?) {}
                })


                // The focused field's divider gets translucent_0 and every other divider gets the
                // point colour. Passing null therefore gives both dividers the point colour.
                fun updateDividers(focused: View?) {
                    val dim = ContextCompat.getColor(context, R.color.translucent_0)
                    val accent = ContextCompat.getColor(context, R.color.point)
                    dividerName.setBackgroundColor(if (focused === inputName) dim else accent)
                    dividerDesc.setBackgroundColor(if (focused === inputDesc) dim else accent)
                }
                inputName.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) updateDividers(inputName) else updateDividers(null) }
                inputDesc.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) updateDividers(inputDesc) else updateDividers(null) }
                // Sets the starting colours from whichever field already holds focus, since focus
                // listeners only fire on changes.
                updateDividers(if (inputName.hasFocus()) inputName else if (inputDesc.hasFocus()) inputDesc else null)

                btnCreate.setOnClickListener {
                    // The name is trimmed before the check, so " a " becomes "a" with length 1 and
                    // is rejected. The description may be empty.
                    val playName = inputName.text?.toString()?.trim().orEmpty()
                    val playDesc = inputDesc.text?.toString()?.trim().orEmpty()
                    if (playName.length < 2) {
                        Toast.makeText(context, "歌单名称不少于 2 个字", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    try {
                        TipsOverlayManager.dismiss()
                        // A dialog left over from an earlier click is reused, while a fresh one is
                        // built from this panel's context. The dialog is non-cancelable, so only
                        // the completion handler removes it.
                        if (sendingDialog == null) {
                            val dv = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null)
                            dv.findViewById<TextView>(R.id.tv_title).text = "创建歌单中，请稍候…"
                            sendingDialog = MaterialAlertDialogBuilder(context)
                                .setView(dv)
                                .setCancelable(false)
                                .create()
                        }
                        sendingDialog?.show()
                        // A transparent window background leaves only the loading layout visible.
                        // Example: 150dp at density 3 gives a 450px square, and toInt() drops any
                        // fraction.
                        sendingDialog?.window?.let { w ->
                            w.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                            val size = dpToPx(150f, context).toInt()
                            w.setLayout(size, size)
                        }
                        // Server-side status codes: 0 private, 2 friends, 1 public
                        val playStatus = when (selectedPrivacy) {
                            "PRIVATE" -> 0
                            "FRIENDS" -> 2
                            else -> 1
                        }

                        // Scoped to the host's view lifecycle, so destroying the view cancels the
                        // request. invokeOnCompletion still runs in that case.
                        host.viewLifecycleOwner.lifecycleScope.launch {
                            // Both the name length and the status were worked out before launch,
                            // so the request only sees values that passed the checks. Example:
                            // choosing the second tab sends status 2.
                            val result = PlayListHelper.createPlaylist(
                                ctx = context,
                                name = playName,
                                status = playStatus,
                                description = playDesc,
                                source = "Rongle"
                            )

                            when (result) {
                                is PlayListHelper.ApiResult.Success -> {
                                    // The dialog closes one second after success, when the
                                    // request finishes, while the host's view is still alive.
                                    delay(1000)
                                    // The context is the one captured when the panel opened. The
                                    // toast runs only if the delay finished without the scope
                                    // being cancelled.
                                    Toast.makeText(context, "创建歌单成功", Toast.LENGTH_SHORT).show()
                                }
                                is PlayListHelper.ApiResult.Error -> {
                                    // On error the dialog is dismissed and released when the
                                    // request finishes, so the next attempt builds a new one.
                                    if (result.status == 401){
                                        // A 401 status gets its own not-logged-in message instead
                                        // of the server text.
                                        Toast.makeText(context, "未登录，无法创建歌单", Toast.LENGTH_SHORT).show()
                                    }else {
                                        // Falls back to the generic failure text when the error
                                        // carries no message.
                                        Toast.makeText(context, result.message ?: "创建歌单失败", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }.invokeOnCompletion {
                            // Success, error and cancel all close the dialog here. A destroyed activity has
                            // already removed the dialog's window; dismiss() would throw.
                            if ((context as? android.app.Activity)?.isDestroyed != true) sendingDialog?.dismiss()
                            // Cleared unconditionally, so the next Create click builds a new
                            // dialog bound to that click's context.
                            sendingDialog = null
                        }
                    } catch (e: Exception) {
                        // An exception from dismissing the panel, building or showing the dialog,
                        // or launching is logged under PlaylistCreate and swallowed. The user gets
                        // no toast for it.
                        Log.e("PlaylistCreate","Exception: ${e.message}")
                    }
                }
            }
            .setPosition(TipsDialogPosition.BOTTOM)
            .show()

    }

    /**
     * Multiplies by the display density to get pixels, without rounding. Callers that need an int
     * size must convert the result themselves.
     */
    private fun dpToPx(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }
}
