/*
 * Builds and shows a full-screen share dialog for a song: it fills in the title and artist, shows
 * a locally generated QR code at once, and loads the cover and a blurred copy of it on a
 * background thread. It also sets up a horizontal platform list whose callback asks the server for
 * a share code. The song data is turned into JSON once in openDialog, and that string is reused on
 * every platform tap through requestRealQr. Views are looked up as nullable, so each step quietly
 * skips a missing view, and worker-thread UI updates only happen when the Context is an Activity.
 */
package com.seltanix.rongle.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.seltanix.rongle.R
import com.seltanix.rongle.adapter.SongShareAdapter
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.toolkit.imagekit.ImageDiskCache
import com.seltanix.rongle.toolkit.qrtik.QRCode
import com.seltanix.rongle.util.ApiConfig
import com.seltanix.rongle.util.Detection
import com.seltanix.rongle.util.EnigmaMage
import jp.wasabeef.glide.transformations.BlurTransformation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object  ShareDialogs{
   /**
    * Must run on the main thread, since it builds and shows a Dialog and sets views directly.
    * Cover loading and the share request run on their own threads and hand results back through
    * runOnUiThread.
    */
   fun openDialog(context: Context,
                  songName: String,
                  artistName: String,
                  route: String, // 歌曲来源（为空时默认 CoolMe），用于封面加载
                  songId: String?
   ) {
      val shareDialogs = Dialog(context)

      // 设置布局
      shareDialogs.setContentView(R.layout.share_page)

      // 设置点击外部不关闭
      shareDialogs.setCanceledOnTouchOutside(false)

      // 弹窗大小与位置设置
      shareDialogs.window?.apply {
         // A transparent window background plus MATCH_PARENT layout lets share_page fill the
         // screen without the default dialog frame.
         setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
         setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
         )
         setGravity(Gravity.CENTER)
      }

      // 模糊封面背景
      val ivAlbum: ImageView? = shareDialogs.findViewById(R.id.bg_cover)
      // 封面图
      val ivCover: ImageView? = shareDialogs.findViewById(R.id.iv_cover)
      // 歌名
      val tvSongName: TextView? = shareDialogs.findViewById(R.id.tv_song_name)
      // 歌手
      val tvArtistName: TextView? = shareDialogs.findViewById(R.id.tv_song_artist)
      // 二维码图片
      val ivQr: ImageView? = shareDialogs.findViewById(R.id.iv_qr)
      // 二维码区域加载进度条
      val pbQrLoading: View? = shareDialogs.findViewById(R.id.pb_qr_loading)
      // cmAll is only handed to SongShareAdapter, and the platform list is set up only when both
      // cmAll and rvSharePlatform exist.
      val cmAll: View? = shareDialogs.findViewById(R.id.iv_layout)
      // 分享平台选择列表
      val rvSharePlatform: RecyclerView? = shareDialogs.findViewById(R.id.rv_share_platform)

      // json ends up null if building the object throws, and a null payload makes requestRealQr
      // return at its first check.
      val json = try{
         //处理一下名字的&
         val repairName = songName.replace("&","\u216b")
         val repairArtist = artistName.replace("&","\u216b")
         val song = JSONObject()
         song.put("name", repairName)
         song.put("artist", repairArtist)
         song.put("route", route)
         // A null songId is written as JSONObject.NULL, so the key stays present as
         // {"songId":null} instead of being dropped.
         song.put("songId", songId ?: JSONObject.NULL)
         // share song json payload
         Log.d("ShareDialogs", "share song json = $song")
          song.toString()
      }catch (e: Exception){
         null
      }

      // 设置歌名 & 歌手
      tvSongName?.text=songName
      // The text views get the raw names, so only the JSON payload carries the replaced character.
      tvArtistName?.text=artistName

      // 确保开始时不显示二维码加载动画
      pbQrLoading?.visibility = View.GONE

      //初始化二维码(先生成占位二维码，选择分享平台时再请求真实二维码)
      generatePlaceholderQrAndHideLoading(context, pbQrLoading, ivQr)

      // 初始化分享平台选择列表
      if (rvSharePlatform != null&&cmAll!=null) {
         rvSharePlatform.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
         )
         // Each call of the callback starts a new request with the same json string, so tapping
         // several platforms sends several requests.
         val adapter = SongShareAdapter(
            context,
            cmAll
         ) { doSave ->
            // 第二步：请求真正的分享接口，更新二维码，并在完成后执行 doSave（如保存/分享行为）
            requestRealQr(json, context, pbQrLoading, ivQr, doSave)
         }
         rvSharePlatform.adapter = adapter
      }


      // 设置初始占位，避免在图像加载期间出现空白
      ivCover?.setImageResource(R.drawable.iv_load)
      ivAlbum?.setImageResource(R.drawable.bm_zhan)

         // Without a songId no cover is fetched, and the placeholder images set above stay.
         if (!songId.isNullOrEmpty()) {
            // Combines source and id, e.g. route "CoolMe" and id "123" give "CoolMe:123". An empty
            // route gives ":123", while the URL request below falls back to "CoolMe".
            val cacheKey = "$route:$songId"
            val cache = ImageDiskCache.getInstance(context)
            // The cache lookup and the cover URL request block, so they run off the main thread.
            Thread {
               var localPath: String? = null
               try {
                  // 检查缓存
                  var file = cache.getCachedFile(cacheKey)
                  // The cached file is used only when it exists and the cache also reports it
                  // valid; otherwise a fresh URL is requested.
                  if (file != null && cache.isCachedAndValid(cacheKey)) {
                     localPath = file.absolutePath
                  } else {
                     // 通过 CoverProvider 请求 url 并下载到磁盘以便离线加载和模糊处理
                     val routeToUse =
                        if (route != null && route.length > 0) route else "CoolMe"
                     val url = CoverProvider.requestCoverUrl(routeToUse, songId)
                     if (!url.isNullOrEmpty()) {
                        // The file is looked up again after caching; if getCachedFile still
                        // returns null, localPath falls back to the remote url and Glide loads
                        // from the network.
                        cache.cacheSingleAsync(mapOf(cacheKey to url))
                        file = cache.getCachedFile(cacheKey)
                        localPath = (file?.absolutePath) ?: url
                     }
                  }
               } catch (_: Exception) {
               }

               // Any exception above leaves localPath null. Views are updated only for a non-empty
               // path and a live, non-finishing Activity; otherwise the placeholders remain.
               val act = context as? Activity
               if (act != null && !act.isFinishing && !localPath.isNullOrEmpty()) {
                  // Copies the var into a val so the UI lambda captures a non-null String.
                  val pathToUse = localPath ?: return@Thread
                  act.runOnUiThread {
                     // 用磁盘缓存加载主封面
                     ivCover?.let {
                        // Glide takes either the local file path or the remote url string here.
                        Glide.with(it)
                           .load(pathToUse)
                           .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                           .transition(DrawableTransitionOptions.withCrossFade(300))
                           .into(it)
                     }
                     // 用磁盘缓存加载背景模糊封面
                     ivAlbum?.let {
                        // The background uses the same source with BlurTransformation at radius 30
                        // and sampling 25, with its own placeholder and error images.
                        Glide.with(it)
                           .load(pathToUse)
                           .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                           .transition(DrawableTransitionOptions.withCrossFade(300))
                           .apply(
                              RequestOptions.bitmapTransform(BlurTransformation(30, 25))
                                 .placeholder(R.drawable.iv_load)
                                 .error(R.drawable.bm_zhan)
                           )
                           .into(it)
                     }
                  }
               }
            }.start()
         }
      // The dialog shows right away; the cover thread may finish later and updates the views in
      // place.
      shareDialogs.show()
   }

   /**
    * 使用占位内容生成二维码，并隐藏 ProgressBar
    */
   private fun generatePlaceholderQrAndHideLoading(context: Context,pbQrLoading:View?,ivQr: ImageView?){

      val content = "https://example.com/share?demo=1"
      generateQrAndHideLoading(context,pbQrLoading,ivQr,content)
   }
   /**
    * 根据内容生成二维码 Bitmap，并在 UI 线程隐藏 ProgressBar、刷新二维码图片
    */
   private fun generateQrAndHideLoading(context:Context,pbQrLoading: View?,ivQr: ImageView?,content: String?){
      // 生成带 logo 的二维码
      val qrBitmap= QRCode.createQRCodeWithLogo(context, content.orEmpty(),500)
      // The bitmap is built on the calling thread: the main thread when the dialog opens, and
      // OkHttp's callback thread after a response. Only the view changes are posted, and with a
      // non-Activity context nothing is posted.
      val act=context as? Activity
      act?.runOnUiThread {
         // 结束动画
         pbQrLoading?.visibility=View.GONE
         // A null bitmap leaves the previous QR image in place, while the spinner is still hidden.
         if (qrBitmap != null && ivQr != null) {
            ivQr.setImageBitmap(qrBitmap)
         }
      }
   }
   /**
    * 第二步：访问分享接口，拿到真实二维码，然后在完成后执行 onFinish，如启动保存或分享动作
    */
   private fun requestRealQr(shareJson: String?,
                             context: Context,
                             pbQrLoading: View?,
                             ivQr: ImageView?,
                             onFinish: () -> Unit,
   ) {
      // Returns before showing the spinner and without calling onFinish.
      if (shareJson.isNullOrEmpty()) {
         return
      }
      Thread {
         // The spinner is shown at the start of every request.
         val act = context as? Activity
         act?.runOnUiThread {
            pbQrLoading?.visibility = View.VISIBLE
         }
         // 获取保存的Id
         val sharedPreferences = context.getSharedPreferences("sponsor_config", Context.MODE_PRIVATE)
         // The id is read from the sponsor_config preferences under "id" and passed through
         // EnigmaMage.decrypt below.
         val savedId =sharedPreferences.getString("id",null)
         // 如果Id没获取成功，直接返回
          if(savedId.isNullOrEmpty()){
              return@Thread
          }
         // 解密，如果解密失败则为空字符串
         val userId=try{
            // A decryption failure becomes "", so it takes the same exit as an empty result.
            EnigmaMage.decrypt(savedId)
         }catch (e: Exception){
            ""
         }
         // 检验是否解密成功，如果成功正常输出，不成功跳出操作
         if(userId.isEmpty()){
            return@Thread
         }
         // 设备检测未通过时，不做任何操作
         if(!Detection().implement(context)){
            Log.w("ShareDialogs", "Detection implement failed, skip sharelog request")
            return@Thread
         }
         // 调用分享 API：
         val url=ApiConfig.requestLink("utilnex/share/sharelog")
         // 创建FormBody
         val formBody = FormBody.Builder()
            .add("op", "0")
            .add("user_id", userId)
            .add("json", shareJson)
            .add("type", "song")
            .build()
         // 创建请求
         val request=Request.Builder()
            .url(url)
            .post(formBody)
            .build()
         // 执行发送
         val client = OkHttpClient()
         // enqueue is asynchronous and its callbacks run on an OkHttp thread, which is why every
         // view change and onFinish is posted to the UI thread.
         client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
               // The spinner is hidden here, so the user continues with whichever QR is showing,
               // either the placeholder or an earlier real one.
               Log.e("ShareDialogs", "sharelog onFailure: ${e.message}")
               val actUi = context as? Activity
               actUi?.runOnUiThread {
                  pbQrLoading?.visibility = View.GONE
                  // 请求失败时也允许使用当前二维码继续分享
                  onFinish()
               }
            }

            override fun onResponse(call: Call, response: Response) {
               // A null body becomes "", which makes the JSONObject constructor throw; the catch
               // then falls through to the fallback below.
               val respStr = response.body?.string().orEmpty()
               try {
                  val respJson = JSONObject(respStr)
                  // A missing status reads as -1, so it is handled like any other non-200 reply.
                  val status = respJson.optInt("status", -1)
                  if (status == 200) {
                     // The payload sits under "daten"; a missing object or empty share_code falls
                     // through to the fallback.
                     val dataObj = respJson.optJSONObject("daten")
                     val shareCode = dataObj?.optString("share_code", "").orEmpty()
                     if (shareCode.isNotEmpty()) {
                        // The share code is turned into a full link with the same
                        // ApiConfig.requestLink helper used for the API path.
                        val shareUrl = ApiConfig.requestLink(shareCode)
                        // 生成新二维码并刷新
                        generateQrAndHideLoading(context, pbQrLoading, ivQr, shareUrl)
                        // 在二维码准备好后，执行后续动作（如保存或分享）
                        // Both posts go to the UI thread in order, so the new QR image is set
                        // before onFinish runs.
                        act?.runOnUiThread {
                           onFinish()
                        }
                        // Returning here skips the fallback, so onFinish runs only once.
                        return
                     }
                  }
               } catch (e: Exception) {
                  // Parse errors are only logged, then control reaches the fallback.
                  Log.e("ShareDialogs", "sharelog parse error: ${e.message}")
               }
               // 无论接口返回什么，都尝试继续完成当前操作
               val actUi = context as? Activity
               // Covers non-200 status, a missing code and parse errors: the spinner is hidden and
               // onFinish runs with the current QR.
               actUi?.runOnUiThread {
                  pbQrLoading?.visibility = View.GONE
                  onFinish()
               }
            }
         })
      }.start()
   }
}
