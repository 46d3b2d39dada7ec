/*
 * Appends every log call as one JSON line to numbered files named logs_NNN.json, in a directory
 * chosen when init runs. After maxLogsPerFile lines it moves to the next index, and it deletes the
 * lowest-numbered files once more than maxFiles exist. init must run first: it creates the Gson
 * instance that isInitialized checks, resolves the directory, and resumes from the highest
 * existing file index and that file's line count. log holds the write lock while it builds the id,
 * formats the entry, writes and rotates, so the file index, line count and id counter change
 * together; getLogFiles and getLogDirectory take only the read lock.
 */
package com.seltanix.rongle

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Android 文件日志工具
 * 功能：线程安全写入、毫秒级时间戳、分页存储、自动轮转
 */
object BmLogger {

    /**
     * Joined with the counter value, so counter 7 gives the id "bm_7".
     */
    private const val ID_PREFIX = "bm_"

    /**
     * A non-null value is what marks the logger as initialized; only init assigns it.
     */
    private var gson: Gson? = null
    private var logDirectory: File? = null
    /**
     * Restarts at 1 on every process start and on clearAllLogs, so the same id can appear again in
     * different runs.
     */
    private val logIdCounter = AtomicLong(1) // 从1开始自增
    private val lock = ReentrantReadWriteLock() // 读写锁保证并发安全

    // 配置参数
    var config: LogConfig = LogConfig()
        private set
    /**
     * Index of the file now being written and the number of lines in it; both are changed only
     * under the write lock.
     */
    private var currentFileIndex = 1
    private var currentLogCount = 0
    private lateinit var dateFormat: SimpleDateFormat

    val isInitialized: Boolean get() = gson != null

    /**
     * 初始化入口 - 必须调用
     * @param config 日志配置
     * @param baseDir 基础目录 (默认: 外部存储目录)
     */
    fun init(config: LogConfig = LogConfig(), baseDir: File? = null) {
        this.gson = GsonBuilder().disableHtmlEscaping().create()
        this.config = config
        // Built from the configured pattern and locale; it is used only inside log's write lock,
        // since SimpleDateFormat keeps internal state while it formats.
        this.dateFormat = SimpleDateFormat(config.dateFormat, config.locale)

        lock.write {
            val baseDirectory = baseDir ?: getDefaultBaseDir()
            logDirectory = File(baseDirectory, config.directoryName)
            logDirectory?.mkdirs()

            // 初始化文件索引
            currentFileIndex = findLatestFileIndex()
            currentLogCount = getCurrentFileLogCount()
        }
    }

    /**
     * 获取默认基础目录 (通过反射获取)
     */
    private fun getDefaultBaseDir(): File {
        // Reflection lets this run where the Android class is absent; any failure falls back to
        // the process working directory.
        return try {
            // 通过反射调用 Environment.getExternalStorageDirectory()
            val environmentClass = Class.forName("android.os.Environment")
            val method = environmentClass.getMethod("getExternalStorageDirectory")
            method.invoke(null) as File
        } catch (e: Exception) {
            // 回退到用户目录
            File(System.getProperty("user.dir"))
        }
    }

    /**
     * 核心日志方法
     */
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        // Before init the entry is dropped with a console message rather than an exception.
        if (!isInitialized) {
            println("BmLogger not initialized! Call init() first.")
            return
        }

        lock.write {
            try {
                // The id and timestamp are taken under the lock, so ids increase in the order
                // lines reach the file.
                val logId = generateLogId()
                val timestamp = System.currentTimeMillis()
                val logEntry = LogEntry(
                    id = logId,
                    timestamp = timestamp,
                    time = dateFormat.format(Date(timestamp)),
                    level = level.name,
                    tag = tag,
                    message = message,
                    threadName = Thread.currentThread().name,
                    throwable = throwable?.let { getStackTraceString(it) }
                )

                // disableHtmlEscaping keeps characters such as < and = literal in the JSON line.
                val jsonLog = gson!!.toJson(logEntry)
                writeLogToFile(jsonLog)
            } catch (e: Exception) {
                // Write errors are printed and swallowed, so log never throws to its caller and
                // the entry is lost.
                println("BmLogger write failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 获取异常堆栈信息
     */
    private fun getStackTraceString(throwable: Throwable): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        throwable.printStackTrace(printWriter)
        return stringWriter.toString()
    }

    /**
     * 生成唯一日志ID
     */
    private fun generateLogId(): String {
        return "$ID_PREFIX${logIdCounter.getAndIncrement()}"
    }

    /**
     * 写入日志到文件
     */
    private fun writeLogToFile(jsonString: String) {
        val currentFile = getCurrentLogFile()

        // 检查文件是否存在，不存在则创建
        if (!currentFile.exists()) {
            currentFile.createNewFile()
            currentLogCount = 0
        }

        // 追加日志
        currentFile.appendText("$jsonString\n")
        currentLogCount++

        // 检查是否需要轮转到下一个文件
        if (currentLogCount >= config.maxLogsPerFile) {
            currentFileIndex++
            currentLogCount = 0
            performLogRotation()
        }
    }

    /**
     * 执行日志轮转管理
     */
    private fun performLogRotation() {
        // Files are sorted by numeric index, with unparsable names treated as 0; with maxFiles 5
        // and 7 files present, the two lowest indexes are deleted.
        logDirectory?.let { directory ->
            val logFiles = directory.listFiles { file ->
                file.isFile && file.name.matches(Regex("logs_\\d+\\.json"))
            }?.sortedBy { it.name.removePrefix("logs_").removeSuffix(".json").toIntOrNull() ?: 0 }

            if (logFiles != null && logFiles.size > config.maxFiles) {
                // 删除最旧的文件
                val filesToDelete = logFiles.take(logFiles.size - config.maxFiles)
                filesToDelete.forEach { it.delete() }
            }
        }
    }

    /**
     * 获取当前可写的日志文件
     */
    private fun getCurrentLogFile(): File {
        // %03d pads to at least three digits: index 7 gives logs_007.json and 1234 gives
        // logs_1234.json, which the \d+ pattern still matches.
        val fileName = "logs_${String.format("%03d", currentFileIndex)}.json"
        return File(logDirectory, fileName)
    }

    /**
     * 查找最新的日志文件索引
     */
    private fun findLatestFileIndex(): Int {
        // Falls back to 1 when the directory is null, cannot be listed, or holds no matching
        // files.
        return logDirectory?.listFiles { file ->
            file.isFile && file.name.matches(Regex("logs_\\d+\\.json"))
        }?.mapNotNull {
            it.name.removePrefix("logs_").removeSuffix(".json").toIntOrNull()
        }?.maxOrNull() ?: 1
    }

    /**
     * 获取当前文件的日志计数
     */
    private fun getCurrentFileLogCount(): Int {
        val currentFile = getCurrentLogFile()
        return if (currentFile.exists()) {
            // Each entry ends with one newline, so the line count equals the entry count.
            currentFile.readLines().size
        } else {
            0
        }
    }

    /**
     * 获取所有日志文件
     */
    fun getLogFiles(): List<File> {
        // Ascending by index; empty when there is no directory.
        return lock.read {
            logDirectory?.listFiles { file ->
                file.isFile && file.name.matches(Regex("logs_\\d+\\.json"))
            }?.sortedBy { it.name.removePrefix("logs_").removeSuffix(".json").toIntOrNull() ?: 0 } ?: emptyList()
        }
    }

    /**
     * 清除所有日志
     */
    fun clearAllLogs() {
        lock.write {
            // Deletes every file in the directory, not only logs_ files; afterwards the next entry
            // goes to logs_001.json with id bm_1.
            logDirectory?.listFiles()?.forEach { it.delete() }
            currentFileIndex = 1
            currentLogCount = 0
            logIdCounter.set(1)
        }
    }

    /**
     * 获取日志目录路径
     */
    fun getLogDirectory(): File? {
        return lock.read {
            logDirectory
        }
    }

    // 便捷日志方法
    fun verbose(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.VERBOSE, tag, message, throwable)

    /**
     * Each wrapper forwards to log with a fixed level.
     */
    fun debug(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.DEBUG, tag, message, throwable)

    fun info(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.INFO, tag, message, throwable)

    fun warn(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.WARN, tag, message, throwable)

    fun error(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.ERROR, tag, message, throwable)
}
