/*
 * Suspending API for video metadata, status and file bytes, keyed by video id or file name. Here
 * every getter returns null or an empty list, saveFile returns null, writes and deletes do
 * nothing, and createEmptyStats returns a default DownloadStats.
 */
package app.download

import com.selvario.models.DownloadStats
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta

class DownloadStorage {
    suspend fun getMeta(videoId: String): DownloadedVideoMeta? = null
    suspend fun getAllMetas(): List<DownloadedVideoMeta> = emptyList()
    suspend fun saveMeta(meta: DownloadedVideoMeta) { }
    suspend fun updateStatus(videoId: String, status: DownloadStatus) { }
    suspend fun deleteMeta(videoId: String) { }
    suspend fun saveFile(fileName: String, data: ByteArray): String? = null
    suspend fun readFile(fileName: String): ByteArray? = null
    suspend fun deleteFile(fileName: String) { }
    suspend fun createEmptyStats(): DownloadStats = DownloadStats()
}
