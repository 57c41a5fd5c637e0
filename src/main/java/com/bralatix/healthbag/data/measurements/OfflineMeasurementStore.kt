/*
 * Keeps queued measurement captures as one JSON list in a file in the app's private files
 * directory. getAll reads and decodes the whole file on the IO dispatcher, and append and remove
 * each read that list, change it and write it back in full. A missing or undecodable file reads as
 * an empty list, so the next append overwrites it with just the new item.
 */
package com.bralatix.healthbag.data.measurements

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

class OfflineMeasurementStore(
    context: Context
) {
    private val file = File(context.filesDir, "pending_measurements.json")
    /**
     * Extra keys in the file are skipped when decoding, and null properties are left out when
     * encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; prettyPrint = false }
    // Appends and removes read, change and write the whole file, so they run one at a time.
    private val mutex = Mutex()

    suspend fun getAll(): List<PendingMeasurementCaptureDto> = withContext(Dispatchers.IO) {
        // getAll takes no lock, so append and remove can call it while holding the non-reentrant
        // Mutex.
        if (!file.exists()) emptyList() else runCatching {
            json.decodeFromString(ListSerializer(PendingMeasurementCaptureDto.serializer()), file.readText())
        }.getOrDefault(emptyList())
    }

    suspend fun append(item: PendingMeasurementCaptureDto) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val all = getAll().toMutableList()
            all += item
            save(all)
        }
    }

    suspend fun remove(localId: String) = withContext(Dispatchers.IO) {
        // An unknown id rewrites the same list, and every entry sharing the id is dropped.
        mutex.withLock { save(getAll().filterNot { it.localId == localId }) }
    }

    private fun save(items: List<PendingMeasurementCaptureDto>) {
        file.writeText(json.encodeToString(ListSerializer(PendingMeasurementCaptureDto.serializer()), items))
    }
}
