package com.seltanix.rongle.util

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 临时反转状态栏图标颜色（亮/暗），[invert] 返回的 [Token] 记下原来的状态，交给 [restore] 还原。
 */
object StatusBarIconUtil {

    class Token internal constructor(internal val lightStatusBars: Boolean)

    fun invert(activity: Activity): Token {
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        val token = Token(controller.isAppearanceLightStatusBars)
        controller.isAppearanceLightStatusBars = !token.lightStatusBars
        return token
    }

    /** token 为 null（未反转或已还原）时什么也不做。 */
    fun restore(activity: Activity, token: Token?) {
        token ?: return
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars =
            token.lightStatusBars
    }
}
