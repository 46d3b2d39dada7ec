/*
 * Shows a short toast saying playlists can't be imported without logging in.
 */
package com.seltanix.rongle.fragment

import android.content.Context
import android.widget.Toast

internal fun showNotLoggedInToast(context: Context) {
        Toast.makeText(context, "未登录，无法导入歌单", Toast.LENGTH_SHORT).show()
}
