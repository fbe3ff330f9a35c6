package com.selvario.models

/** Where a download stands. */
enum class DownloadStatus { NOT_DOWNLOADED, QUEUED, DOWNLOADING, COMPLETED, FAILED }
