/*
 * Implements DownloadRepository with no backing data: the flow completes without emitting, lookups
 * give null or empty, removal does nothing.
 */
package app.download

import com.selvario.models.DownloadTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class DownloadRepositoryImpl : DownloadRepository {
    override fun observeVideo(videoId: String): Flow<DownloadTask?> = flow { }
    override fun getVideo(videoId: String): DownloadTask? = null
    override fun getAllVideos(): List<DownloadTask> = emptyList()
    override suspend fun removeVideo(videoId: String) { }
}
