/*
 * Gson type token that captures Map<String, String> for generic deserialization.
 */
package com.seltanix.rongle.toolkit.imagekit

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<Map<String, String>>()
