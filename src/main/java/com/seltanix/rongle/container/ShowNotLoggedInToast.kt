/*
 * Shows a short toast saying a playlist import needs a login.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.widget.Toast

internal fun showNotLoggedInToast(ctx: Context) {
    Toast.makeText(ctx, "未登录，无法导入歌单", Toast.LENGTH_SHORT).show()
}
