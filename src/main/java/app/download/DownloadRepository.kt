/*
 * Declares lookup, flow observation and suspending removal of download tasks by video id, plus
 * listing all tasks.
 */
package app.download

import com.selvario.models.DownloadTask
import kotlinx.coroutines.flow.Flow

interface DownloadRepository {
    fun observeVideo(videoId: String): Flow<DownloadTask?>
    fun getVideo(videoId: String): DownloadTask?
    fun getAllVideos(): List<DownloadTask>
    suspend fun removeVideo(videoId: String)
}
