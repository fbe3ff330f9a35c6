/*
 * Drives a course or package detail screen. It reads a course id and product type from the
 * navigation route, fetches the details from the repository, and publishes them as one immutable
 * CourseDetailUiState through a StateFlow. Expansion of chapters, items and FAQs is kept in that
 * state as sets of ids. Expanding a chapter for the first time fetches its items, builds them into
 * a tree off the calling dispatcher, and flattenChapters later turns that tree into the visible
 * rows. One-shot navigation requests go out through a Channel read with receiveAsFlow, so each
 * event reaches a single collector.
 */
package app.coursedetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.audio.AudioEvents
import com.selvario.home.navigation.CourseDetail
import com.selvario.models.ChapterItem
import com.selvario.models.ContentType
import com.selvario.models.ErrorData
import com.selvario.models.PricingWrapper
import com.selvario.models.ProductType
import navigation.NavEvent
import navigation.OnboardingStep
import api.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search2.CourseRepository

class CourseDetailViewModel(
    private val repository: CourseRepository,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * Empty when there is no savedStateHandle or route, and then init skips loading.
     */
    val courseId = savedStateHandle?.toRoute<CourseDetail>()?.courseId ?: ""
    /**
     * When there is no route, or fromValue gives null for the route's type, the screen falls back
     * to COURSE; only PACKAGE sends loadContent to the package endpoint.
     */
    val courseType: ProductType =
        ProductType.fromValue(savedStateHandle?.toRoute<CourseDetail>()?.type) ?: ProductType.COURSE

    /**
     * A Channel created with no capacity argument is a rendezvous channel: send suspends until a
     * collector takes the event, which is why every send below runs inside a launched coroutine.
     */
    private val _actions = Channel<NavEvent>()
    val actions = _actions.receiveAsFlow()

    /**
     * Starts with isLoading true, so the first frame shows loading before init's coroutine has
     * run.
     */
    private val _state = MutableStateFlow(CourseDetailUiState(isLoading = true))
    val state: StateFlow<CourseDetailUiState> = _state.asStateFlow()

    /**
     * Tracks only the latest course or package load; chapter item loads are not stored here and
     * are not checked by ensureLoaded.
     */
    private var loadJob: Job? = null

    init {
        if (courseId.isNotEmpty()) {
            loadContent()
        }
    }

    /**
     * Always non-forced, so any content already shown stays visible while the reload runs.
     */
    fun loadContent() {
        if (courseType == ProductType.PACKAGE) {
            loadPackageDetails()
        } else {
            loadCourseDetails()
        }
    }

    /**
     * Returns early only while a load is running; after a load finishes, a call starts a fresh
     * fetch even if content is already present.
     */
    fun ensureLoaded() {
        if (loadJob?.isActive == true) return
        loadContent()
    }

    /**
     * With force the old courseContent is cleared so stale content disappears; without it the
     * previous content stays until the result arrives. Assigning loadJob does not cancel a job
     * started earlier.
     */
    fun loadCourseDetails(force: Boolean = false) {
        loadJob = viewModelScope.launch {
            if (force) {
                _state.update {
                    it.copy(isLoading = true, courseContent = null, error = null)
                }
            } else {
                _state.update { it.copy(isLoading = true, error = null) }
            }

            // A Success with a null value sets courseContent to null, and isPurchased becomes
            // false because of the == true comparison.
            when (val result = repository.fetchCourseDetails(courseId)) {
                is ApiResult.Success -> {
                    val details = result.value
                    _state.update {
                        it.copy(
                            isLoading = false,
                            courseContent = details?.courseContent,
                            isPurchased = details?.isPurchased == true,
                            error = null
                        )
                    }
                }

                is ApiResult.Failure -> {
                    // On failure only loading and error change, so content from an earlier
                    // successful load is kept.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = ErrorData(
                                "Error",
                                result.message ?: "Failed to load course details"
                            )
                        )
                    }
                }

                else -> {
                    // Any other result only ends loading; error was already cleared when the load
                    // began.
                    _state.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Same flow as loadCourseDetails but against fetchPackageDetails, with the same courseId and
     * the same failure text.
     */
    fun loadPackageDetails(force: Boolean = false) {
        loadJob = viewModelScope.launch {
            if (force) {
                _state.update {
                    it.copy(isLoading = true, courseContent = null, error = null)
                }
            } else {
                _state.update { it.copy(isLoading = true, error = null) }
            }

            when (val result = repository.fetchPackageDetails(courseId)) {
                is ApiResult.Success -> {
                    val details = result.value
                    _state.update {
                        it.copy(
                            isLoading = false,
                            courseContent = details?.courseContent,
                            isPurchased = details?.isPurchased == true,
                            error = null
                        )
                    }
                }

                is ApiResult.Failure -> {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = ErrorData(
                                "Error",
                                result.message ?: "Failed to load course details"
                            )
                        )
                    }
                }

                else -> {
                    _state.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Works on a copy of the set and writes the whole new set back, so each emitted state holds
     * its own set. Collapsing keeps the loaded items, so reopening a chapter does not fetch again.
     */
    fun toggleSection(chapterId: String) {
        val expandedChapters = _state.value.expandedChapters.toMutableSet()
        if (expandedChapters.contains(chapterId)) {
            expandedChapters.remove(chapterId)
            _state.update { it.copy(expandedChapters = expandedChapters) }
        } else {
            expandedChapters.add(chapterId)
            _state.update { it.copy(expandedChapters = expandedChapters) }
            // Items of a chapter are fetched on first expansion only.
            if (!_state.value.chapterItems.containsKey(chapterId)) {
                loadChapterItems(chapterId)
            }
        }
    }

    fun toggleItemExpanded(chapterId: String, itemId: String) {
        // Items are keyed by chapter and item id.
        val key = "$chapterId:$itemId"
        val expandedItems = _state.value.expandedItems.toMutableSet()
        if (expandedItems.contains(key)) {
            expandedItems.remove(key)
        } else {
            expandedItems.add(key)
        }
        _state.update { it.copy(expandedItems = expandedItems) }
    }

    /**
     * sectionOpen is separate from expandedChapters; toggleSection never reads or writes it.
     */
    fun setSectionCollapsed(chapterId: String, collapsed: Boolean) {
        _state.update {
            // Stores the inverse of collapsed: setSectionCollapsed("c1", true) records sectionOpen["c1"] =
            // false.
            it.copy(sectionOpen = it.sectionOpen + (chapterId to !collapsed))
        }
    }

    /**
     * FAQ ids are stored as they are, with no chapter prefix, so they must be unique across the
     * page.
     */
    fun toggleFaq(faqId: String) {
        val expandedFaqs = _state.value.expandedFaqs.toMutableSet()
        if (expandedFaqs.contains(faqId)) {
            expandedFaqs.remove(faqId)
        } else {
            expandedFaqs.add(faqId)
        }
        _state.update { it.copy(expandedFaqs = expandedFaqs) }
    }

    /**
     * Every branch removes chapterId from loadingChapters, so the per-chapter spinner ends on
     * every outcome. Errors share the page-level error field, and a successful chapter load clears
     * any error already shown.
     */
    private fun loadChapterItems(chapterId: String) {
        viewModelScope.launch {
            _state.update { it.copy(loadingChapters = it.loadingChapters + chapterId) }
            when (val result = repository.fetchChapterItems(courseId, chapterId)) {
                is ApiResult.Success -> {
                    // The tree is built on Dispatchers.Default, not on viewModelScope's own
                    // dispatcher.
                    val nodes = withContext(Dispatchers.Default) {
                        buildChapterTree(result.value?.items ?: emptyList(), chapterId)
                    }
                    _state.update {
                        it.copy(
                            chapterItems = it.chapterItems + (chapterId to nodes),
                            loadingChapters = it.loadingChapters - chapterId,
                            error = null
                        )
                    }
                }

                is ApiResult.Failure -> {
                    _state.update {
                        it.copy(
                            loadingChapters = it.loadingChapters - chapterId,
                            error = ErrorData(
                                "Error",
                                result.message ?: "Failed to load chapter items"
                            )
                        )
                    }
                }

                else -> {
                    _state.update { it.copy(loadingChapters = it.loadingChapters - chapterId) }
                }
            }
        }
    }

    /**
     * Returns each visible node paired with its expanded flag. Example: roots A (child A1) and B,
     * with "c1:A" expanded, give [(A,true), (A1,false), (B,false)]. Only expandedItems decides
     * expansion; the node's own isExpanded is not read here.
     */
    fun flattenChapters(chapterId: String): List<Pair<ChapterItemNode, Boolean>> {
        val nodes = _state.value.chapterItems[chapterId] ?: emptyList()
        val expandedItems = _state.value.expandedItems
        val result = mutableListOf<Pair<ChapterItemNode, Boolean>>()

        // Depth-first walk; children are listed only under expanded nodes.
        fun appendNodes(nodes: List<ChapterItemNode>) {
            nodes.forEach { node ->
                val isFlatExpanded = expandedItems.contains("$chapterId:${node.item.id}")
                result.add(node to isFlatExpanded)
                if (isFlatExpanded && node.children.isNotEmpty()) {
                    appendNodes(node.children)
                }
            }
        }

        appendNodes(nodes)
        return result
    }

    /**
     * The instructor id travels under the "id" key of the viewer arguments.
     */
    fun requestInstructor(instructorId: String) {
        viewModelScope.launch {
            _actions.send(
                NavEvent.OpenViewerEvent(
                    OnboardingStep.INSTRUCTOR,
                    mapOf("id" to instructorId),
                )
            )
        }
    }

    fun requestCourseDetail(detailId: String) {
        viewModelScope.launch {
            _actions.send(
                NavEvent.CourseDetailEvent(
                    OnboardingStep.COURSE_DETAIL,
                    detailId,
                )
            )
        }
    }

    /**
     * Clears only error; content, expansion sets and loading flags stay as they are.
     */
    fun resetState() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Sends id as courseId, second_id as the pricing id or "" when it is null, and type as the
     * enum name, for example "PACKAGE".
     */
    fun requestPayment(pricing: PricingWrapper) {
        viewModelScope.launch {
            _actions.send(
                NavEvent.OpenViewerEvent(
                    OnboardingStep.PAYMENT,
                    mapOf(
                        "id" to courseId,
                        "second_id" to pricing.id.orEmpty(),
                        "type" to courseType.name,
                    )
                )
            )
        }
    }

    /**
     * Runs in a coroutine because send suspends. HEADING and any unmatched type toggle item
     * expansion instead of navigating. Titles are cut to 45 characters, and a null or blank result
     * becomes the fallback, so "   " becomes "Note" for a PDF.
     */
    fun openContent(chapterId: String, id: String, title: String?, typeValue: String?) {
        val type = ContentType.fromValue(typeValue)
        viewModelScope.launch {
            when (type) {
                ContentType.HEADING -> toggleItemExpanded(chapterId, id)

                ContentType.PDF -> {
                    _actions.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.PDF_VIEWER,
                            mapOf("id" to id, "title" to (title?.take(45)?.ifBlank { "Note" } ?: "Note"))
                        )
                    )
                }

                ContentType.VIDEO -> {
                    _actions.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.VIDEO_VIEWER,
                            mapOf("id" to id, "title" to (title?.take(45)?.ifBlank { "Video" } ?: "Video"))
                        )
                    )
                }

                // Quiz and subjective items open the same instruction step and differ only in the
                // "type" argument, MCQ or SUBJECTIVE.
                ContentType.QUIZ -> {
                    _actions.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.TEST_INSTRUCTION,
                            mapOf(
                                "id" to id,
                                "title" to (title?.take(45)?.ifBlank { "Quiz" } ?: "Quiz"),
                                "type" to "MCQ"
                            )
                        )
                    )
                }

                ContentType.SUBJECTIVE -> {
                    _actions.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.TEST_INSTRUCTION,
                            mapOf(
                                "id" to id,
                                "title" to (title?.take(45)?.ifBlank { "Quiz" } ?: "Quiz"),
                                "type" to "SUBJECTIVE"
                            )
                        )
                    )
                }

                // Documents open in the same PDF viewer as PDFs, with the same "Note" fallback.
                ContentType.DOCUMENT -> {
                    _actions.send(
                        NavEvent.OpenViewerEvent(
                            OnboardingStep.PDF_VIEWER,
                            mapOf("id" to id, "title" to (title?.take(45)?.ifBlank { "Note" } ?: "Note"))
                        )
                    )
                }

                ContentType.AUDIO -> {
                    // Audio does not navigate; it goes through AudioEvents.request with the
                    // untruncated title.
                    AudioEvents.request(id, title)
                }

                else -> {
                    toggleItemExpanded(chapterId, id)
                }
            }
        }
    }


    /**
     * Roots are items with a null or empty parent id, sorted by order. An item is reached only
     * through a chain of parents that ends at a root.
     */
    private fun buildChapterTree(items: List<ChapterItem>, chapterId: String): List<ChapterItemNode> {
        if (items.isEmpty()) return emptyList()
        return items
            .filter { it.parentItemId.isNullOrEmpty() }
            .sortedBy { it.order }
            .map { item -> buildChapterNode(items, chapterId, item, 0) }
    }

    /**
     * level is 0 for roots and grows by one per nesting step, and recursion depth matches it. A
     * null isExpandedByDefault becomes false.
     */
    private fun buildChapterNode(
        items: List<ChapterItem>,
        chapterId: String,
        item: ChapterItem,
        level: Int
    ): ChapterItemNode {
        val children = items
            .filter { it.parentItemId == item.id }
            .sortedBy { it.order }
            .map { buildChapterNode(items, chapterId, it, level + 1) }
        return ChapterItemNode(
            item = item,
            chapterId = chapterId,
            level = level,
            isExpanded = item.isExpandedByDefault ?: false,
            children = children
        )
    }


}
