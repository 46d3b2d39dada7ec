/*
 * Keeps the local song list in one JSON file under app storage, using Gson. load reads it back,
 * and save overwrites it with the items and a timestamp. mergeAndSave and both remove methods load
 * the list, change it and save it whole.
 */
package com.seltanix.rongle.toolkit

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileReader
import java.io.FileWriter

object LocalAudioStore {

    private const val OUTPUT_DIR = ".AudioFlie"
    const val OUTPUT_JSON = "$OUTPUT_DIR/audio_data.json"

    private val gson = Gson()
    private val fileType = object : TypeToken<LocalAudioFile>() {}.type

    private fun getFile(context: Context): File {
        // External storage may be unavailable (null), so internal filesDir is the fallback.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(base, OUTPUT_JSON)
        try {
            // Failure is ignored; save would then throw when FileWriter opens the file.
            file.parentFile?.mkdirs()
        } catch (e: Exception) {
            // ignore
        }
        return file
    }

    fun save(context: Context, items: List<LocalAudioItem>) {
        val file = getFile(context)
        val data = LocalAudioFile(System.currentTimeMillis(), items)
        // FileWriter truncates, so the stored list is replaced, not appended.
        FileWriter(file).use { it -> gson.toJson(data, fileType, it) }
    }

    fun load(context: Context): List<LocalAudioItem> {
        val file = getFile(context)
        // A missing or empty file means nothing has been saved yet.
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            FileReader(file).use { reader ->
                val data = gson.fromJson<LocalAudioFile?>(reader, fileType)
                data?.items ?: emptyList()
            }
        } catch (_: Exception) {
            // Malformed JSON or any read error yields an empty list instead of throwing.
            emptyList()
        }
    }

    fun mergeAndSave(context: Context, newItems: List<LocalAudioItem>): Int {
        if (newItems.isEmpty()) return 0
        val existing = load(context)
        // Names compare trimmed and lowercased, so ' Song ' matches 'song'.
        val existingNames = existing
            .map { it.songName.trim().lowercase() }
            .toHashSet()
        val toAdd = newItems.filter { item ->
            val name = item.songName.trim().lowercase()
            // add is false for a known name, so both stored and in-batch repeats are dropped: with
            // stored 'a' and new ['A','b','b'], only one 'b' is added; blank names are skipped.
            name.isNotEmpty() && existingNames.add(name)
        }
        if (toAdd.isEmpty()) return 0
        save(context, existing + toAdd)
        return toAdd.size
    }

    /** 移除 play_path 非空的条目，返回被移除条目的 songId */
    fun removeItemsWithPlayPath(context: Context): List<String> {
        val existing = load(context)
        if (existing.isEmpty()) return emptyList()
        val removedIds = existing
            .filter { it.play_path.isNotEmpty() }
            .map { it.songId }
        if (removedIds.isEmpty()) return emptyList()
        val remaining = existing.filter { it.play_path.isEmpty() }
        save(context, remaining)
        return removedIds
    }

    /** 移除 fileType == "scan" 的条目，返回被移除条目的 songId */
    fun removeScanItems(context: Context): List<String> {
        val existing = load(context)
        if (existing.isEmpty()) return emptyList()
        val removedIds = existing
            .filter { it.fileType == "scan" }
            .map { it.songId }
        // With no "scan" entries the file is not rewritten.
        if (removedIds.isEmpty()) return emptyList()
        val remaining = existing.filter { it.fileType != "scan" }
        save(context, remaining)
        return removedIds
    }

}
