package app.coursedetail

import com.selvario.models.CourseDetailContent
import com.selvario.models.ErrorData

/**
 * A chapterItems entry means that chapter was fetched. loadingChapters holds chapters still
 * fetching. expandedItems keys are "chapterId:id".
 *
 * Expansion, loading and open flags are String-keyed sets and maps, so a toggle needs copy() with
 * a new collection.
 */
data class CourseDetailUiState(
    val isLoading: Boolean = false,
    val courseContent: List<CourseDetailContent>? = null,
    val chapterItems: Map<String, List<ChapterItemNode>> = emptyMap(),
    val isPurchased: Boolean = false,
    val expandedChapters: Set<String> = emptySet(),
    val expandedItems: Set<String> = emptySet(),
    val loadingChapters: Set<String> = emptySet(),
    val expandedFaqs: Set<String> = emptySet(),
    val sectionOpen: Map<String, Boolean> = emptyMap(),
    val error: ErrorData? = null
)
