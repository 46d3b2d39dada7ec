/*
 * Shows a fixed row of five share targets; tapping the first saves a PNG snapshot of targetView
 * under the public Pictures folder, and tapping any other only shows a toast. The click listener
 * picks the action by position and routes the save through the optional onBeforeSave hook.
 * saveViewToGallery then draws the view into a bitmap, writes the file and asks the media scanner
 * to index it.
 */
package com.seltanix.rongle.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.seltanix.rongle.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onBeforeSave receives the save action instead of running beside it, so the caller decides when,
 * or whether, the snapshot is taken.
 */
class SongShareAdapter(
        private val context: Context,
        private val targetView: View,
        private val onBeforeSave: ((() -> Unit) -> Unit)? = null
) : RecyclerView.Adapter<SongShareAdapter.SongShareViewHolder>() {

    /**
     * Order matters: the click handler treats index 0 as the local-save entry.
     */
    private val items = listOf(
        SongShareItem(R.drawable.download, "保存本地"),
        SongShareItem(R.drawable.ic_wx, "微信好友"),
        SongShareItem(R.drawable.ic_pyq, "朋友圈"),
        SongShareItem(R.drawable.ic_qq, "QQ好友"),
        SongShareItem(R.drawable.ic_qq_0, "QQ空间")
    )

    class SongShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongShareViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_share_platform, parent, false)
        return SongShareViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongShareViewHolder, position: Int) {
        val item = items[position]
        holder.iconView.setImageResource(item.iconRes)
        holder.nameView.text = item.name

        holder.itemView.setOnClickListener {
            // position is the value captured when this row was bound, not re-read at click time.
            when (position) {
                0 -> {
                    // 保存本地：先执行回调，然后保存
                    val saveAction = { saveViewToGallery(targetView) }
                    if (onBeforeSave != null) {
                        // 有回调，先执行回调
                        onBeforeSave.invoke(saveAction)
                    } else {
                        // 没有回调，直接保存
                        saveAction()
                    }
                }
                else -> Toast.makeText(context, "等待开发...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /** 将传入的View截图并保存到相册 */
    private fun saveViewToGallery(view: View) {
        // 检查View是否已布局完成
        if (view.width <= 0 || view.height <= 0) {
            // Bitmap.createBitmap throws on a zero width or height, so a view that is not laid out
            // yet is turned away here.
            Toast.makeText(context, "视图尚未布局完成，稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // 1. 截图Bitmap
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
            // RGB_565 has no alpha channel, so transparent parts of the view are not kept; draw
            // renders the view at its current size into the bitmap.
            val canvas = Canvas(bitmap)
            view.draw(canvas)

            // 2. 保存路径
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val sponsorDir = File(picturesDir, "RongleMusic")
            // If the folder cannot be created, opening the stream below throws and the catch block
            // reports it.
            if (!sponsorDir.exists()) sponsorDir.mkdirs()

            // 3. 生成文件名（避免重复）
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The stamp has one-second resolution, so each name is sponsor followed by
            // yyyyMMdd_HHmmss and .png.
            val fileName = "sponsor$timeStamp.png"
            val file = File(sponsorDir, fileName)

            // 4. 保存Bitmap
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos)
                // PNG is lossless, so the quality value 50 does not change the output.
                fos.flush()
            }

            // 通知系统扫描新文件，使其出现在相册中
            val uri = Uri.fromFile(file)
            // The scan broadcast makes the new file visible to gallery apps without waiting for a
            // later media scan.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            context.sendBroadcast(mediaScanIntent)

            Toast.makeText(context, "已保存到本地: ${file.absolutePath}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
