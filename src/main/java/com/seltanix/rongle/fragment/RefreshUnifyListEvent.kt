package com.seltanix.rongle.fragment

/** EventBus event: a playlist was deleted and song lists should reload. */
class RefreshUnifyListEvent
