/*
 * Top-level helpers, visible from Java as static methods of BmLoggerKt, that forward to BmLogger's
 * level methods.
 */
@file:JvmName("BmLoggerKt")

package com.seltanix.rongle

/**
 * 按日志级别延迟生成消息并记录
 */
fun bmLog(level: LogLevel = LogLevel.DEBUG, tag: String, message: () -> String, throwable: Throwable? = null) {
    // The lambda is evaluated here as an argument, so it runs even when BmLogger is not
    // initialized and drops the entry.
    when (level) {
        LogLevel.VERBOSE -> BmLogger.verbose(tag, message(), throwable)
        LogLevel.DEBUG -> BmLogger.debug(tag, message(), throwable)
        LogLevel.INFO -> BmLogger.info(tag, message(), throwable)
        LogLevel.WARN -> BmLogger.warn(tag, message(), throwable)
        LogLevel.ERROR -> BmLogger.error(tag, message(), throwable)
    }
}

/**
 * Plain-string overload that always logs at DEBUG.
 */
fun bmLog(tag: String,message:String, throwable: Throwable?=null)= BmLogger.debug(tag,message,throwable)
