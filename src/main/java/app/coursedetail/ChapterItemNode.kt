package app.coursedetail

import com.selvario.models.ChapterItem

/**
 * isExpanded is the item's default. Flattening uses expandedItems instead.
 * Nodes nest through children, so equality compares the whole subtree.
 */
data class ChapterItemNode(
    val item: ChapterItem,
    val chapterId: String,
    val level: Int,
    val isExpanded: Boolean,
    val children: List<ChapterItemNode>,
)
