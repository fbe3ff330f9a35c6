package app.downloads

/** A row of the downloads library. */
sealed class ListItem {
    data class SectionHeader(val key: String, val title: String, val count: Int, val imageUrl: String?) : ListItem()

    data class CategoryHeader(val categoryKey: String, val subcategoryId: String, val title: String, val key: String) : ListItem()

    data class DownloadingItem(
        val id: String,
        val title: String,
        val type: String,
        val thumbnailUrl: String?,
        val progress: Float,
        val bunnyLibrary: String?,
        val bunnyGuid: String?,
    ) : ListItem()

    class VideoItem(
        val id: String,
        val title: String,
        val type: String,
        val filePath: String?,
        val libraryId: String?,
        val thumbnail: ByteArray?,
        val thumbnailUrl: String?,
        val videoGuid: String?,
        val downloadedAt: Long,
        val categoryKey: String?,
        val subcategory: String?,
    ) : ListItem()
}
