/*
 * Watches the app's external files directory and removes any "database" subdirectory that appears
 * in it. startMonitoring finds the base path, clears a folder that already exists, creates the
 * base directory if needed, then builds and starts a FileObserver whose events go to
 * handleFileEvent. When a matching create or move-in event arrives, the listener is told about the
 * folder, and the tree is deleted depth-first; a successful delete fires the deleted callback.
 * stopMonitoring ends watching, and release also drops the listener. monitoredPath must be set
 * before the observer is built, because the pre-Q branch reads it.
 */
package com.seltanix.rongle

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.FileObserver
import android.util.Log

import java.io.File

class DatabaseFolderMonitor(private val context: Context) {

    companion object {
        private const val TAG = "DatabaseFolderMonitor"
        private const val DATABASE_FOLDER_NAME = "database"
    }

    /**
     * Kept so stopMonitoring can stop it; set back to null once it stops cleanly.
     */
    private var fileObserver: FileObserver? = null
    /**
     * Set by startMonitoring; handleFileEvent builds the folder path from it.
     */
    private var monitoredPath: String? = null
    private var listener: OnDatabaseDetectedListener? = null

    interface OnDatabaseDetectedListener {
        fun onDatabaseFolderDetected(folder: File)
        fun onDatabaseFolderDeleted(folder: File)
    }

    fun setOnDatabaseDetectedListener(listener: OnDatabaseDetectedListener) {
        this.listener = listener
    }

    fun startMonitoring() {
        // Stops any earlier observer first, so calling startMonitoring twice does not leave two
        // observers running.
        stopMonitoring()
        
        try {
            monitoredPath = getBasePath()
            
            // First check if database folder already exists at startup
            checkAndDeleteDatabaseFolder()
            
            // Create directory if needed
            val baseDir = File(monitoredPath)
            // If the directory cannot be created, no observer is built and monitoring stays off.
            if (!baseDir.exists()) {
                val created = baseDir.mkdirs()
                if (!created) {
                    Log.e(TAG, "Failed to create base directory")
                    return
                }
            }
            
            // Start monitoring for folder creation
            createFileObserver(baseDir)
            
            fileObserver?.startWatching()
            Log.d(TAG, "Database folder monitoring started at: $monitoredPath")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start monitoring: ${e.message}")
        }
    }

    fun stopMonitoring() {
        fileObserver?.let {
            try {
                it.stopWatching()
                fileObserver = null
                Log.d(TAG, "Database folder monitoring stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping file observer: ${e.message}")
            }
        }
    }

    private fun createFileObserver(baseDir: File) {
        // Monitor CREATE, MOVED_TO and MODIFY events
        val eventFilter = FileObserver.CREATE or FileObserver.MOVED_TO or FileObserver.MODIFY
        
        // On Q and later the File constructor is used; older builds use the String-path
        // constructor with monitoredPath, which is already assigned here.
        fileObserver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : FileObserver(baseDir, eventFilter) {
                override fun onEvent(event: Int, path: String?) {
                    handleFileEvent(event, path)
                }
            }
        } else {
            object : FileObserver(monitoredPath, eventFilter) {
                override fun onEvent(event: Int, path: String?) {
                    handleFileEvent(event, path)
                }
            }
        }
    }

    private fun handleFileEvent(event: Int, path: String?) {
        // Paths are relative to the watched directory; events without a path are ignored.
        if (path == null) return
        
        // Check if it's the database folder being created
        if (path == DATABASE_FOLDER_NAME || path.startsWith("$DATABASE_FOLDER_NAME/")) {
            val databaseFolder = File(monitoredPath, DATABASE_FOLDER_NAME)
            
            // MODIFY events pass the name check but never trigger deletion. A plain file named
            // "database" is also left alone because of the isDirectory check.
            if (((event and FileObserver.CREATE) != 0 || (event and FileObserver.MOVED_TO) != 0) &&
                databaseFolder.exists() && databaseFolder.isDirectory
            ) {
                Log.w(TAG, "Database folder detected: ${databaseFolder.absolutePath}")
                // The listener runs before deletion, so the folder still exists during this
                // callback.
                listener?.onDatabaseFolderDetected(databaseFolder)
                deleteDatabaseFolder(databaseFolder)
            }
        }
    }

    /**
     * Public and also called by manualCheck. It recomputes the base path instead of reading
     * monitoredPath, so it works even when monitoring is off.
     */
    fun checkAndDeleteDatabaseFolder() {
        try {
            val baseDir = File(getBasePath())
            val databaseFolder = File(baseDir, DATABASE_FOLDER_NAME)
            
            if (databaseFolder.exists() && databaseFolder.isDirectory) {
                Log.w(TAG, "Existing database folder found, deleting...")
                deleteDatabaseFolder(databaseFolder)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking database folder: ${e.message}")
        }
    }

    private fun deleteDatabaseFolder(databaseFolder: File?) {
        // A folder that is already gone is skipped silently, with no callback.
        if (databaseFolder == null || !databaseFolder.exists()) return
        
        try {
            val deleted = deleteDirectoryRecursive(databaseFolder)
            if (deleted) {
                Log.i(TAG, "Database folder deleted successfully: ${databaseFolder.absolutePath}")
                listener?.onDatabaseFolderDeleted(databaseFolder)
            } else {
                Log.e(TAG, "Failed to delete database folder: ${databaseFolder.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while deleting database folder: ${e.message}")
        }
    }

    /**
     * Deletes children before their parent, since File.delete fails on a non-empty directory, and
     * stops at the first failure, which leaves the rest in place. If listFiles returns null, the
     * children are skipped and the final delete fails for a non-empty directory.
     */
    private fun deleteDirectoryRecursive(directory: File): Boolean {
        if (directory.isDirectory) {
            val children = directory.listFiles()
            children?.forEach { child ->
                if (!deleteDirectoryRecursive(child)) {
                    return false
                }
            }
        }
        return directory.delete()
    }

    /**
     * On R and later the app's external files directory is used; older builds form the same
     * Android/data/<package>/files path from the external storage root.
     */
    private fun getBasePath(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ uses scoped storage
            context.getExternalFilesDir(null)?.absolutePath ?: ""
        } else {
            // Pre-Android 11
            val packageName = context.packageName
            "${Environment.getExternalStorageDirectory().absolutePath}/Android/data/$packageName/files"
        }
    }

    fun manualCheck() {
        checkAndDeleteDatabaseFolder()
    }

    /**
     * After release, callbacks stop until a new listener is set.
     */
    fun release() {
        stopMonitoring()
        listener = null
    }
}
