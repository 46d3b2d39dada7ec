/*
 * Loads a lyric text file named by the launching intent into an editor. A save button is shown
 * only while the text differs from the last loaded or saved content. Saving or leaving with
 * unsaved edits asks for confirmation first. Saving writes the whole text back, updates that
 * baseline, sends a broadcast when route and song id were given, and closes the screen. A missing
 * path or editor view ends the activity at once.
 */
package com.seltanix.rongle.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import bm.ui.overlay.TipsDialogBuilder
import bm.ui.overlay.TipsDialogPosition
import bm.ui.overlay.TipsOverlayManager
import com.seltanix.rongle.BaseActivity
import com.seltanix.rongle.R
import java.io.File

/**
 * 歌词编辑 Activity。
 */
class LyricEditorActivity : BaseActivity() {

    /**
     * Path of the file being edited, taken from the intent; saving writes back to the same path.
     */
    private var lyricPath: String? = null
    private var editText: EditText? = null
    private var btnSave: CardView? = null
    /**
     * Baseline for change detection: the text read at startup, replaced after each successful
     * write.
     */
    private var originalLyricText: String = ""
    /**
     * route and songId are used only as extras of the saved broadcast.
     */
    private var route: String? = null
    private var songId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lrc_editor)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val title = intent.getStringExtra(EXTRA_TITLE)
        if (!title.isNullOrEmpty() && tvTitle != null) {
            tvTitle.text = title
        }

        lyricPath = intent.getStringExtra(EXTRA_LYRIC_PATH)
        route = intent.getStringExtra(EXTRA_ROUTE)
        songId = intent.getStringExtra(EXTRA_SONG_ID)
        editText = findViewById(R.id.et_lyric)

        if (lyricPath.isNullOrEmpty() || editText == null) {
            Toast.makeText(this, "无法打开歌词编辑", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // A file that does not exist, or is a directory, opens as empty text, and a read error
        // does the same after logging.
        val file = File(lyricPath!!)
        val text = try {
            if (file.exists() && file.isFile) {
                // readText defaults to UTF-8, matching writeText in doSave.
                file.readText()
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e("LyricEditor", "read lyric file error: ${e.message}", e)
            ""
        }
        originalLyricText = text
        editText?.setText(text)

        btnSave = findViewById(R.id.btn_save)
        // 初始隐藏保存按钮，内容修改后才显示
        btnSave?.visibility = View.GONE
        btnSave?.setOnClickListener {
            saveIfNeeded(confirm = true)
        }

        // Added after setText, so loading the text does not trigger it; the explicit call below
        // sets the initial button state.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSaveButtonVisibility()
            }
        })

        // 首次加载时，按当前内容是否有修改来决定一次保存按钮显示状态
        updateSaveButtonVisibility()

        // 处理返回手势：已修改时弹出提示确认
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is registered enabled, so it always intercepts back. Unchanged text
            // finishes directly; otherwise a dialog asks before discarding the edits.
            override fun handleOnBackPressed() {
                if (!hasChanges()) {
                    finish()
                    return
                }
                TipsDialogBuilder(this@LyricEditorActivity)
                    .setTitle("保存提示")
                    .setMessage("歌词已修改，确定不保存直接退出吗？")
                    .setPosition(TipsDialogPosition.BOTTOM)
                    .setIconVisible(true)
                    .setCancelTextColor(ContextCompat.getColor(this@LyricEditorActivity, R.color.t_0))
                    .setConfirmBackgroundDrawable(
                        ContextCompat.getDrawable(
                            this@LyricEditorActivity,
                            R.drawable.btn_confirm
                        )
                    )
                    .setNegativeButton("取消") {
                        TipsOverlayManager.dismiss()
                    }
                    .setPositiveButton("确定退出") {
                        TipsOverlayManager.dismiss()
                        finish()
                    }
                    .show()
            }
        })
    }

    /** 判断当前编辑内容是否相对于原始内容有修改 */
    private fun hasChanges(): Boolean {
        // A null editor or null text counts as an empty string.
        val current = editText?.text?.toString() ?: ""
        return current != originalLyricText
    }

    /** 根据是否有修改，更新保存按钮的可见性 */
    private fun updateSaveButtonVisibility() {
        val show = hasChanges()
        btnSave?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * 尝试保存歌词修改。
     *
     * @param confirm 是否先弹出确认对话框。
     */
    private fun saveIfNeeded(confirm: Boolean) {
        val path = lyricPath
        val edit = editText
        if (path.isNullOrEmpty() || edit == null) {
            Toast.makeText(this, "无法确定歌词文件路径，保存失败", Toast.LENGTH_SHORT).show()
            return
        }

        val newText = edit.text?.toString() ?: ""
        // Unchanged text is never written.
        if (newText == originalLyricText) {
            Toast.makeText(this, "歌词未修改，无需保存", Toast.LENGTH_SHORT).show()
            return
        }

        // Wrapped in a lambda so the same steps run either directly or from the confirm dialog's
        // positive button.
        val doSave = {
            try {
                val file = File(path)
                // Missing parent folders are created, then the whole file is overwritten.
                file.parentFile?.mkdirs()
                file.writeText(newText)
                originalLyricText = newText
                updateSaveButtonVisibility()

                // 广播歌词已保存
                val r = route
                val id = songId
                // Sent only when both extras were supplied, so receivers can use the route and
                // song id to find the lyric that changed.
                if (!r.isNullOrEmpty() && !id.isNullOrEmpty()) {
                    sendBroadcast(
                        Intent(ACTION_LYRIC_SAVED)
                            .putExtra(EXTRA_ROUTE, r)
                            .putExtra(EXTRA_SONG_ID, id)
                    )
                }

                Toast.makeText(this, "歌词已保存", Toast.LENGTH_SHORT).show()
                // finish() follows the toast, so a successful save always closes the editor.
                finish()
            } catch (e: Exception) {
                // On failure the baseline is unchanged, the save button stays visible and the
                // screen stays open for another try.
                Log.e("LyricEditor", "write lyric file error: ${e.message}", e)
                Toast.makeText(this, "保存失败，稍后重试", Toast.LENGTH_SHORT).show()
            }
        }

        if (!confirm) {
            doSave()
            return
        }

        TipsDialogBuilder(this)
            .setTitle("保存歌词")
            .setMessage("确定要保存对当前歌词的修改吗？")
            .setPosition(TipsDialogPosition.BOTTOM)
            .setIconVisible(true)
            .setCancelTextColor(ContextCompat.getColor(this, R.color.t_0))
            .setConfirmBackgroundDrawable(
                ContextCompat.getDrawable(this, R.drawable.btn_confirm)
            )
            .setNegativeButton("取消") {
                TipsOverlayManager.dismiss()
            }
            .setPositiveButton("确定保存") {
                TipsOverlayManager.dismiss()
                doSave()
            }
            .show()
    }

    /**
     * Intent keys shared by callers that launch this screen and by receivers of the saved
     * broadcast.
     */
    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_LYRIC_PATH = "extra_lyric_path"
        const val EXTRA_ROUTE = "extra_route"
        const val EXTRA_SONG_ID = "extra_song_id"

        /** 歌词保存成功后广播的 action */
        const val ACTION_LYRIC_SAVED = "com.seltanix.rongle.action.LYRIC_SAVED"
    }
}
