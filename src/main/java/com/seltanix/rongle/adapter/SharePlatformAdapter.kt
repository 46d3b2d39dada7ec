/*
 * Shows a fixed list of share targets, and for the first one only, registers the current playlist
 * with the server and copies a share link to the clipboard. A click reads stored credentials from
 * the sponsor_config preferences and passes them through EnigmaMage.decrypt. It stops silently if
 * any value is missing or the playlist is null. It then posts the playlist fields as JSON inside a
 * form to the sharelog endpoint through OkHttp. On a 200 status with a non-empty share_code, the
 * callback builds the rendering URL, puts a message containing it on the clipboard and shows a
 * toast on the main thread.
 */
package com.seltanix.rongle.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.seltanix.rongle.R
import com.seltanix.rongle.fragment.home.RecommendPlaylistItem
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.EnigmaMage

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class SharePlatformAdapter(
    private val context: Context,
    private val playlistItem: RecommendPlaylistItem?,   // 歌单数据
    private val getPlaylistCountText: () -> String,     // 拿“共xx首”的文字
    private val route: String
) :
    RecyclerView.Adapter<SharePlatformAdapter.SharePlatformViewHolder>() {

    // 分享平台列表
    private val items = listOf(
        SharePlatform(R.drawable.link, "复制链接"),
        SharePlatform(R.drawable.ic_wx, "微信好友"),
        SharePlatform(R.drawable.ic_pyq, "朋友圈"),
        SharePlatform(R.drawable.ic_qq, "QQ好友"),
        SharePlatform(R.drawable.ic_qq_0, "QQ空间")
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharePlatformViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_share_platform, parent, false)
        return SharePlatformViewHolder(view)
    }

    override fun onBindViewHolder(holder: SharePlatformViewHolder, position: Int) {
        val item = items[position]

        holder.iconView.setImageResource(item.iconRes)
        holder.nameView.text = item.name

        // Only the first entry, 复制链接, is wired. The others get a null listener so that a recycled
        // holder does not keep position 0's click handler.
        if (position == 0) {
            holder.itemView.setOnClickListener {
                sendPlaylistShareData()
            }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int = items.size

    private fun sendPlaylistShareData() {
        val sp = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
        val encryptedId = sp.getString("id", null)
        val encryptedToken = sp.getString("token", null)

        // Missing or empty stored values end the click with no feedback to the user.
        if (encryptedId.isNullOrEmpty() || encryptedToken.isNullOrEmpty()) {
            return
        }

        val userId = EnigmaMage.decrypt(encryptedId)
        val token = EnigmaMage.decrypt(encryptedToken)

        // The same silent exit happens when decryption yields an empty string.
        if (userId.isEmpty() || token.isEmpty()) {
            return
        }

        val item = playlistItem ?: return

        // 基本字段
        val pId = item.id ?: ""
        val pName = item.name ?: ""
        val pCover = item.img ?: ""
        // Takes the first run of digits from the count text, so 共25首 gives 25, and text with no
        // digits gives 0.
        val pCount = getPlaylistCountText().let { raw ->
            Regex("\\d+").find(raw)?.value ?: "0"
        }

        val json = JSONObject().apply {
            put("P_id", pId)
            put("P_name", pName)
            put("P_cover", pCover)
            put("P_count", pCount)
            put("P_route", route)
        }

        val url = ApiConfig.requestLink("utilnex/share/sharelog")
        val client = OkHttpClient()

        // op 0 and type playlist are fixed values, and all playlist fields travel as one JSON
        // string in the json field.
        val formBody = FormBody.Builder()
            .add("op", "0")
            .add("user_id", userId)
            .add("type", "playlist")
            .add("json", json.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()

        // enqueue returns at once, and these callbacks run on an OkHttp worker thread rather than
        // the main thread.
        client.newCall(request).enqueue(object : Callback {
            // Network failures are only logged, and the user sees nothing.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SharePlatformAdapter", "sendPlaylistShareData onFailure: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body becomes an empty string, which JSONObject rejects, and the catch
                // below then logs that error.
                val body = response.body?.string().orEmpty()
                Log.d("SharePlatformAdapter", "sendPlaylistShareData new api response: $body")

                try {
                    val jsonRoot = JSONObject(body)
                    val status = jsonRoot.optInt("status", -1)
                    // Any status other than 200, or a missing daten object or share_code, ends the
                    // callback silently.
                    if (status != 200) return

                    val dataObj = jsonRoot.optJSONObject("daten") ?: return
                    val shareCode = dataObj.optString("share_code", "")
                    if (shareCode.isEmpty()) return

                    // 用 share_code 拼出分享链接并复制到剪贴板
                    val dataUrl = ApiConfig.requestLink("utilnex/share/rendering?p_id=$shareCode")
                    val appName = context.getString(R.string.app_name)
                    // Falls back to 这个歌单 when the playlist has no name.
                    val playlistName = playlistItem?.name ?: "这个歌单"
                    val text = "我在 $appName 发现了一个歌单《$playlistName》，一起来听：\n$dataUrl"

                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(
                        ClipData.newPlainText("share_link", text)
                    )

                    // The toast has to be shown on the main thread, so it is posted to the main
                    // looper from this worker thread.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    Log.e(
                        "SharePlatformAdapter",
                        "parse share_code from sharelog response error: ${e.message}"
                    )
                }
            }
        })
    }

    class SharePlatformViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
    }
}
