/*
 * Keeps a persistent queue of capture events, stored as one JSON list in the preference store, and
 * uploads it in batches. enqueue appends an event tagged with the stored student id. flushQueue
 * runs on the IO dispatcher, sends up to 25 of that student's oldest queued events, and removes
 * them once the response is final. Both hold one mutex over the whole read-modify-write of the
 * stored list, so concurrent calls cannot overwrite each other's changes.
 */
package com.selvario.common.security

import app.device.DeviceInfo
import platform.PlatformDetector
import dispatch.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import preferences.PreferenceStore

/**
 * Uploads capture events to the backend. [enqueue] persists events for the
 * current student to the key-value store; [flushQueue] POSTs a batch and
 * removes it from the queue once the server has answered it for good.
 */
class CaptureUploader(
    private val httpClient: HttpClient,
    private val keyValueStore: PreferenceStore,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The lock is held across the HTTP call in flushQueue, so enqueue waits until an upload
     * finishes.
     */
    private val mutex = Mutex()

    private fun getQueue(): List<QueuedCapture> {
        val raw = keyValueStore.getString("capture_event_queue") ?: return emptyList()
        // A stored list that fails to decode is treated as empty, and the next setQueue overwrites
        // it.
        return runCatching {
            json.decodeFromString(ListSerializer(QueuedCapture.serializer()), raw)
        }.getOrNull() ?: emptyList()
    }

    private suspend fun setQueue(events: List<QueuedCapture>) {
        // Caps storage at 200 by dropping the oldest entries: with 210 entries, entries 11 to 210
        // are kept.
        val toStore = events.takeLast(QUEUE_MAX)
        keyValueStore.putString(
            "capture_event_queue",
            json.encodeToString(ListSerializer(QueuedCapture.serializer()), toStore),
        )
    }

    private fun getStudentId(): String? =
        keyValueStore.getString("student_id").takeIf { !it.isNullOrBlank() }

    suspend fun enqueue(capture: CaptureEvent) {
        mutex.withLock {
            // Without a non-blank student id, the event is discarded rather than queued.
            val studentId = getStudentId() ?: return@withLock
            val current = getQueue()
            setQueue(
                current + QueuedCapture(
                    type = capture.type.wireValue,
                    at = capture.occurredAtMs,
                    studentId = studentId,
                ),
            )
        }
    }

    suspend fun flushQueue(): Unit =
        withContext(AppDispatchers.io()) {
            mutex.withLock {
                val studentId = getStudentId() ?: return@withLock
                val queue = getQueue()
                // Queue order is kept, so these are this student's first 25 entries; other
                // students' entries and the rest wait for later flushes.
                val forStudent = queue.filter { it.studentId == studentId }.take(BATCH_SIZE)
                if (forStudent.isEmpty()) return@withLock

                val platform = PlatformDetector.current().name.lowercase()
                val deviceId = DeviceInfo.getDeviceId()

                val sent = try {
                    val response = httpClient.post("$V1_PREFIX/student/security/capture-events") {
                        contentType(ContentType.Application.Json)
                        setBody(
                            CapturePayload(
                                events = forStudent.map {
                                    CapturePayloadEvent(
                                        type = it.type,
                                        platform = platform,
                                        deviceId = deviceId,
                                        occurredAt = it.at,
                                    )
                                },
                            ),
                        )
                    }
                    // 5xx, 401 and 429 responses leave sent false, so the batch stays queued for a
                    // later flush.
                    val status = response.status.value
                    // Client errors other than 401 and 429 will never succeed, so the batch is dropped as well.
                    response.status.isSuccess() || (status in 400..499 && status != 401 && status != 429)
                } catch (_: Exception) {
                    // Network or serialization failures also keep the batch for retry.
                    false
                }
                if (sent) {
                    // Matches entries by equals, so any entry equal to a sent one is removed too.
                    // The list read at the start is still current, because the mutex blocked
                    // enqueue meanwhile.
                    val remaining = queue.filter { it !in forStudent }
                    setQueue(remaining)
                }
            }
        }

    private companion object {
        private const val V1_PREFIX = "v1"
        private const val BATCH_SIZE = 25
        private const val QUEUE_MAX = 200
    }
}
