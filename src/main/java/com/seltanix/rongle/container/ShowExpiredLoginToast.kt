/*
 * Shows a short toast asking the user to log in again.
 */
package com.seltanix.rongle.container

import android.content.Context
import android.widget.Toast

internal fun showExpiredLoginToast(ctx: Context) {
    Toast.makeText(ctx, "登录信息失效，请重新登录", Toast.LENGTH_SHORT).show()
}
