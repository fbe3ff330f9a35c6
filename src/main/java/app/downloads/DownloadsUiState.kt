package app.downloads

import com.selvario.models.ErrorData

/** The downloads library: its rows, counts, the selected row and the delete state. */
data class DownloadsUiState(
    val isLoading: Boolean = false,
    val items: List<ListItem> = emptyList(),
    val totalCount: Int = 0,
    val downloadingCount: Int = 0,
    val selectedItem: ListItem.VideoItem? = null,
    val isDeleting: Boolean = false,
    val error: ErrorData? = null,
)
