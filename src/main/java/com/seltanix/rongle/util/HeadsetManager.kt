/*
 * Watches wired and Bluetooth headset connections and headset media keys, then passes them on to
 * two optional listeners. Wired plug changes arrive as broadcasts and go through a baseline check.
 * Bluetooth link changes are filtered by device class. Media keys reach the class by two routes: a
 * high-priority broadcast receiver maps them straight to listener calls, and a MediaSession
 * started in register() counts hook and play/pause presses over a time window. register() sets
 * everything up and unregister() tears it down, both on the same instance.
 */
package com.seltanix.rongle.util

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

/**
 * The context is used for every receiver registration and for the session, so unregister() has to
 * run on this same instance to release the same receiver objects.
 */
class HeadsetManager(private val context: Context) {
    companion object {
        private const val TAG = "HeadsetManager"
    }

    // 耳机状态回调接口
    interface HeadsetStateListener {
        /**
         * Wired callbacks fire only on a real change after the first state is recorded; Bluetooth
         * callbacks fire only for audio/video class devices, so the device passed is never
         * actually null.
         */
        fun onWiredHeadsetPlugged()
        fun onWiredHeadsetUnplugged()
        fun onBluetoothHeadsetConnected(device: BluetoothDevice?)
        fun onBluetoothHeadsetDisconnected(device: BluetoothDevice?)
    }

    // 媒体按键回调接口
    interface MediaButtonListener {
        /**
         * onPlayPause is reached only through the broadcast receiver; the session route counts
         * hook and play/pause presses instead of calling it.
         */
        fun onPlayPause()
        fun onPlay()
        fun onPause()
        fun onStop()
        fun onNext()
        fun onPrevious()
    }

    private var headsetStateListener: HeadsetStateListener? = null
    private var mediaButtonListener: MediaButtonListener? = null
    /**
     * -1 means no baseline has been seen yet; unregister() does not reset it, so after
     * re-registering the next broadcast is compared with the last known state instead of becoming
     * a new baseline.
     */
    private var lastWiredHeadsetState: Int = -1

    // MediaSession 支持
    private var mediaSession: MediaSessionCompat? = null

    // 双击检测相关
    private var lastClickTime: Long = 0
    /**
     * Presses counted in the current window; clickRunnable resets it to 0 once the window closes.
     */
    private var clickCount: Int = 0
    /**
     * Bound to the main looper, so clickRunnable always runs on the main thread.
     */
    private val clickHandler = Handler(Looper.getMainLooper())
    /**
     * Serves both as the most time allowed between presses in one burst and as the delay before
     * the burst is judged.
     */
    private val CLICK_DELAY = 500L // 双击/三击的时间窗口（毫秒）

    // 有线耳机广播接收器
    private val wiredHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Extras are read without a null check on intent because the safe-call comparison
            // above already excludes a null intent.
            if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
                val state = intent.getIntExtra("state", -1)
                val name = intent.getStringExtra("name")
                val microphone = intent.getIntExtra("microphone", -1)

                // The first valid state only sets the baseline, so the sticky ACTION_HEADSET_PLUG
                // delivered on registration raises no callback; a repeated identical state is
                // ignored.
                if (state != -1) {
                    // 避免重复触发：只有当状态真正改变时才触发回调
                    if (lastWiredHeadsetState == -1) {
                        // 首次注册，记录初始状态但不触发回调
                        lastWiredHeadsetState = state
                        Log.d(TAG, "初始有线耳机状态: state=$state, name=$name, microphone=$microphone")
                    } else if (state != lastWiredHeadsetState) {
                        // 状态真正改变，触发回调
                        lastWiredHeadsetState = state
                        // Any other changed value is stored as the new baseline but calls no
                        // listener.
                        if (state == 1) {
                            Log.d(TAG, "有线耳机已插入: name=$name, microphone=$microphone")
                            headsetStateListener?.onWiredHeadsetPlugged()
                        } else if (state == 0) {
                            Log.d(TAG, "有线耳机已拔出")
                            headsetStateListener?.onWiredHeadsetUnplugged()
                        }
                    }
                }
            }
        }
    }

    // 蓝牙耳机广播接收器
    private val bluetoothHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    Log.d(TAG, "蓝牙设备已连接: ${device?.name} (${device?.address})")

                    // ACL events arrive for every Bluetooth device, so only audio/video class
                    // devices reach the listener.
                    if (isBluetoothAudioDevice(device)) {
                        headsetStateListener?.onBluetoothHeadsetConnected(device)
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    Log.d(TAG, "蓝牙设备已断开: ${device?.name} (${device?.address})")

                    if (isBluetoothAudioDevice(device)) {
                        headsetStateListener?.onBluetoothHeadsetDisconnected(device)
                    }
                }
                // SCO state changes are only logged and never reach a listener.
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    val state = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE,
                        -1
                    )
                    when (state) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED ->
                            Log.d(TAG, "蓝牙音频 SCO 已连接")
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED ->
                            Log.d(TAG, "蓝牙音频 SCO 已断开")
                    }
                }
            }
        }
    }

    // 媒体按键广播接收器
    private val mediaButtonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_MEDIA_BUTTON) {
                val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (keyEvent != null) {
                    Log.d(TAG, "媒体按键广播: keyCode=${keyEvent.keyCode}, action=${keyEvent.action}")
                    // Only key-down is handled, so one press with its matching up event triggers a
                    // single action.
                    if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                        handleMediaButtonFromBroadcast(keyEvent.keyCode)
                    }
                }
            }
        }
    }

    // 双击延迟处理 Runnable
    private val clickRunnable = Runnable {
        // 时间窗口结束，执行最终动作
        when (clickCount) {
            // Runs CLICK_DELAY ms after the last press of a burst; counts 1 to 3 are only logged
            // and no listener is called, and any higher count is simply reset.
            1 -> {
                Log.d(TAG, "MediaSession: wired_1 (有线控制单击)")
                // 单击不处理，避免误触发
            }
            2 -> {
                Log.d(TAG, "MediaSession: wired_2 (有线控制双击)")
            }
            3 -> {
                Log.d(TAG, "MediaSession: wired_3 (有线控制三击)")
            }
        }
        clickCount = 0
    }

    // 处理媒体按键事件（从广播接收）
    private fun handleMediaButtonFromBroadcast(keyCode: Int) {
        // Hook and play/pause both map to onPlayPause; key codes not listed here are ignored.
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                Log.d(TAG, "媒体按键: 播放/暂停")
                mediaButtonListener?.onPlayPause()
            }
            KeyEvent.KEYCODE_HEADSETHOOK -> {
                Log.d(TAG, "媒体按键: 耳机钩键（默认播放/暂停）")
                mediaButtonListener?.onPlayPause()
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                Log.d(TAG, "媒体按键: 播放")
                mediaButtonListener?.onPlay()
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                Log.d(TAG, "媒体按键: 暂停")
                mediaButtonListener?.onPause()
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                Log.d(TAG, "媒体按键: 停止")
                mediaButtonListener?.onStop()
            }
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                Log.d(TAG, "媒体按键: 下一首")
                mediaButtonListener?.onNext()
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                Log.d(TAG, "媒体按键: 上一首")
                mediaButtonListener?.onPrevious()
            }
        }
    }

    // 处理实体耳机按键事件（仅有线耳机）
    private fun handleMediaButtonEvent(keyEvent: KeyEvent) {
        // The time is read before the switch, but only hook and play/pause presses use it below.
        val keyCode = keyEvent.keyCode
        val currentTime = System.currentTimeMillis()

        // 调试：打印按键事件
        when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK -> {
                Log.d(TAG, "MediaSession: bluetooth_耳机按钮 (keyCode=$keyCode)")
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                Log.d(TAG, "MediaSession: bluetooth_停止 (keyCode=$keyCode)")
                mediaButtonListener?.onStop()
                return
            }
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                Log.d(TAG, "MediaSession: bluetooth_下一首 (keyCode=$keyCode)")
                mediaButtonListener?.onNext()
                return
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                Log.d(TAG, "MediaSession: bluetooth_上一首 (keyCode=$keyCode)")
                mediaButtonListener?.onPrevious()
                return
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                Log.d(TAG, "MediaSession: bluetooth_快退 (keyCode=$keyCode)")
                return
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                Log.d(TAG, "MediaSession: bluetooth_快进 (keyCode=$keyCode)")
                return
            }
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                Log.d(TAG, "MediaSession: bluetooth_播放/暂停 (keyCode=$keyCode)")
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) mediaButtonListener?.onPlay() else mediaButtonListener?.onPause()
                return
            }
            else -> {}
        }

        // 只处理有线耳机的播放/暂停按键（用于单双三击检测）
        if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK &&
            keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            return
        }

        // 检测点击次数
        if (currentTime - lastClickTime < CLICK_DELAY) {
            // Example: presses at t=0, 300 and 700 ms give counts 1, 2 and 3 because each gap is
            // under 500; a press at 1300 ms would start again at 1. Since lastClickTime starts at
            // 0, the first press always gives 1.
            clickCount++
        } else {
            clickCount = 1
        }

        // Storing every press time makes the window slide, and removing the pending runnable first
        // means a burst is judged only once, 500 ms after its final press.
        lastClickTime = currentTime

        // 移除之前的延迟任务
        clickHandler.removeCallbacks(clickRunnable)

        // 延迟判断最终点击次数（详细日志在延迟时打印）
        clickHandler.postDelayed(clickRunnable, CLICK_DELAY)
    }

    // 判断是否是耳机设备
    private fun isBluetoothAudioDevice(device: BluetoothDevice?): Boolean {
        // A null device, or one with no Bluetooth class (null major class), counts as not audio.
        if (device == null) return false
        return try {
            // 检查是否是音频设备
            val deviceClass = device.bluetoothClass?.majorDeviceClass
            deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
        } catch (e: Exception) {
            // Any exception while reading the class is logged and counts as not audio.
            Log.e(TAG, "判断蓝牙设备类型失败: ${e.message}")
            false
        }
    }

    // 注册所有广播接收器
    fun register() {
        // All registrations share one try, so if one throws, the later ones and the session setup
        // are skipped and only the error is logged.
        try {
            // 注册有线耳机广播
            val wiredFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            context.registerReceiver(wiredHeadsetReceiver, wiredFilter)
            Log.d(TAG, "有线耳机监听已注册")

            // 注册蓝牙耳机广播
            val bluetoothFilter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            }
            context.registerReceiver(bluetoothHeadsetReceiver, bluetoothFilter)
            Log.d(TAG, "蓝牙耳机监听已注册")

            // 注册媒体按键广播
            val mediaButtonFilter = IntentFilter(Intent.ACTION_MEDIA_BUTTON).apply {
                // A high priority puts this receiver ahead of lower-priority receivers when the
                // broadcast is ordered.
                priority = 1000
            }
            // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED; earlier
            // versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mediaButtonReceiver, mediaButtonFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(mediaButtonReceiver, mediaButtonFilter)
            }
            Log.d(TAG, "媒体按键广播监听已注册")

            // 初始化 MediaSession 支持（用于锁屏/后台场景）
            initMediaSession()
        } catch (e: Exception) {
            Log.e(TAG, "注册监听失败: ${e.message}")
        }
    }

    // 取消注册所有广播接收器
    fun unregister() {
        // If one unregisterReceiver call throws, for example for a receiver that was never
        // registered, the calls after it are skipped.
        try {
            context.unregisterReceiver(wiredHeadsetReceiver)
            context.unregisterReceiver(bluetoothHeadsetReceiver)
            context.unregisterReceiver(mediaButtonReceiver)
            Log.d(TAG, "所有耳机监听已取消注册")
        } catch (e: Exception) {
            Log.e(TAG, "取消注册监听失败: ${e.message}")
        }

        // 清理 MediaSession
        try {
            // The session is cleaned up in its own try so it runs even if unregistering failed,
            // and finally clears the field so the next register() builds a new session.
            mediaSession?.isActive = false
            mediaSession?.release()
        } catch (_: Exception) {
        } finally {
            mediaSession = null
        }
    }

    // 设置状态回调
    fun setHeadsetStateListener(listener: HeadsetStateListener?) {
        // Passing null removes the listener; every call site uses safe calls, so events arriving
        // with no listener are dropped.
        this.headsetStateListener = listener
    }

    // 设置媒体按键回调
    fun setMediaButtonListener(listener: MediaButtonListener?) {
        this.mediaButtonListener = listener
    }

    // 检查当前是否有有线耳机连接
    fun isWiredHeadsetConnected(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing audio service gives false rather than an error.
        return audioManager?.isWiredHeadsetOn == true
    }

    // 检查当前是否有蓝牙耳机连接
    fun isBluetoothHeadsetConnected(): Boolean {
        return false
    }

    // 初始化 MediaSession，用于锁屏/后台转发媒体按键
    private fun initMediaSession() {
        // Stops repeated register() calls from creating a second session.
        if (mediaSession != null) return

        val session = MediaSessionCompat(context, "HeadsetManagerSession")
        // Asks the session to receive media button and transport control events.
        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent?): Boolean {
                // Any ACTION_MEDIA_BUTTON intent is consumed, including key-up events and intents
                // with no key event, so none reach other players; only key-down events are
                // processed.
                if (mediaButtonIntent != null &&
                    TextUtils.equals(mediaButtonIntent.action, Intent.ACTION_MEDIA_BUTTON)
                ) {
                    val keyEvent = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        Log.d(TAG, "MediaSession onMediaButtonEvent: keyCode=${keyEvent.keyCode}")
                        // 交给统一的按键处理逻辑，拦截单/双/三击
                        handleMediaButtonEvent(keyEvent)
                    }
                    // 吞掉事件，避免继续传递给系统默认音乐播放器
                    return true
                }
                // Intents with any other action go to the default handling.
                return super.onMediaButtonEvent(mediaButtonIntent)
            }

            // Transport controls map one-to-one to listener calls and skip press counting.
            override fun onSkipToNext() {
                Log.d(TAG, "MediaSession onSkipToNext")
                mediaButtonListener?.onNext()
            }

            override fun onSkipToPrevious() {
                Log.d(TAG, "MediaSession onSkipToPrevious")
                mediaButtonListener?.onPrevious()
            }

            override fun onPlay() {
                Log.d(TAG, "MediaSession onPlay")
                mediaButtonListener?.onPlay()
            }

            override fun onPause() {
                Log.d(TAG, "MediaSession onPause")
                mediaButtonListener?.onPause()
            }
        })

        // The session is activated only after flags and callback are set, so no event arrives
        // before they are in place.
        session.isActive = true
        mediaSession = session
        Log.d(TAG, "MediaSession 已初始化并激活")
    }
}
