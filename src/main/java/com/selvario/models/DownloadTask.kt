package com.selvario.models

/** One download the downloader is running or ran: its item id, status and progress (0..1). */
data class DownloadTask(
    val id: String? = null,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f,
)
