/*
 * One log record for Gson, with each field mapped to a fixed JSON key; threadName serializes as
 * "thread", and throwable stays null unless given.
 */
package com.seltanix.rongle

import com.google.gson.annotations.SerializedName

data class LogEntry(
    @SerializedName("id")
    val id: String,
    
    @SerializedName("timestamp")
    val timestamp: Long,
    
    @SerializedName("time")
    val time: String,
    
    @SerializedName("level")
    val level: String,
    
    @SerializedName("tag")
    val tag: String,
    
    @SerializedName("message")
    val message: String,
    
    @SerializedName("thread")
    val threadName: String,
    
    @SerializedName("throwable")
    val throwable: String? = null
)
