/*
 * Reads log entries stored as one JSON object per line, decodes them with Gson, and offers
 * lookups, filters, statistics and JSON export over them. Every query except readLogsFromFile goes
 * through readAllLogs, which re-reads each file listed by BmLogger.getLogFiles on every call, so
 * nothing is cached between calls. Unreadable files and undecodable lines are printed and skipped
 * rather than thrown.
 */
package com.seltanix.rongle

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

/**
 * 日志读取器
 * 提供各种方式读取和解析日志
 */
object LogReader {
    /**
     * Compact instance shared by parsing and by non-pretty export.
     */
    private val gson = Gson()
    
    /**
     * 从单个日志文件读取所有日志
     * @param file 日志文件
     * @return 日志实体列表
     */
    fun readLogsFromFile(file: File): List<LogEntry> {
        // A failure while reading the file yields an empty list instead of propagating.
        return try {
            if (!file.exists()) {
                return emptyList()
            }
            
            // The whole file is loaded into memory, and each line is parsed on its own, so one
            // malformed line drops only that entry.
            file.readLines()
                .mapNotNull { line ->
                    if (line.isNotBlank()) {
                        try {
                            gson.fromJson(line, LogEntry::class.java)
                        } catch (e: Exception) {
                            // 忽略解析失败的行
                            println("Failed to parse log line: $line, error: ${e.message}")
                            null
                        }
                    } else {
                        null
                    }
                }
        } catch (e: Exception) {
            println("Failed to read log file: ${file.name}, error: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * 读取所有日志文件
     * @return 日志实体列表
     */
    fun readAllLogs(): List<LogEntry> {
        val allLogs = mutableListOf<LogEntry>()
        
        // Entries keep the order of the files and of the lines within them; duplicates across
        // files are not removed.
        BmLogger.getLogFiles().forEach { file ->
            allLogs.addAll(readLogsFromFile(file))
        }
        
        return allLogs
    }
    
    /**
     * 根据ID查找日志
     * @param logId 日志ID
     * @return 日志实体，如果不存在返回null
     */
    fun findLogById(logId: String): LogEntry? {
        // Returns the first match in file order, or null when nothing matches.
        return readAllLogs().find { it.id == logId }
    }
    
    /**
     * 根据标签筛选日志
     * @param tag 标签
     * @return 日志实体列表
     */
    fun filterLogsByTag(tag: String): List<LogEntry> {
        return readAllLogs().filter { it.tag == tag }
    }
    
    /**
     * 根据日志级别筛选日志
     * @param level 日志级别
     * @return 日志实体列表
     */
    fun filterLogsByLevel(level: LogLevel): List<LogEntry> {
        // Compares the stored level string exactly, case-sensitively, against the enum constant's
        // name.
        return readAllLogs().filter { it.level == level.name }
    }
    
    /**
     * 根据关键字搜索日志
     * @param keyword 关键字
     * @return 匹配的日志实体列表
     */
    fun searchLogs(keyword: String): List<LogEntry> {
        // A null throwable gives null, and null == true is false, so such entries match only on
        // message or tag.
        return readAllLogs().filter { logEntry ->
            logEntry.message.contains(keyword, ignoreCase = true) ||
            logEntry.tag.contains(keyword, ignoreCase = true) ||
            logEntry.throwable?.contains(keyword, ignoreCase = true) == true
        }
    }
    
    /**
     * 根据时间段筛选日志
     * @param startTime 开始时间（时间戳）
     * @param endTime 结束时间（时间戳）
     * @return 日志实体列表
     */
    fun filterLogsByTimeRange(startTime: Long, endTime: Long): List<LogEntry> {
        // The range includes both ends; with startTime greater than endTime it is empty and
        // nothing matches.
        return readAllLogs().filter { logEntry ->
            logEntry.timestamp in startTime..endTime
        }
    }
    
    /**
     * 获取日志统计信息
     * @return 日志统计信息
     */
    fun getLogStatistics(): Map<String, Any?> {
        val allLogs = readAllLogs()
        
        // With no logs, total is 0, both count maps are empty, and earliest and latest are null.
        return mapOf(
            "total" to allLogs.size,
            "byLevel" to allLogs.groupingBy { it.level }.eachCount(),
            "byTag" to allLogs.groupingBy { it.tag }.eachCount(),
            "earliest" to allLogs.minByOrNull { it.timestamp }?.time,
            "latest" to allLogs.maxByOrNull { it.timestamp }?.time
        )
    }
    
    /**
     * 导出日志到JSON文件
     * @param outputFile 输出文件
     * @param prettyPrint 是否格式化输出
     * @return 是否成功
     */
    fun exportLogsToFile(outputFile: File, prettyPrint: Boolean = true): Boolean {
        return try {
            val gsonInstance = if (prettyPrint) GsonBuilder().setPrettyPrinting().create() else gson
            val logs = readAllLogs()
            
            // Each entry becomes a tree, and the list is written out as a single JSON array that
            // replaces any existing file content.
            val jsonArray = logs.map { gsonInstance.toJsonTree(it) }
            val json = gsonInstance.toJson(jsonArray)
            
            outputFile.writeText(json)
            true
        } catch (e: Exception) {
            println("Failed to export logs: ${e.message}")
            false
        }
    }
}
