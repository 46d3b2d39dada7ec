/*
 * Scans QR codes either from the back camera preview or from a picked gallery image with ZXing,
 * and turns a recognized share link into share details returned to the caller as result extras.
 * The camera opens on a worker thread only after the surface exists, camera permission is granted
 * and the activity is resumed. Each preview frame goes to a single-thread executor, which rotates
 * the YUV data to display orientation, crops a central window and decodes it. An atomic flag keeps
 * one frame in flight, and one-shot preview callbacks are re-armed after each attempt. Decoded
 * text reaches handleDecodedText, which posts the share code over HTTP, resolves a cover URL and
 * finishes with RESULT_OK, or restarts the camera on failure.
 */
package com.seltanix.rongle.toolkit.qrtik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.seltanix.rongle.R
import com.seltanix.rongle.toolkit.imagekit.CoverProvider
import com.seltanix.rongle.util.ApiConfig

import java.io.IOException
import java.util.Collections
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.min

import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class DimensionalActivity : AppCompatActivity() {

    
    private lateinit var surfaceView: SurfaceView
    /**
     * Null whenever no camera is open. It is assigned only on the main thread at the end of
     * startCamera and cleared by stopCamera, and that null state is what every restart path
     * checks.
     */
    private var camera: Camera? = null
    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var ivFlashlight: ImageView
    private lateinit var ivAlbum: ImageView
    /**
     * Read again in startCamera, so the torch setting survives a camera restart after pause or a
     * failed share request.
     */
    private var isFlashOn = false
    private var mediaPlayer: MediaPlayer? = null
    
    // 使用新的 API 方式处理相册选择
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a successful pick with a non-null Intent is decoded; a cancelled picker is
            // ignored.
            result.data?.let { handleGalleryResult(it) }
        }
    }
    /**
     * One thread is shared by preview-frame decoding and gallery decoding, so the two never run at
     * once. It is created in onCreate and shut down in onDestroy.
     */
    private lateinit var decodeExecutor: ExecutorService
    /**
     * Set while a preview frame is being decoded. Frames that arrive meanwhile are dropped instead
     * of queued.
     */
    private val isDecoding = AtomicBoolean(false)
    /**
     * Keeps a second decoded code from starting another share request while one is pending. Every
     * outcome resets it on the UI thread.
     */
    private val isRequestingShare = AtomicBoolean(false)
    /**
     * Written on the main thread by setCameraDisplayOrientation and read on the decode thread to
     * pick 90 or 270 degree frame rotation.
     */
    private var displayOrientation: Int = 0
    /**
     * Tracks the SurfaceHolder lifecycle. Start paths require it so that preview is never attached
     * to a missing surface.
     */
    private var isSurfaceCreated = false
    /**
     * Stops initializeCameraAsync from launching a second opener thread while Camera.open is still
     * running.
     */
    private var isStartingCamera = false

    private var loadingOverlay: View? = null
    private var loadingText: TextView? = null

    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Each frame is handled by a one-shot callback, so every exit path must call
     * setOneShotPreviewCallback again or scanning stops.
     */
    private val previewCallback: Camera.PreviewCallback = Camera.PreviewCallback { data, cam ->
        if (cam == null) return@PreviewCallback
        // If a decode is already running, this frame is skipped and the callback is re-armed for
        // the next one.
        if (!isDecoding.compareAndSet(false, true)) {
            try { cam.setOneShotPreviewCallback(previewCallback) } catch (_: Exception) {}
            return@PreviewCallback
        }

        // The preview size is read here, on the callback thread, and captured for the worker.
        val size = cam.parameters.previewSize
        decodeExecutor.execute {
            var processedData = data
            var imageWidth = size.width
            var imageHeight = size.height
            try {
                // Only 90 and 270 need rotation so that the frame matches the upright screen; 0
                // and 180 are decoded as delivered.
                when (displayOrientation) {
                    90 -> {
                        processedData = rotateYUV420Degree90(data, imageWidth, imageHeight)
                        // Width and height swap only after the rotated array has been returned, so
                        // a rotation failure leaves the original data with matching dimensions.
                        val tmp = imageWidth
                        imageWidth = imageHeight
                        imageHeight = tmp
                    }
                    270 -> {
                        processedData = rotateYUV420Degree270(data, imageWidth, imageHeight)
                        val tmp = imageWidth
                        imageWidth = imageHeight
                        imageHeight = tmp
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "rotate YUV failed, use original", t)
            }
            // Decodes only a centered window 70% wide and 50% tall. For example, a 1280x720 frame
            // rotated to 720x1280 gives cropW 504, cropH 640, left 108 and top 320.
            val cropW = (imageWidth * 0.7f).toInt()
            val cropH = (imageHeight * 0.5f).toInt()
            val cropLeft = (imageWidth - cropW) / 2
            val cropTop = (imageHeight - cropH) / 2

            val source: PlanarYUVLuminanceSource? = try {
                PlanarYUVLuminanceSource(processedData, imageWidth, imageHeight, cropLeft, cropTop, cropW, cropH, false)
            } catch (e: Exception) {
                Log.e(TAG, "Create luminance source failed", e)
                null
            }
            // If the source cannot be built (for example, the crop falls outside the data), the
            // flag is cleared and the next frame is requested without decoding.
            if (source == null) {
                isDecoding.set(false)
                try { cam.setOneShotPreviewCallback(previewCallback) } catch (_: Exception) {}
                return@execute
            }

            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            // Restricting to QR_CODE and setting TRY_HARDER trades decode speed for accuracy on
            // each frame.
            val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
            hints[DecodeHintType.TRY_HARDER] = true
            hints[DecodeHintType.POSSIBLE_FORMATS] = Collections.singletonList(BarcodeFormat.QR_CODE)
            hints[DecodeHintType.CHARACTER_SET] = "UTF-8"

            val reader = MultiFormatReader()
            try {
                val result = reader.decode(binaryBitmap, hints)
                if (result != null) {
                    // 识别成功后在主线程清除预览回调并处理结果
                    val decodedText = result.text
                    // Feedback and result handling touch views, so they run on the main thread;
                    // the preview callback is cleared there first.
                    runOnUiThread {
                        try { cam.setPreviewCallback(null) } catch (_: Exception) {}
                        playRingtone()
                        vibrate()
                        handleDecodedText(decodedText)
                    }
                }
            } catch (e: NotFoundException) {
            } catch (e: Exception) {
                Log.e(TAG, "decode error", e)
            } finally {
                isDecoding.set(false)
                try { cam.setOneShotPreviewCallback(previewCallback) } catch (_: Exception) {}
            }
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Guards against repeated surfaceCreated calls starting a second camera.
            if (!isSurfaceCreated) {
                isSurfaceCreated = true
                if (ContextCompat.checkSelfPermission(this@DimensionalActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (camera == null) initializeCameraAsync()
                }
            }
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }
        // Releases the camera when the surface goes away, because preview cannot continue without
        // it.
        override fun surfaceDestroyed(holder: SurfaceHolder) { isSurfaceCreated = false; stopCamera() }
    }

    /**
     * Opens the camera off the main thread, since Camera.open can block. It does nothing if an
     * open is pending or a camera is already held.
     */
    private fun initializeCameraAsync() {
        if (!isStartingCamera && camera == null) {
            isStartingCamera = true
            Thread { startCamera() }.start()
        }
    }

    private fun startCamera() {
        try {
            val cam = Camera.open()
            val params = cam.parameters
            // Prefers a 1280x720-class preview size; see getOptimalPreviewSize for how a size is
            // chosen.
            val selected = getOptimalPreviewSize(params.supportedPreviewSizes, 1280, 720)
            if (selected != null) params.setPreviewSize(selected.width, selected.height)
            val fm = params.supportedFocusModes
            // Uses continuous-picture focus only where the device lists it, so setParameters is
            // not given an unsupported mode.
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            if (isFlashOn) params.flashMode = Camera.Parameters.FLASH_MODE_TORCH else params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            try {
                // If the device rejects the combined parameters, the camera keeps its defaults and
                // preview still starts.
                cam.parameters = params
            } catch (e: RuntimeException) {
                Log.w(TAG, "setParameters failed, using default parameters", e)
            }

            // Camera assignment and preview start happen on the main thread, where the other
            // lifecycle callbacks read and clear camera.
            Handler(Looper.getMainLooper()).post {
                isStartingCamera = false
                // The activity may have paused or lost its surface while the camera was opening;
                // the freshly opened camera is then released instead of kept.
                if (!isSurfaceCreated || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    cam.release()
                    return@post
                }
                camera = cam
                // Runs before the first one-shot callback is set, so displayOrientation is already
                // correct for the first frame.
                setCameraDisplayOrientation()
                try {
                    camera?.setPreviewDisplay(surfaceHolder)
                    camera?.startPreview()
                    camera?.setOneShotPreviewCallback(previewCallback)
                } catch (e: Exception) {
                    Log.e(TAG, "startPreview error", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "startCamera error", e)
        } finally {
            isStartingCamera = false
        }
    }

    /**
     * Derives the preview rotation from the sensor mounting angle of camera id 0
     * (CAMERA_FACING_BACK) and the current screen rotation. For a back sensor at 90 degrees with
     * the screen at ROTATION_0, the result is (90 - 0 + 360) % 360 = 90, so frames are rotated 90
     * for decoding. At ROTATION_90 it gives 0.
     */
    private fun setCameraDisplayOrientation() {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info)
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        // A front camera's preview is mirrored, so its angle is added and then negated, unlike the
        // back-camera subtraction.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (info.orientation - degrees + 360) % 360
        }
        displayOrientation = result
        camera?.setDisplayOrientation(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_codeqr)


        // The preview SurfaceView is created in code and put into the layout container. Its
        // surface arrives later through surfaceCallback.
        surfaceView = SurfaceView(this)
        val cameraPreview = findViewById<ViewGroup>(R.id.camera_preview)
        cameraPreview.addView(surfaceView)

        ivFlashlight = findViewById(R.id.iv_flashlight)
        ivAlbum = findViewById(R.id.iv_album)

        val closeBtn = findViewById<ImageView>(R.id.close)
        // The close button may be missing from the layout, hence the safe call.
        closeBtn?.setOnClickListener { onBack() }

        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingText = findViewById(R.id.tv_loading)

        surfaceHolder = surfaceView.holder
        surfaceHolder.addCallback(surfaceCallback)

        decodeExecutor = Executors.newSingleThreadExecutor()

        ivAlbum.setOnClickListener { openGallery() }
        ivFlashlight.setOnClickListener { toggleFlashlight() }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        } else {
            // At this point the surface usually does not exist yet, so the camera normally starts
            // from surfaceCreated or onResume instead.
            if (isSurfaceCreated && camera == null) initializeCameraAsync()
        }
    }

    private fun onBack() { finish() }

    /**
     * The message text is updated even when hiding, which leaves it set for the next time the
     * overlay is shown.
     */
    private fun setLoadingVisible(visible: Boolean, message: String = "加载中...") {
        loadingText?.text = message
        loadingOverlay?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun extractShareCodeFromText(text: String): String? {
        val trimmed = text.trim()
        val start = trimmed.indexOf("http")
        val urlPart = if (start >= 0) trimmed.substring(start).trim() else trimmed
        val uri: Uri? = try { urlPart.toUri() } catch (_: Exception) { null }
        if (uri == null) return null
        val host = uri.host ?: return null
        return if (host.equals("links.example", ignoreCase = true)) {
            val last = uri.pathSegments.lastOrNull().orEmpty()
            if (last.isNotEmpty() && (last.length in 16..128) && last.all { it.isLetterOrDigit() }) last else null
        } else null
    }

    /**
     * Share links are verified over the network; any other text only shows an invalid-code toast.
     * The camera is stopped during the request and restarted on every failure path.
     */
    private fun handleDecodedText(decodedText: String) {
        val shareCode = extractShareCodeFromText(decodedText)
        if (!shareCode.isNullOrEmpty()) {
            // A request is already pending; this code is dropped.
            if (!isRequestingShare.compareAndSet(false, true)) {
                return
            }
            setLoadingVisible(true, "验证中...")
            // Releases the camera so no more frames are decoded while the request is running.
            stopCamera()
            val url = ApiConfig.requestLink("utilnex/share/sharelog")
            val formBody = FormBody.Builder()
                .add("op", "1")
                .add("share_code", shareCode)
                .build()
            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()
            // OkHttp runs these callbacks on its own thread, so every state change and view update
            // is posted with runOnUiThread.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    Log.e(TAG, "sharelog onFailure: ${e.message}")
                    runOnUiThread {
                        isRequestingShare.set(false)
                        setLoadingVisible(false)
                        Toast.makeText(this@DimensionalActivity, "获取分享失败", Toast.LENGTH_SHORT).show()
                        // The camera is restarted only if the surface still exists; otherwise
                        // surfaceCreated or onResume will start it.
                        if (isSurfaceCreated && camera == null) initializeCameraAsync()
                    }
                }
                override fun onResponse(call: okhttp3.Call, response: Response) {
                    // The body can be read only once. A null body becomes an empty string, which
                    // JSONObject rejects, and that falls into the parse-error catch.
                    val respText = response.body?.string()
                    try {
                        val root = JSONObject(respText.orEmpty())
                        val status = root.optInt("status", -1)
                        // Any status other than 200, including a missing status (-1), is treated
                        // as a failure, and the server's message is shown when present.
                        if (status != 200) {
                            runOnUiThread {
                                isRequestingShare.set(false)
                                setLoadingVisible(false)
                                Toast.makeText(this@DimensionalActivity, root.optString("message", "获取分享失败"), Toast.LENGTH_SHORT).show()
                                if (isSurfaceCreated && camera == null) initializeCameraAsync()
                            }
                            return
                        }
                        // Missing objects or fields become empty strings, so the result Intent
                        // always carries every extra.
                        val daten = root.optJSONObject("daten")
                        val sharedData = daten?.optJSONObject("shared_data")
                        val sharerInfo = daten?.optJSONObject("sharer_info")
                        val songName = sharedData?.optString("name", "") ?: ""
                        val artist = sharedData?.optString("artist", "") ?: ""
                        val route = sharedData?.optString("route", "") ?: ""
                        val songId = sharedData?.optString("songId", "") ?: ""
                        val sharerNickname = sharerInfo?.optString("nickname", "") ?: ""
                        val sharerAvatarUrl = sharerInfo?.optString("avatar_url", "") ?: ""
                        // 同步解析封面URL
                        val coverUrlResolved = try { if (songId.isNotEmpty()) CoverProvider.requestCoverUrl(route, songId) else "" } catch (_: Exception) { "" }
                        runOnUiThread {
                            val data = Intent()
                            // The extra is the decoded text with a fixed prefix, not the raw code.
                            data.putExtra(EXTRA_QR_RESULT, "二维码扫描结果:$decodedText")
                            data.putExtra(EXTRA_SHARE_SONG_NAME, songName)
                            data.putExtra(EXTRA_SHARE_SONG_ARTIST, artist)
                            data.putExtra(EXTRA_SHARE_SHARER_NICKNAME, sharerNickname)
                            data.putExtra(EXTRA_SHARE_SHARER_AVATAR_URL, sharerAvatarUrl)
                            data.putExtra(EXTRA_SHARE_COVER_URL, coverUrlResolved)
                            data.putExtra(EXTRA_SHARE_SONG_ID, songId)
                            data.putExtra(EXTRA_SHARE_ROUTE, route)
                            setResult(RESULT_OK, data)
                            setLoadingVisible(false)
                            isRequestingShare.set(false)
                            finish()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "sharelog parse error: ${e.message}")
                        runOnUiThread {
                            isRequestingShare.set(false)
                            setLoadingVisible(false)
                            Toast.makeText(this@DimensionalActivity, "解析分享失败", Toast.LENGTH_SHORT).show()
                            if (isSurfaceCreated && camera == null) initializeCameraAsync()
                        }
                    }
                }
            })
        } else {
            // Hides the overlay, which the gallery path shows before calling here.
            setLoadingVisible(false)
            Toast.makeText(this, "无效二维码", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates the player lazily. Once playback completes it is released and nulled, so the next
     * scan builds a new one.
     */
    private fun playRingtone() {
        if (mediaPlayer == null) mediaPlayer = MediaPlayer.create(this, R.raw.ringtone)
        mediaPlayer?.apply {
            if (!isPlaying) start()
            setOnCompletionListener { release()
                mediaPlayer = null
            }
        }
    }

    private fun vibrate() {
        val v = window?.decorView ?: surfaceView
        // FLAG_IGNORE_GLOBAL_SETTING makes the tap happen even when haptic feedback is turned off
        // in system settings.
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }

    /**
     * Does nothing without an open camera. State and icon change first and are rolled back if the
     * device rejects the flash mode.
     */
    private fun toggleFlashlight() {
        val cam = camera ?: return
        val params = cam.parameters
        if (!isFlashOn) {
            params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            isFlashOn = true
            ivFlashlight.setImageResource(R.drawable.flash_yes)
        } else {
            params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            isFlashOn = false
            ivFlashlight.setImageResource(R.drawable.flash_on)
        }
        try {
            cam.parameters = params
        } catch (e: RuntimeException) {
            Log.w(TAG, "setParameters failed for flash mode", e)
            isFlashOn = !isFlashOn
            ivFlashlight.setImageResource(if (isFlashOn) R.drawable.flash_yes else R.drawable.flash_on)
        }
    }

    /**
     * The callback is cleared before stopping and releasing, so no frame is delivered for a
     * released camera. stopPreview errors are ignored so that release still runs.
     */
    private fun stopCamera() {
        camera?.apply {
            setPreviewCallback(null)
            try { stopPreview() } catch (_: Exception) {}
            release()
        }
        camera = null
    }

    /**
     * Frees the camera whenever the activity leaves the foreground, including while the gallery
     * picker is open.
     */
    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    /**
     * Stops the decode thread after any queued gallery or frame task has run.
     */
    override fun onDestroy() {
        super.onDestroy()
        decodeExecutor.shutdown()
    }

    /**
     * Reopens the camera after a pause, but only while the surface still exists; otherwise
     * surfaceCreated handles it.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (isSurfaceCreated && camera == null) initializeCameraAsync()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty result array means the request was interrupted and counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isSurfaceCreated && camera == null) initializeCameraAsync()
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR codes", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ACTION_PICK with an image MIME type lets the user choose one picture; its result arrives in
     * galleryLauncher.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        galleryLauncher.launch(intent)
    }

    /**
     * Decodes on the shared executor: first the full image, then a centered 70% by 70% crop. A
     * valid result is sent to handleDecodedText on the main thread.
     */
    private fun handleGalleryResult(data: Intent) {
        data.data?.let { imageUri -> decodeExecutor.execute {
            try {
                Log.d(TAG, "handleGalleryResult: uri=$imageUri")
                val originalBitmap = loadBitmapFromUri(imageUri)
                if (originalBitmap == null) {
                    Log.e(TAG, "handleGalleryResult: loadBitmapFromUri returned null")
                    return@execute
                }
                Log.d(TAG, "handleGalleryResult: originalBitmap w=${originalBitmap.width}, h=${originalBitmap.height}, config=${originalBitmap.config}")

                // 使用原始尺寸进行解码
                val targetBitmap = originalBitmap
                val width = targetBitmap.width
                val height = targetBitmap.height
                Log.d(TAG, "handleGalleryResult: use original for decode w=$width, h=$height, config=${targetBitmap.config}")

                // One ARGB int per pixel, so memory grows with the image size. The
                // OutOfMemoryError catch below covers very large photos.
                val pixels = IntArray(width * height)
                targetBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                Log.d(TAG, "handleGalleryResult: pixels size=${pixels.size}")

                val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
                hints[DecodeHintType.TRY_HARDER] = true
                hints[DecodeHintType.POSSIBLE_FORMATS] = Collections.singletonList(BarcodeFormat.QR_CODE)
                hints[DecodeHintType.CHARACTER_SET] = "UTF-8"

                val reader = MultiFormatReader()
                var result: Result? = null

                // 首先尝试全图解码，并抓取异常日志
                try {
                    val rgbSource = RGBLuminanceSource(width, height, pixels)
                    val fullBitmap = BinaryBitmap(HybridBinarizer(rgbSource))
                    Log.d(TAG, "handleGalleryResult: start ZXing decode FULL with hints")
                    result = reader.decode(fullBitmap, hints)
                } catch (e: NotFoundException) {
                    Log.w(TAG, "handleGalleryResult: FULL decode NotFoundException, try center ROI")
                } catch (e: Exception) {
                    Log.w(TAG, "handleGalleryResult: FULL decode unexpected error=${e.message}")
                }

                // Second attempt on a centered crop. For example, a 1000x800 image gives cropW
                // 700, cropH 560, left 150 and top 120.
                if (result == null) {
                    // 再尝试中央区域裁剪
                    val cropW = (width * 0.7f).toInt()
                    val cropH = (height * 0.7f).toInt()
                    val cropLeft = (width - cropW) / 2
                    val cropTop = (height - cropH) / 2
                    Log.d(TAG, "handleGalleryResult: ROI left=$cropLeft, top=$cropTop, w=$cropW, h=$cropH")
                    try {
                        val rgbSource = RGBLuminanceSource(width, height, pixels)
                        val source = rgbSource.crop(cropLeft, cropTop, cropW, cropH)
                        val bitmap = BinaryBitmap(HybridBinarizer(source))
                        Log.d(TAG, "handleGalleryResult: start ZXing decode ROI with hints")
                        result = reader.decode(bitmap, hints)
                    } catch (e: NotFoundException) {
                        Log.w(TAG, "handleGalleryResult: ROI decode NotFoundException (no QR)")
                    } catch (e: Exception) {
                        Log.w(TAG, "handleGalleryResult: ROI decode unexpected error=${e.message}")
                    }
                }
                
                // isValidQRCode rejects only null or empty text, so any decoded string goes on to
                // share-link parsing.
                if (result != null && isValidQRCode(result.text)) {
                    Log.d(TAG, "handleGalleryResult: decode success, text=${result.text}")
                    val decodedText = result.text
                    runOnUiThread {
                        // The overlay is shown before parsing; handleDecodedText hides it again
                        // when the text is not a share link.
                        setLoadingVisible(true, "验证中...")
                        handleDecodedText(decodedText)
                    }
                } else {
                    Log.w(TAG, "handleGalleryResult: decode result is null or invalid")
                    runOnUiThread { Toast.makeText(this, "未在图片中识别到二维码", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                Log.d(TAG, "handleGalleryResult: exception type=${e.javaClass.simpleName}, msg=${e.message}")
                runOnUiThread { Toast.makeText(this, "二维码识别失败，请选择有效的图片", Toast.LENGTH_SHORT).show() }
                Log.e(TAG, "gallery decode error", e)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "gallery decode out of memory", e)
                runOnUiThread { Toast.makeText(this, "二维码识别失败，请选择有效的图片", Toast.LENGTH_SHORT).show() }
            }
        }
        }
    }

    /**
     * Uses ImageDecoder on Android P and later, and MediaStore on older versions. Only IOException
     * is turned into null; other exceptions reach the caller's catch.
     */
    private fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return try {
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(contentResolver, uri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
            }
            // Hardware bitmaps cannot be read with getPixels, so they are copied into a software
            // ARGB_8888 bitmap first.
            if (bitmap.config == Bitmap.Config.HARDWARE) {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                bitmap
            }
        } catch (e: IOException) {
            Log.e(TAG, "loadBitmapFromUri error", e)
            null
        }
    }

    /**
     * Scales by the smaller ratio so the result fits both limits and keeps its aspect. For
     * example, 4000x3000 into 1000x1000 gives a scale of 0.25 and a size of 1000x750; a scale
     * above 1 enlarges the image.
     */
    private fun scaleDownBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val scale = min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val newW = (bitmap.width * scale).toInt()
        val newH = (bitmap.height * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    private fun isValidQRCode(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        return true
    }

    /**
     * Rotates a YUV 4:2:0 frame clockwise. Output is imageHeight wide: each source column is read
     * bottom to top. In a 4x2 frame, the first output bytes are data[4] and then data[0].
     */
    private fun rotateYUV420Degree90(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight * 3 / 2)
        var i = 0
        val ySize = imageWidth * imageHeight
        for (x in 0 until imageWidth) {
            for (y in imageHeight - 1 downTo 0) {
                yuv[i++] = data[y * imageWidth + x]
            }
        }
        // The chroma plane is handled in byte pairs per two columns, bottom to top, with the two
        // bytes of each pair written in swapped order.
        for (x in 0 until imageWidth step 2) {
            for (y in imageHeight / 2 - 1 downTo 0) {
                val p = ySize + y * imageWidth + x
                yuv[i] = data[p + 1]
                yuv[i + 1] = data[p]
                i += 2
            }
        }
        return yuv
    }

    /**
     * Counter-clockwise counterpart of the 90 degree rotation: columns are read right to left,
     * each from top to bottom.
     */
    private fun rotateYUV420Degree270(data: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        val yuv = ByteArray(imageWidth * imageHeight * 3 / 2)
        var i = 0
        val ySize = imageWidth * imageHeight
        for (x in imageWidth - 1 downTo 0) {
            for (y in 0 until imageHeight) {
                yuv[i++] = data[y * imageWidth + x]
            }
        }
        // Chroma pairs start at column imageWidth - 2 and step left by two, so each pair keeps its
        // two bytes together.
        for (x in imageWidth - 2 downTo 0 step 2) {
            for (y in 0 until imageHeight / 2) {
                val p = ySize + y * imageWidth + x
                yuv[i] = data[p + 1]
                yuv[i + 1] = data[p]
                i += 2
            }
        }
        return yuv
    }

    companion object {
        private const val TAG = "DimensionalActivity"
        /**
         * Matched in onRequestPermissionsResult to find the camera permission reply.
         */
        private const val CAMERA_REQUEST_CODE = 100

        /**
         * Result Intent keys set in handleDecodedText when a share lookup succeeds.
         */
        const val EXTRA_QR_RESULT = "EXTRA_QR_RESULT"
        const val EXTRA_SHARE_SONG_NAME = "EXTRA_SHARE_SONG_NAME"
        const val EXTRA_SHARE_SONG_ARTIST = "EXTRA_SHARE_SONG_ARTIST"
        const val EXTRA_SHARE_SHARER_NICKNAME = "EXTRA_SHARE_SHARER_NICKNAME"
        const val EXTRA_SHARE_SHARER_AVATAR_URL = "EXTRA_SHARE_SHARER_AVATAR_URL"
        const val EXTRA_SHARE_COVER_URL = "EXTRA_SHARE_COVER_URL"
        const val EXTRA_SHARE_SONG_ID = "EXTRA_SHARE_SONG_ID"
        const val EXTRA_SHARE_ROUTE = "EXTRA_SHARE_ROUTE"
    }

    /**
     * First pass keeps sizes whose aspect ratio is within 0.1 of the target and picks the height
     * closest to targetHeight. For 1280x720, from 1920x1080 (height off by 360), 1280x720 (off by
     * 0) and 640x480 (ratio 1.33, skipped), it picks 1280x720.
     */
    private fun getOptimalPreviewSize(supportedPreviewSizes: List<Camera.Size>?, targetWidth: Int, targetHeight: Int): Camera.Size? {
        val targetRatio = targetWidth.toDouble() / targetHeight
        if (supportedPreviewSizes == null) return null
        var optimalSize: Camera.Size? = null
        var minDiff = Double.MAX_VALUE
        for (size in supportedPreviewSizes) {
            val ratio = size.width.toDouble() / size.height
            if (abs(ratio - targetRatio) > 0.1) continue
            val diff = abs(size.height - targetHeight)
            // The strict less-than keeps the earliest size when two are equally close.
            if (diff < minDiff) { optimalSize = size; minDiff = diff.toDouble() }
        }
        // If no size has a near aspect ratio, a second pass ignores ratio and uses height alone.
        // An empty list returns null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE
            for (size in supportedPreviewSizes) {
                val diff = abs(size.height - targetHeight)
                if (diff < minDiff) { optimalSize = size; minDiff = diff.toDouble() }
            }
        }
        return optimalSize
    }
}
