/*
 * Drives a downloads screen: loadDownloads reads completed metas and downloading or queued tasks
 * off the main thread, turns them into one flat list of headers and rows with buildItems, and
 * publishes it through uiState. While tasks are active, observeProgress polls each downloading row
 * every 500 ms. It either patches progress in place or, once a task is gone, completed or failed,
 * starts a full reload. Selection, deletion and error clearing all change the same state flow
 * through compare-and-set retry loops, and navigation requests leave through the events channel.
 */
package app.downloads

import dispatch.AppDispatchers
import app.download.DownloadRepository
import app.download.DownloadStorage
import navigation.NavEvent
import navigation.OnboardingStep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadTask
import com.selvario.models.DownloadedVideoMeta
import com.selvario.models.ErrorData
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Builds the downloads screen from completed metas in storage and in-progress tasks in
 * downloadRepository, then polls progress while any task is downloading or queued.
 */
class DownloadsViewModel(
    private val storage: DownloadStorage,
    private val downloadRepository: DownloadRepository
) : ViewModel() {

    /**
     * Starts with isLoading true, so the first collected state shows loading before the load
     * launched from init finishes.
     */
    private val _uiState: MutableStateFlow<DownloadsUiState> = MutableStateFlow(DownloadsUiState(isLoading = true))
    val uiState: StateFlow<DownloadsUiState> = _uiState.asStateFlow()

    /**
     * A default Channel has no buffer, so send in openDownload suspends until a collector receives
     * the event.
     */
    private val _events = Channel<NavEvent>()
    val events: Flow<NavEvent> = _events.receiveAsFlow()

    /**
     * Holds the single polling coroutine; observeProgress cancels any earlier one before storing a
     * new one.
     */
    private var progressJob: Job? = null

    init {
        loadDownloads()
    }

    fun loadDownloads() {
        viewModelScope.launch {
            // Compare-and-set loop: it reads the state, builds a copy and retries if another
            // update replaced the state in between. Every state change in this class uses the same
            // pattern.
            while (true) {
                val current = _uiState.value
                if (_uiState.compareAndSet(current, current.copy(isLoading = true, error = null))) break
            }
            try {
                // Thumbnails are read only for completed metas, and a failed readFile becomes null
                // for that id, so one unreadable file doesn't fail the whole load.
                val metas = withContext(AppDispatchers.io()) {
                    storage.getAllMetas().filter { it.status == DownloadStatus.COMPLETED }
                }
                val tasks = withContext(AppDispatchers.io()) {
                    downloadRepository.getAllVideos().filter { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED }
                }
                // A downloading row's meta is not completed yet, so it is read by the task's id.
                val taskMetas = withContext(AppDispatchers.io()) {
                    // Tasks with a null id, or without a stored meta, get no entry here, so their
                    // rows fall back to placeholder title and type.
                    tasks.mapNotNull { task -> task.id?.let { storage.getMeta(it) } }
                }
                val thumbnails = withContext(AppDispatchers.io()) {
                    metas.associate { meta ->
                        meta.id to runCatching { storage.readFile(meta.id) }.getOrNull()
                    }
                }
                val items = buildItems(metas, tasks, taskMetas, thumbnails)
                while (true) {
                    val current = _uiState.value
                    if (_uiState.compareAndSet(
                            current,
                            current.copy(
                                isLoading = false,
                                items = items,
                                totalCount = metas.size,
                                downloadingCount = tasks.size,
                                error = null
                            )
                        )
                    ) break
                }
                // Polling starts only when some task is active; null ids are dropped from the list
                // passed in.
                if (tasks.isNotEmpty()) observeProgress(tasks.mapNotNull { it.id })
            } catch (e: Exception) {
                // Any exception from storage or the repository ends here; the previous items stay
                // in place and only the loading flag and error change.
                while (true) {
                    val current = _uiState.value
                    if (_uiState.compareAndSet(
                            current,
                            current.copy(
                                isLoading = false,
                                error = ErrorData("Error", "Failed to load downloads")
                            )
                        )
                    ) break
                }
            }
        }
    }

    private fun observeProgress(ids: List<String>) {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (true) {
                // The wait comes before each round, so the first lookup happens 500 ms after
                // polling starts.
                delay(500L)
                var hasChanged = false
                // Looks up each downloading row one at a time on the IO dispatcher; other row
                // types pass through unchanged.
                val updatedItems = _uiState.value.items.map { item ->
                    if (item is ListItem.DownloadingItem) {
                        val task = withContext(AppDispatchers.io()) {
                            downloadRepository.getVideo(item.id)
                        }

                        // A missing task or one in a terminal state means the list must be rebuilt.
                        if (task == null) {
                            hasChanged = true
                            item
                        } else if (task.status == DownloadStatus.COMPLETED ||
                            task.status == DownloadStatus.FAILED) {
                            hasChanged = true
                            item
                        } else {
                            // A task that is still active only carries its new progress into the
                            // row.
                            item.copy(progress = task.progress)
                        }
                    } else {
                        item
                    }
                }

                if (hasChanged) {
                    // Reload everything once any download has finished or disappeared
                    progressJob?.cancel()
                    // loadDownloads launches a separate coroutine in viewModelScope, so it keeps
                    // running after this job is cancelled; break ends the polling loop.
                    loadDownloads()
                    break
                } else {
                    // Only the polled progress is applied to the current list, so rows changed
                    // during the lookups (a deletion, for example) stay as they are now.
                    val progress = updatedItems.filterIsInstance<ListItem.DownloadingItem>().associate { it.id to it.progress }
                    while (true) {
                        val current = _uiState.value
                        // For example, if polling returned progress 40 for row a and the current
                        // list holds rows a and b, a gets 40 and b keeps its own value.
                        if (_uiState.compareAndSet(current, current.copy(items = current.items.map { if (it is ListItem.DownloadingItem) it.copy(progress = progress[it.id] ?: it.progress) else it }))) break
                    }
                }
            }
        }
    }

    fun openDownload(item: ListItem.VideoItem) {
        viewModelScope.launch {
            // Types "pdf" and "document" open the PDF viewer; any other type opens the video
            // viewer.
            val isPdf = item.type == "pdf" || item.type == "document"
            val step = if (isPdf) OnboardingStep.PDF_VIEWER else OnboardingStep.VIDEO_VIEWER
            // The title argument is cut to its first 45 characters, so a 60-character title
            // arrives shortened.
            _events.send(NavEvent.OpenViewerEvent(step, mapOf("id" to item.id, "title" to item.title.take(45))))
        }
    }

    fun selectItem(item: ListItem.VideoItem) {
        while (true) {
            val current = _uiState.value
            if (_uiState.compareAndSet(current, current.copy(selectedItem = item))) break
        }
    }

    fun clearSelection() {
        while (true) {
            val current = _uiState.value
            if (_uiState.compareAndSet(current, current.copy(selectedItem = null))) break
        }
    }

    fun deleteSelected() {
        // With nothing selected, the call returns without touching the state.
        val item = _uiState.value.selectedItem ?: return
        while (true) {
            val current = _uiState.value
            // Selection is cleared and isDeleting set right away, before any storage work starts.
            if (_uiState.compareAndSet(current, current.copy(selectedItem = null, isDeleting = true))) break
        }
        viewModelScope.launch {
            try {
                // Meta, file and repository entry are removed in that order; an exception in one
                // skips the later steps and goes to the catch, and steps already done are not
                // undone.
                withContext(AppDispatchers.io()) {
                    storage.deleteMeta(item.id)
                    storage.deleteFile(item.id)
                    downloadRepository.removeVideo(item.id)
                }
                while (true) {
                    val current = _uiState.value
                    // totalCount is held at zero or above, so deleting when the count is already 0
                    // leaves it at 0.
                    if (_uiState.compareAndSet(
                            current,
                            current.copy(
                                items = removeDownload(current.items, item.id),
                                totalCount = (current.totalCount - 1).coerceAtLeast(0),
                                isDeleting = false
                            )
                        )
                    ) break
                }
            } catch (e: Exception) {
                while (true) {
                    val current = _uiState.value
                    if (_uiState.compareAndSet(
                            current,
                            current.copy(isDeleting = false, error = ErrorData("Error", "Failed to delete download"))
                        )
                    ) break
                }
            }
        }
    }

    fun hideDeleteConfirm() {
        while (true) {
            val current = _uiState.value
            // Only the error field is reset; selection and items are left as they are.
            if (_uiState.compareAndSet(current, current.copy(error = null))) break
        }
    }

    override fun onCleared() {
        // Stops the polling loop before the ViewModel's scope is torn down.
        progressJob?.cancel()
        super.onCleared()
    }

    private fun buildItems(
        metas: List<DownloadedVideoMeta>,
        tasks: List<DownloadTask>,
        taskMetas: List<DownloadedVideoMeta>,
        thumbnails: Map<String, ByteArray?>
    ): List<ListItem> {
        val result = mutableListOf<ListItem>()

        if (tasks.isNotEmpty()) {
            // The header count is the number of tasks before duplicate ids are removed below.
            result.add(ListItem.SectionHeader("__downloading__", "Downloading", tasks.size, null))
            // Tasks sharing an id give one row, using the first meta found for that id; a null id
            // becomes an empty-string row id.
            tasks.distinctBy { it.id }.forEach { task ->
                val meta = taskMetas.find { it.id == task.id }
                result.add(
                    ListItem.DownloadingItem(
                        id = task.id ?: "",
                        title = meta?.title ?: "Downloading…",
                        type = meta?.type ?: "video",
                        thumbnailUrl = meta?.thumbnailUrl,
                        progress = task.progress,
                        bunnyLibrary = meta?.categoryKey,
                        bunnyGuid = meta?.subcategoryId
                    )
                )
            }
        }

        // Newest first. Categories keep the order in which their newest item appears, and groupBy
        // keeps this order inside each group.
        val completedMetas = metas.distinctBy { it.id }.sortedByDescending { it.downloadedAt }
        val categories = completedMetas.map { it.categoryKey ?: "__other__" }.distinct()
        val metasByCategory = completedMetas.groupBy { it.categoryKey ?: "__other__" }

        categories.forEach { catKey ->
            val catMetas = metasByCategory[catKey] ?: return@forEach
            // A null category key is grouped under "__other__"; the section title comes from that
            // category's newest meta.
            val catTitle = catMetas.first().categoryTitle ?: "Other Downloads"
            // Uses the first non-empty image list in date order, or null if none has one.
            val catImageUrl = catMetas.firstNotNullOfOrNull { it.categoryImages?.takeIf { images -> images.isNotEmpty() } }

            result.add(ListItem.SectionHeader(catKey, catTitle, catMetas.size, catImageUrl))

            // Subcategories are grouped by normalized name, so " Math " and "math" land under one
            // header.
            val subcategories = catMetas.mapNotNull { normalizeCategory(it) }.distinct()
            val withSub = catMetas.filter { normalizeCategory(it) != null }
            val bySubKey = withSub.groupBy { normalizeCategory(it).orEmpty() }
            val noSubMetas = catMetas.filter { normalizeCategory(it) == null }

            subcategories.forEach { subKey ->
                val subMetas = bySubKey[subKey] ?: return@forEach
                val subTitle = subMetas.first().subcategoryName ?: "Other"
                // The header keeps the first meta's subcategoryId, or the normalized key when that
                // id is null.
                val originalName = subMetas.first().subcategoryId ?: subKey

                result.add(ListItem.CategoryHeader(catKey, originalName, subTitle, subKey))
                subMetas.forEach { meta ->
                    result.add(meta.toVideoItem(thumbnails, catKey, originalName))
                }
            }
            // Metas without a usable subcategory name are listed after all subcategory groups of
            // the category.
            noSubMetas.forEach { meta ->
                result.add(meta.toVideoItem(thumbnails, catKey, null))
            }
        }

        return result
    }

    private fun normalizeCategory(meta: DownloadedVideoMeta): String? {
        // For example, " Math " gives "math", while a blank or null name gives null.
        val value = meta.subcategoryName?.trim()?.takeIf { it.isNotEmpty() }
        return value?.lowercase()
    }

    /**
     * The "__other__" key maps back to a null category, and a missing or failed thumbnail becomes
     * null.
     */
    private fun com.selvario.models.DownloadedVideoMeta.toVideoItem(
        thumbnails: Map<String, ByteArray?>,
        catKey: String,
        subcategory: String?
    ): ListItem.VideoItem = ListItem.VideoItem(
        id,
        title ?: "Untitled",
        type ?: "video",
        filePath,
        libraryId,
        thumbnails[id],
        thumbnailUrl,
        videoGuid,
        downloadedAt,
        if (catKey == "__other__") null else catKey,
        subcategory
    )

    private fun removeDownload(items: List<ListItem>, id: String): List<ListItem> {
        // Only completed VideoItem rows match; a DownloadingItem with the same id stays.
        val filtered = items.filterNot { it is ListItem.VideoItem && it.id == id }

        val cleaned = mutableListOf<ListItem>()
        val pendingHeaders = mutableListOf<ListItem>()

        // Headers are held back until a row follows them. For example, after removing x from
        // [section A, video x, section B, video y], A is never added and the result is [B, y].
        for (item in filtered) {
            when (item) {
                is ListItem.SectionHeader,
                is ListItem.CategoryHeader -> pendingHeaders += item
                is ListItem.VideoItem,
                is ListItem.DownloadingItem -> {
                    cleaned.addAll(pendingHeaders)
                    pendingHeaders.clear()
                    cleaned.add(item)
                }
            }
        }

        // Drop trailing headers that don't contain any items.
        return cleaned
    }
}
